/*
 * Logs any object's string form at error level with an empty tag.
 */
package com.taltalor.util;

import android.util.Log;

public class Lg {
    public static void e(Object s) {
        Log.e("", "" + s);
    }
}
