package com.taltalor.util;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import com.taltalor.AnswerActivity;

import java.util.HashMap;

public class AnswerUtil {
    private static void start(Fragment fragment, Intent intent, View view) {
        // Below API 16 the intent carries only the extras the caller set, with no centre values.
        if (Build.VERSION.SDK_INT >= 16) {
            int[] location = new int[2];
            view.getLocationInWindow(location);
            Display display = fragment.getActivity().getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            // The centre is the window position plus half the measured size. For example, a 200 by
            // 80 view at (40, 300) gives (140, 340). Y is clamped at 0, so a view partly above the
            // window sends 0 instead of a negative value.
            int mClipCenterX = location[0] + view.getMeasuredWidth() / 2;
            int mClipCenterY = location[1] + view.getMeasuredHeight() / 2;
            intent.putExtra("mClipCenterX", mClipCenterX);
            intent.putExtra("mClipCenterY", Math.max(0, mClipCenterY));
        }
        fragment.startActivityForResult(intent, 1);
        if (Build.VERSION.SDK_INT >= 16) {
            // overridePendingTransition(0, 0) comes after the start call because it replaces the
            // animation of the launch that was just made.
            fragment.getActivity().overridePendingTransition(0, 0);
        }
    }

    public static void startTodo(Fragment fragment, HashMap item, View view) {
        Intent intent = new Intent(fragment.getActivity(), AnswerActivity.class);
        intent.putExtra("item", item);
        intent.putExtra("todo", true);
        start(fragment, intent, view);
    }

    public static void startDone(Fragment fragment, HashMap item, View view) {
        Intent intent = new Intent(fragment.getActivity(), AnswerActivity.class);
        intent.putExtra("item", item);
        start(fragment, intent, view);
    }
}
