/*
 * Full-screen picture for MyPopup.show. Extras: "uri" (the picture), "preview" (false for question
 * pictures, which are often long pictures to read: a tall one is shown at its own size if more than
 * twice as tall as wide, else cropped to fill, as PopupSelfActivity does) and "scale" (small
 * pictures are enlarged to the screen; otherwise only shrunk to fit). A tap closes, a long press
 * saves the picture.
 */
package com.taltalor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.taltalor.util.SaveImage;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PopupActivity extends Activity {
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
        setContentView(R.layout.activity_popup);

        final String uri = getIntent().getStringExtra("uri");
        final boolean preview = getIntent().getBooleanExtra("preview", true);
        final boolean scale = getIntent().getBooleanExtra("scale", false);
        final ImageView imageView = (ImageView) findViewById(R.id.image);
        // Closes while the picture loads or when it fails to load.
        findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    return Picasso.with(PopupActivity.this).load(TextUtils.isEmpty(uri) ? null : uri).get();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap loadedImage) {
                if (loadedImage == null) {
                    return;
                }
                imageView.setImageBitmap(loadedImage);
                PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);
                ImageView.ScaleType scaleType = scale ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_INSIDE;
                if (!preview && loadedImage.getHeight() * imageView.getMeasuredWidth() > imageView.getMeasuredHeight() * loadedImage.getWidth()) {
                    scaleType = loadedImage.getWidth() * 2 < loadedImage.getHeight() ? ImageView.ScaleType.CENTER : ImageView.ScaleType.CENTER_CROP;
                }
                attacher.setScaleType(scaleType);
                attacher.update();
                attacher.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        SaveImage.save(PopupActivity.this, imageView);
                        return true;
                    }
                });
                attacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                    @Override
                    public void onViewTap(View view, float x, float y) {
                        finish();
                    }
                });
            }
        }.execute();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.fade_out);
    }
}
