/*
 * Picks a colour for a user from a Palette. It falls back to the concrete colour when there is no
 * palette, and swaps a colour that is too light for a darker swatch. getUserPalette calls its
 * listener with null only when both the activity and the avatar are non-null; otherwise it does
 * nothing.
 */
package com.taltalor.util;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.graphics.Palette;

import com.taltalor.MyApp;
import com.taltalor.R;

public class PaletteUtil {
  public static int getUserColor(Palette palette) {
    int userColor;
    
    if (palette == null) {
      userColor = MyApp.getInstance().getResources().getColor(R.color.concrete);
    } else {
      // Vibrant first, then light muted, then the concrete resource colour.
      userColor = palette.getVibrantColor(palette.getLightMutedColor(MyApp.getInstance().getResources().getColor(R.color.concrete)));
      int red = Color.red(userColor);
      int green = Color.green(userColor);
      int blue = Color.blue(userColor);
      // && binds tighter than ||, so a colour is too light when any channel is above 240 and the
      // sum is above 500, or when the sum alone is above 650: (250,200,60) sums to 510 and is
      // swapped, as is (220,220,220) at 660.
      if ((red > 240 || green > 240 || blue > 240) && red+green+blue > 500 || red+green+blue > 650) {
        userColor = palette.getDarkVibrantColor(palette.getMutedColor(MyApp.getInstance().getResources().getColor(R.color.concrete)));
      }
    }
    
    return userColor;
  }

  public static void getUserPalette(Activity activity, String userAvatar, final Palette.PaletteAsyncListener userPaletteListener) {
    if (activity != null && userAvatar != null) {
      userPaletteListener.onGenerated(null);
    }
  }
}
