/*
 * Keeps a public static JSON array of users that show checks for being present and empty.
 */
package com.taltalor.util;

import android.app.Activity;

import org.json.JSONArray;

public class Featured {

    public static JSONArray mFeaturedUsers;

    public static void show(Activity activity) {
        if (mFeaturedUsers != null && mFeaturedUsers.length() == 0) {
        }
    }
}
