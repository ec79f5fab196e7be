/*
 * Shows the user's avatar full screen from the "uri" extra and lets them upload a new one. The
 * image is loaded in the background with a blocking Picasso call. On success the view gains zoom,
 * long-press save and tap-to-close; on failure only a background tap closes it. Uploading goes
 * through an optional hint dialog and an image chooser. A picked image (request code 1) is cropped
 * square into a cache file, and the crop result is passed back to the caller as RESULT_OK before
 * the popup closes.
 */
package com.taltalor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.taltalor.util.HintUtil;
import com.taltalor.util.ImageChooseUtil;
import com.taltalor.util.MyToast;
import com.taltalor.util.SaveImage;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PopupSelfActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_self);

        final String uri = getIntent().getStringExtra("uri");
        final ImageView imageView = (ImageView) findViewById(R.id.avatar_lg_full);
        // Picasso's get() blocks on the download, so it runs in doInBackground, and its result is
        // applied in onPostExecute on the main thread.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap loadedImage = null;
                try {
                    String imageUri = uri;
                    // An empty uri becomes null, because Picasso accepts a null path but rejects
                    // an empty one, and get() then returns null, which leads to the failure branch
                    // below. An IOException also leaves loadedImage null.
                    if (TextUtils.isEmpty(imageUri)) {
                        imageUri = null;
                    }
                    loadedImage = Picasso.with(PopupSelfActivity.this).load(imageUri).get();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return loadedImage;
            }

            @Override
            protected void onPostExecute(Bitmap loadedImage) {

                    // Without an image, a background tap is the only way to close the popup.
                    if (loadedImage == null) {
                        findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PopupSelfActivity.this.finish();
                            }
                        });
                    } else {
                        imageView.setImageBitmap(loadedImage);
                        PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);

                        // Cross-multiplying compares aspect ratios without division. For example,
                        // a 400×1000 image in a 1080×1920 view gives 1000*1080 = 1,080,000 >
                        // 1920*400 = 768,000, so it is taller; then 800 < 1000 selects CENTER. A
                        // 500×900 image gives 972,000 > 960,000, but 1000 < 900 fails, so it gets
                        // CENTER_CROP. Images that are not taller keep the attacher's default
                        // scale type.
                        if (loadedImage != null && loadedImage.getHeight() * imageView.getMeasuredWidth() > imageView.getMeasuredHeight() * loadedImage.getWidth()) {//长图
                            if (loadedImage.getWidth() * 2 < loadedImage.getHeight()) {
                                attacher.setScaleType(ImageView.ScaleType.CENTER);
                            } else {
                                attacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }

                        }
                        // The attacher is refreshed after the scale type changes.
                        attacher.update();
                        attacher.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                SaveImage.save(PopupSelfActivity.this, imageView);
                                // Returning true consumes the long press.
                                return true;
                            }
                        });
                        attacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                            @Override
                            public void onViewTap(View view, float x, float y) {
                                PopupSelfActivity.this.finish();
                            }
                        });

                }
            }
        }.execute();


        findViewById(R.id.upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same chooser call is passed as the dialog's callback; when HintUtil.show
                // returns true, the chooser is opened directly here instead.
                if (HintUtil.show(PopupSelfActivity.this, HintUtil.AVATAR, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ImageChooseUtil.choose(PopupSelfActivity.this, "上传头像");
                    }
                })) {
                    ImageChooseUtil.choose(PopupSelfActivity.this, "上传头像");
                }
            }
        });

    }


    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                try {
                    // Each crop overwrites the same "cropped" file in the cache directory.
                    final Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
                    Crop.of(data.getData(), outputUri).asSquare().start(this);

                } catch (Throwable e) {
                    MyToast.show(this, "读取图片失败 TヘT", true, Gravity.CENTER);
                    MobclickAgent.reportError(this, e);
                }

            } else if (requestCode == Crop.REQUEST_CROP) {
                // Hands the crop result unchanged to the activity that started this popup, then
                // closes it.
                setResult(RESULT_OK, data);
                finish();
            }
        }

    }
}
