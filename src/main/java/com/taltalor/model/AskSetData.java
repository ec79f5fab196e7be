/*
 * Model of a titled set of questions with a daily flag. init sets titleImage to
 * MyApp.getImageHost() + titleImageKey, but only when the key is non-empty.
 */
package com.taltalor.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.taltalor.MyApp;

public class AskSetData extends EndlessData {
    @Expose
    public String title;
    @Expose
    public String titleImageKey;
    public String titleImage;
    @Expose
    public boolean isDaily;

    @Override
    public void init() {
        if (!TextUtils.isEmpty(titleImageKey)) {
            titleImage = MyApp.getImageHost() + titleImageKey;
        }
    }
}
