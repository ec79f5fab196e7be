/*
 * Opens AskActivity from a fragment in three ways: with a category and optional request code, with
 * a given user map, or with a user map built from an item's asker or answerer fields. Both private
 * start overloads put the view's centre into mClipCenterX and mClipCenterY on API 16 and above.
 * They then start the activity and switch off the default transition. Only the category launch can
 * ask for a result; the user launches always use plain startActivity.
 */
package com.taltalor.util;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import com.taltalor.AskActivity;

import java.util.HashMap;
import java.util.Map;

public class AskUtil {

    /**
     * The category extra is set before the API check, so it is sent on every version.
     */
    private static void start(Fragment fragment, Intent intent, int category, View view, int requestCode) {
        intent.putExtra("category", category);
        if (Build.VERSION.SDK_INT >= 16) {
            int[] location = new int[2];
            view.getLocationInWindow(location);
            Display display = fragment.getActivity().getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            // The centre is the window position plus half the measured size, with Y clamped at 0.
            // For example, a 120 by 60 view at (0, -50) gives (60, -20), which is sent as (60, 0).
            int mClipCenterX = location[0] + view.getMeasuredWidth() / 2;
            int mClipCenterY = location[1] + view.getMeasuredHeight() / 2;
            intent.putExtra("mClipCenterX", mClipCenterX);
            intent.putExtra("mClipCenterY", Math.max(0, mClipCenterY));
        }
        // A negative requestCode means a plain start. Zero or more calls startActivityForResult
        // with that code, so the result returns to this fragment's onActivityResult.
        if (requestCode < 0)
            fragment.startActivity(intent);
        else
            fragment.startActivityForResult(intent, requestCode);
        if (Build.VERSION.SDK_INT >= 16) {
            // This must follow the start call, because it replaces the animation of the launch
            // just made.
            fragment.getActivity().overridePendingTransition(0, 0);
        }
    }

    /**
     * Sends the same centre extras and disables the transition as the overload above, but it sets
     * no category and never asks for a result.
     */
    private static void start(Fragment fragment, Intent intent, View view) {
        if (Build.VERSION.SDK_INT >= 16) {
            int[] location = new int[2];
            view.getLocationInWindow(location);
            Display display = fragment.getActivity().getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            int mClipCenterX = location[0] + view.getMeasuredWidth() / 2;
            int mClipCenterY = location[1] + view.getMeasuredHeight() / 2;
            intent.putExtra("mClipCenterX", mClipCenterX);
            intent.putExtra("mClipCenterY", Math.max(0, mClipCenterY));
        }
        fragment.startActivity(intent);
        if (Build.VERSION.SDK_INT >= 16) {
            fragment.getActivity().overridePendingTransition(0, 0);
        }
    }

    /**
     * category and requestCode are passed on as given; pass a negative code when no result is
     * needed.
     */
    public static void start(Fragment fragment, int requestCode, int category, View view) {
        Intent intent = new Intent(fragment.getActivity(), AskActivity.class);
        start(fragment, intent, category, view, requestCode);
    }

    public static void start(Fragment fragment, HashMap<String, Object> user, View view) {
        Intent intent = new Intent(fragment.getActivity(), AskActivity.class);
        // The caller's map is passed unchanged as the user extra.
        intent.putExtra("user", user);
        start(fragment, intent, view);
    }

    public static void startAsker(Fragment fragment, Map<String, Object> item, View view) {
        HashMap<String, Object> user = new HashMap<String, Object>();
        // The asker fields are copied under the plain keys userId, username, nickname and
        // avatarId. Absent fields become null entries, so the map always has all four keys.
        user.put("userId", item.get("askerId"));
        user.put("username", item.get("askerUsername"));
        user.put("nickname", item.get("askerNickname"));
        user.put("avatarId", item.get("askerAvatarId"));
        Intent intent = new Intent(fragment.getActivity(), AskActivity.class);
        intent.putExtra("user", user);
        start(fragment, intent, view);
    }

    public static void startAnswerer(Fragment fragment, Map<String, Object> item, View view) {
        HashMap<String, Object> user = new HashMap<String, Object>();
        user.put("userId", item.get("answererId"));
        user.put("username", item.get("answererUsername"));
        user.put("nickname", item.get("answererNickname"));
        user.put("avatarId", item.get("answererAvatarId"));
        Intent intent = new Intent(fragment.getActivity(), AskActivity.class);
        intent.putExtra("user", user);
        // fromAnswerer=true is the only difference from startAsker.
        intent.putExtra("fromAnswerer", true);
        start(fragment, intent, view);
    }
}
