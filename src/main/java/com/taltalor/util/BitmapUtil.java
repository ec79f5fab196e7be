/*
 * Loads a picture in two passes over content-resolver streams: a bounds-only decode to learn its
 * size, then a decode at the chosen sample size, followed by an exact scale if the long side is
 * still too large.
 */
package com.taltalor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {

    /**
     * Decodes a file: or content: image so that neither side is larger than maxSize: first
     * subsampled by a power of two, then scaled down exactly if still too large. Returns null when
     * the image cannot be decoded.
     */
    public static Bitmap decodeSampledBitmap(Context context, Uri uri, int maxSize) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(context, uri, options);
        // The bounds pass returns no bitmap; a picture that cannot be read leaves a non-positive
        // size here.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        int sampleSize = 1;
        // For 4000x3000 with maxSize 1024: 4000/2 = 2000 >= 1024 gives 2, then 4000/4 = 1000 stops
        // the loop. The decoded 2000x1500 is then scaled to 1024x768.
        while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= maxSize) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = decode(context, uri, options);
        if (bitmap == null) {
            return null;
        }

        int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longSide > maxSize) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, bitmap.getWidth() * maxSize / longSide),
                    Math.max(1, bitmap.getHeight() * maxSize / longSide), true);
            // createScaledBitmap can hand back the same bitmap, so the source is recycled only
            // when a new one was made.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        // Each pass opens a fresh stream because the bounds pass uses up the first one.
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }
}
