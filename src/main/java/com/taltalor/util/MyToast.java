/*
 * Shows a Toast for a short or long time, with an optional gravity. Each overload passes defaults
 * down to one of two methods: one uses the given context, the other uses the application instance.
 * A gravity of -1 keeps the Toast's default position.
 */
package com.taltalor.util;

import android.content.Context;
import android.widget.Toast;

import com.taltalor.MyApp;

public class MyToast {
  public static void show(Context context, String text) {
    show(context, text, false, -1);
  }

  public static void show(Context context, String text, boolean longShow) {
    show(context, text, longShow, -1);
  }

  public static void show(Context context, String text, int gravity) {
    show(context, text, false, gravity);
  }

  public static void show(Context context, String text, boolean longShow, int gravity) {
    Toast toast = Toast.makeText(context, text, longShow ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    // -1 is the sentinel for "no gravity"; any other value is applied with zero offsets.
    if (gravity != -1) {
      toast.setGravity(gravity, 0, 0);
    }
    toast.show();
  }

  public static void show(String text) {
    show(text, false, -1);
  }

  public static void show(String text, boolean longShow) {
    show(text, longShow, -1);
  }

  public static void show(String text, int gravity) {
    show(text, false, gravity);
  }

  public static void show(String text, boolean longShow, int gravity) {
    // The application instance stands in as the context, so these overloads need no activity.
    Toast toast = Toast.makeText(MyApp.getInstance(), text, longShow ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    if (gravity != -1) {
      toast.setGravity(gravity, 0, 0);
    }
    toast.show();
  }
}
