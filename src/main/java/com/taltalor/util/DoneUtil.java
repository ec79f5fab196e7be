/*
 * Starts DoneActivity from a fragment, passing the given map under the user extra key.
 */
package com.taltalor.util;

import android.app.Fragment;
import android.content.Intent;

import com.taltalor.DoneActivity;

import java.util.HashMap;

public class DoneUtil {
    public static void start(Fragment fragment, HashMap item) {
        Intent intent = new Intent(fragment.getActivity(), DoneActivity.class);
        intent.putExtra("user", item);
        fragment.startActivity(intent);
    }
}
