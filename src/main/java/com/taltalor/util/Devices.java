package com.taltalor.util;

import android.os.Build;

public class Devices {

    /**
     * Manufacturer and model, e.g. "Xiaomi MI 4"; a model that already starts with the
     * manufacturer is returned alone.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }
}
