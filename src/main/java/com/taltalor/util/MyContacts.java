/*
 * Declares an upload method that takes an activity; its body is empty.
 */
package com.taltalor.util;

import android.app.Activity;

public class MyContacts {
    public static void upload(Activity activity) {
    }
}
