/*
 * Starts AskInfoActivity from a fragment, passing the given map as the item extra and not asking
 * for a result.
 */
package com.taltalor.util;

import android.app.Fragment;
import android.content.Intent;

import com.taltalor.AskInfoActivity;

import java.util.HashMap;

public class AskInfoUtil {
    public static void start(Fragment fragment, HashMap<String, Object> item) {
        Intent intent = new Intent(fragment.getActivity(), AskInfoActivity.class);
        intent.putExtra("item", item);
        fragment.startActivity(intent);
    }
}
