/*
 * Stand-in for the Umeng social SDK's UMImage, which no registry serves: the picture attached to
 * a share. The share stand-in sends nothing anywhere, so nothing of it is kept.
 */
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {

    public UMImage(Context context, Bitmap bitmap) {
    }
}
