/*
 * Saves images as JPEG files in the public Pictures directory. save(Bitmap) writes silently and
 * returns the path or null. save(Context, ImageView) offers a one-item dialog whose choice writes
 * the view's bitmap, shows a toast for the result, requests a media scan so galleries see the
 * file, and reports failures to Umeng analytics. Both close their stream in a finally block.
 */
package com.taltalor.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SaveImage {
  /**
   * createTempFile inserts random characters between prefix and suffix, so two saves in the same
   * second get different names; the result of mkdirs is ignored, and a missing directory surfaces
   * as an exception from createTempFile.
   */
  private static File createImageFile() throws Exception {
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    String imageFileName = "JPEG_" + timeStamp + "_";
    File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

    storageDir.mkdirs();

    return File.createTempFile(
      imageFileName,  /* prefix */
      ".jpg",         /* suffix */
      storageDir      /* directory */
    );
  }

  /**
   * Writes the bitmap as JPEG at quality 90. Returns null if the file can't be created or written.
   */
  public static String save(Bitmap bitmap) {
    String filePathString = null;
    FileOutputStream out = null;
    try {
      File imageFile = createImageFile();
      filePathString = imageFile.getAbsolutePath();
      out = new FileOutputStream(filePathString);
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    } catch (Throwable t) {
      // Reset because the path was already set before the write failed.
      filePathString = null;
      t.printStackTrace();
    } finally {
      try {
        if (out != null) {
          out.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    return filePathString;
  }

  public static void save(final Context context, final ImageView imageView) {
    String[] items = {"保存到手机"};

    new AlertDialog.Builder(context)
      .setItems(items, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          FileOutputStream out = null;
          try {
            File imageFile = createImageFile();

            String directoryPathString = imageFile.getParent();
            String filePathString = imageFile.getAbsolutePath();

            // The drawable is cast to BitmapDrawable; any other drawable type throws, which lands
            // in the failure toast.
            out = new FileOutputStream(filePathString);
            ((BitmapDrawable) imageView.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);

            // Shows the folder, not the file name.
            MyToast.show(context, "已保存到:\n" + directoryPathString, true, Gravity.CENTER);

            // No MIME types or callback are given; the scan only registers the new file.
            MediaScannerConnection.scanFile(context, new String[]{filePathString}, null, null);
          } catch (Exception e) {
            MyToast.show(context, "保存失败 TヘT", true, Gravity.CENTER);
            MobclickAgent.reportError(context, e);
            e.printStackTrace();
          } finally {
            try {
              if (out != null) {
                out.close();
              }
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
      })
      .show();
  }
}
