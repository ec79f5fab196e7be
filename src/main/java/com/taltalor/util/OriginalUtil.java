/*
 * Opens OriginalActivity with an item map in the item extra, from a fragment or an activity, and
 * always asks for a result with request code 0.
 */
package com.taltalor.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.taltalor.OriginalActivity;

import java.util.HashMap;

public class OriginalUtil {
    public static void start(Fragment fragment, HashMap<String, Object> item) {
        Intent intent = new Intent(fragment.getActivity(), OriginalActivity.class);
        intent.putExtra("item", item);
        // Calling this on the fragment sends the result to the fragment's own onActivityResult.
        fragment.startActivityForResult(intent, 0);
    }

    public static void start(Activity activity, HashMap<String, Object> item) {
        Intent intent = new Intent(activity, OriginalActivity.class);
        intent.putExtra("item", item);
        activity.startActivityForResult(intent, 0);
    }
}
