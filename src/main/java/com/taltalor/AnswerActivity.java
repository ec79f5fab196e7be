/*
 * A full-screen editor where a signed-in user writes a text answer, with at most one photo, to the
 * ask passed in the start intent. Callers launch it through startTodo or startDone, which record
 * the tapped view's centre. onCreate grows the screen from that point with a circular reveal, and
 * finish shrinks it back. Submitting runs done; when an image is attached, it then runs getUptoken
 * and doUpload; last comes sendAsk, which posts the answer and, on success, finishes with result
 * code 1. All these steps share the progress dialog field, and the token and upload callbacks stop
 * the chain once that field is null.
 */
package com.taltalor;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.taltalor.model.AskData;
import com.taltalor.util.BitmapUtil;
import com.taltalor.util.HintUtil;
import com.taltalor.util.Http;
import com.taltalor.util.ImageChooseUtil;
import com.taltalor.util.MyPopup;
import com.taltalor.util.MyToast;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.yugy.github.reveallayout.RevealLayout;

import org.json.JSONObject;

public class AnswerActivity extends AppCompatActivity implements View.OnClickListener {
  private RevealLayout mRevealLayout;
  private EditText mAnswerView;
  private TextView mCounter;
  private ImageView mAnswerImageView;
  private ProgressDialog mProgressDialog;
  /**
   * True when started through startTodo; sendAsk then sends the item's id as askId.
   */
  private boolean mTodo;
  private String mCurrentPhotoPath;
  private Intent mIntent = new Intent();
  /**
   * Stays RESULT_CANCELED unless sendAsk succeeds and sets it to 1, so the caller can tell a
   * posted answer from RESULT_OK (-1) or a plain exit.
   */
  private int mResultCode = RESULT_CANCELED;
  /**
   * Source URI of the attached photo; mAnswerImage holds the bitmap decoded from it, which
   * doUpload compresses, and updateImage keeps the two in step.
   */
  private Uri mAnswerImageCache;
  private Bitmap mAnswerImage;
  private AskData mItem;
  private View answerWrapper;
  /**
   * Length in milliseconds of the reveal and hide animations, also used as the wait before
   * finishing and before showing the keyboard.
   */
  private int duration = 200;
  /**
   * Set after a successful post so the closing animation shrinks toward the middle of the content
   * area instead of the tapped view.
   */
  private boolean mDone;
  private boolean mInputShown;
  /**
   * Guards finish so the result is written and the closing animation started only once; it also
   * cancels a keyboard popup still pending in showInput.
   */
  private boolean mIsFinishing;
  private boolean mIsSwipeIdle = true;
  /**
   * Reveal centre in window pixels from the start intent, or -1 when the intent lacks it, which
   * makes onCreate and finish skip the animations.
   */
  private int mClipCenterX;
  private int mClipCenterY;
  private MaterialMenuDrawable materialMenu;
  private View menu_bar;

  @Override
  protected void onResume() {
    super.onResume();
    // Reports this screen to the Umeng analytics session; onPause closes it.
    MobclickAgent.onResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    MobclickAgent.onPause(this);
  }

  /**
   * Guests are sent to the login popup instead. Otherwise, on API 16 and above, the tapped view's
   * centre in window coordinates goes into the intent: a 200x100 view at (40, 600) gives (140,
   * 650), and a negative Y from a view scrolled above the window is clamped to 0. Request code 1
   * returns the result to the fragment.
   */
  private static void start(Fragment fragment, Intent intent, View view) {
    if (MyApp.getInstance().isGuest()) {
      PopupLoginActivity.start(fragment);
    } else {
      if (Build.VERSION.SDK_INT >= 16) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        Display display = fragment.getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int mClipCenterX = location[0] + view.getMeasuredWidth() / 2;
        int mClipCenterY = location[1] + view.getMeasuredHeight() / 2;
        intent.putExtra("mClipCenterX", mClipCenterX);
        intent.putExtra("mClipCenterY", Math.max(0, mClipCenterY));
      }
      fragment.startActivityForResult(intent, 1);
      // Turns off the system window animation so the circular reveal started in onCreate is the
      // only visible transition.
      if (Build.VERSION.SDK_INT >= 16) {
        fragment.getActivity().overridePendingTransition(0, 0);
      }
    }
  }

  public static void startTodo(Fragment fragment, AskData item, View view) {
    Intent intent = new Intent(fragment.getActivity(), AnswerActivity.class);
    intent.putExtra("item", item);
    intent.putExtra("todo", true);
    start(fragment, intent, view);
  }

  public static void startDone(Fragment fragment, AskData item, View view) {
    Intent intent = new Intent(fragment.getActivity(), AnswerActivity.class);
    intent.putExtra("item", item);
    start(fragment, intent, view);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.action_answer, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean retVal = true;
    switch (item.getItemId()) {
      case R.id.done:
        done();
        break;
      default:
        retVal = super.onOptionsItemSelected(item);
        break;
    }
    return retVal;
  }

  @Override
  protected void onDestroy() {
    // Dismissed here so the dialog window is not leaked; nulling it also makes pending token and
    // upload callbacks skip their next step.
    if (mProgressDialog != null) {
      mProgressDialog.dismiss();
      mProgressDialog = null;
    }
    super.onDestroy();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.answer);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    toolbar.setNavigationIcon(R.drawable.cancel);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });

    mTodo = getIntent().getBooleanExtra("todo", false);
    mItem = (AskData) getIntent().getSerializableExtra("item");
    // The item's draft fields are cleared, so the editor always opens with empty text and no
    // image.
    mItem.answer = "";
    mItem.answerImageUri = null;
    // Uses a fixed placeholder name when the asker has no nickname.
    setTitle((mItem.askerNickname == null ? "匿名用户" : mItem.askerNickname) + "的提问");
    ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(getTitle());

    ((TextView) findViewById(R.id.title)).setText(mItem.title);
    // The question's own image is shown only when present, and tapping it opens it in a popup.
    if (mItem.titleImage != null) {
      findViewById(R.id.title_image_thumb).setVisibility(View.VISIBLE);
      findViewById(R.id.title_image).setVisibility(View.VISIBLE);
      Picasso.with(MyApp.getInstance())
          .load(mItem.titleImage).placeholder(R.drawable.ic_avatar)
          .into(((ImageView) findViewById(R.id.title_image)));
      findViewById(R.id.title_image).setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          MyPopup.show(AnswerActivity.this, mItem.titleImage, false);
        }
      });
    }

    menu_bar = findViewById(R.id.menu_bar);
    mCounter = (TextView) findViewById(R.id.counter);
    mAnswerImageView = (ImageView) findViewById(R.id.answer_image);
    mAnswerImageView.setOnClickListener(this);
    answerWrapper = findViewById(R.id.answerWrapper);
    answerWrapper.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showInput(-50);
      }
    });
    mAnswerView = (EditText) findViewById(R.id.answer);
    mAnswerView.setText(mItem.answer);
    mAnswerView.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        updateButtonState();
      }
    });
    // Run once so the counter shows 0/800 before any typing.
    updateButtonState();

    if (mItem.answerImageUri != null) {
      mAnswerImageCache = Uri.parse(mItem.answerImageUri);
    }
    updateImage();

    findViewById(R.id.camera).setOnClickListener(this);
    findViewById(R.id.picture).setOnClickListener(this);

    mRevealLayout = (RevealLayout) findViewById(R.id.reveal_layout);
    mClipCenterX = getIntent().getIntExtra("mClipCenterX", -1);
    mClipCenterY = getIntent().getIntExtra("mClipCenterY", -1);
    // One-shot listener: it removes itself on the first layout, when the reveal layout has a real
    // width and height to test the centre against.
    mRevealLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        if (Build.VERSION.SDK_INT < 16) {
          mRevealLayout.getViewTreeObserver().removeGlobalOnLayoutListener(
              this);
        } else {
          mRevealLayout.getViewTreeObserver().removeOnGlobalLayoutListener(
              this);
        }
        // Falls back to no animation if the centre is missing (-1) or lies outside the laid-out
        // view, e.g. X 1100 in a 1080-wide layout.
        if (mClipCenterX < 0
            || mClipCenterY < 0
            || mRevealLayout.getWidth() <= mClipCenterX
            || mRevealLayout.getHeight() <= mClipCenterY) {
          showInput(0);
        } else {
          mRevealLayout.setContentShown(false);
          // Y is clamped into 0..height-1, so a centre on or below the bottom edge still starts
          // inside the view.
          mRevealLayout.show(mClipCenterX,
              Math.max(0, Math.min(mClipCenterY, mRevealLayout.getMeasuredHeight() - 1)),
              duration);
          // The keyboard comes up after the 200 ms reveal plus showInput's own 150 ms, about 350
          // ms after the first layout.
          mAnswerView.postDelayed(new Runnable() {
            @Override
            public void run() {
              showInput(100);
            }
          }, duration);
        }
      }
    });
    // Stays registered for every layout pass so mInputShown follows the keyboard opening and
    // closing.
    mRevealLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        updateInputShown();
      }
    });
  }

  private void updateInputShown() {
    // A gap above 100 px between the root view and this layout counts as a visible keyboard, e.g.
    // root 1920 and layout 1100 give 820, so true.
    mInputShown = mRevealLayout.getRootView().getHeight() - mRevealLayout.getHeight() > 100;
  }

  /**
   * The delay before showing the keyboard is delay + 50 ms. The answerWrapper click passes -50,
   * so the keyboard shows at once. Hardware layers are set on API 16–17 for the reveal, and
   * hideAndReallyFinish resets them to software.
   */
  private void showInput(int delay) {
    if (Build.VERSION.SDK_INT < 18 && Build.VERSION.SDK_INT >= 16) {
      mRevealLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }
    mAnswerView.requestFocus();

    // the keyboard is not shown for a todo ask that has a title image
    if (mItem.titleImage == null || !getIntent().getBooleanExtra("todo", false)) {
      mRevealLayout.postDelayed(new Runnable() {
        @Override
        public void run() {
          // Skipped once finish has started, so the keyboard does not pop up over the closing
          // animation.
          if (!mIsFinishing) {
            HintUtil.show(AnswerActivity.this, HintUtil.ANSWER);
            InputMethodManager imm =
                (InputMethodManager) AnswerActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mAnswerView, 0);
          }
        }
      }, delay + 50);
    }
  }

  private void hideAndReallyFinish() {
    // After a successful post the shrink targets the content view's centre, e.g. (540, 900) on a
    // 1080x1800 area, rather than the launch point.
    if (mDone) {
      mClipCenterX = getWindow().getDecorView().findViewById(android.R.id.content).getMeasuredWidth() / 2;
      mClipCenterY =
          getWindow().getDecorView().findViewById(android.R.id.content).getMeasuredHeight() / 2;
    }
    if (Build.VERSION.SDK_INT < 18 && Build.VERSION.SDK_INT >= 16) {
      mRevealLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    mRevealLayout.hide(mClipCenterX,
        Math.max(0, Math.min(mClipCenterY, mRevealLayout.getMeasuredHeight() - 1)),
        duration);
    // Calls the superclass finish directly because the overridden finish has already set the
    // result; waiting one duration lets the hide animation end first.
    mRevealLayout.postDelayed(new Runnable() {
      @Override
      public void run() {
        AnswerActivity.super.finish();
        AnswerActivity.this.overridePendingTransition(0, 0);
      }
    }, duration);
  }

  @Override
  public void finish() {
    if (!mIsFinishing) {
      mIsFinishing = true;
      // The typed text and image URI are returned even on cancel, and mResultCode tells the caller
      // whether they were posted.
      mIntent.putExtra("answer", mAnswerView.getText().toString());
      if (mAnswerImageCache != null) {
        mIntent.putExtra("answerImageUri", mAnswerImageCache.toString());
      }
      setResult(mResultCode, mIntent);
      // Without a valid centre there is nothing to shrink toward, so the activity closes at once.
      if (mClipCenterX < 0 || mClipCenterY < 0 || !mIsSwipeIdle) {
        super.finish();
      } else {
        // Read before the keyboard is hidden so it reflects whether the keyboard is up right now.
        updateInputShown();
        InputMethodManager imm =
            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mAnswerView.getWindowToken(), 0);
        // When the keyboard was up, the hide animation waits 150 ms for it to close.
        if (mInputShown) {
          mRevealLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
              hideAndReallyFinish();
            }
          }, 150);
        } else {
          hideAndReallyFinish();
        }
      }
    }
  }

  private void updateButtonState() {
    EditText editText = (EditText) findViewById(R.id.answer);
    if (editText != null) {
      Editable editable = editText.getEditableText();
      if (editable.toString().length() > 0) {
      }
      // Shows the current length against 800, e.g. 12 characters give 12/800.
      mCounter.setText(editable.toString().length() + "/800");
    }
  }

  private void done() {
    // A showing dialog means a submit is already in progress, so repeated taps do nothing.
    if (mProgressDialog != null && mProgressDialog.isShowing()) {
      return;
    }
    if (TextUtils.isEmpty(mAnswerView.getEditableText().toString())) {
      MyToast.show("内容不能为空");
    } else {
      // A fresh intent replaces the one finish would send; the answer text is put in here and
      // again in finish.
      mIntent = new Intent();
      mIntent.putExtra("answer", mAnswerView.getText().toString());
      // A visible image view means a decoded bitmap is attached, because updateImage and the
      // remove option hide the view whenever mAnswerImage is cleared.
      if (mAnswerImageView.getVisibility() == View.VISIBLE) {
        getUptoken();
      } else {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("٩(๑´0`๑)۶");
        mProgressDialog.show();
        // A null key posts the answer with no image.
        sendAsk(null);
      }
    }
  }

  private void getUptoken() {
    mProgressDialog = new ProgressDialog(this);
    mProgressDialog.setCanceledOnTouchOutside(false);
    // Horizontal style so doUpload can show kilobytes sent.
    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    mProgressDialog.setTitle("上传图片");
    mProgressDialog.show();
    // The response's qiniuUploadToken is the credential passed to the single upload in doUpload.
    Http.get(MyApp.getHost() + "/v1/qiniu/token", new Http.Listener() {
      public void onSuccess(JSONObject response) {
        // A null dialog means the activity was destroyed meanwhile, so the upload is not started.
        if (mProgressDialog != null) {
          doUpload(response.optString("qiniuUploadToken"));
        }
      }

      public void onFailure(int errorCode, String error) {
        if (mProgressDialog != null) {
          mProgressDialog.dismiss();
          mProgressDialog = null;
        }
        MyToast.show(AnswerActivity.this, "回答失败 TヘT", Gravity.CENTER);
      }
    });
  }

  private void doUpload(String uptoken) {
    UploadManager uploadManager = new UploadManager();
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    // Compressed as JPEG at quality 85 from the already downsampled bitmap; the bytes stay final
    // for use in the progress callback.
    mAnswerImage.compress(Bitmap.CompressFormat.JPEG, 85, os);
    final byte[] data = os.toByteArray();
    // No key is given; on success sendAsk posts the key reported in the response.
    uploadManager.put(data, null, uptoken, new UpCompletionHandler() {
      public void complete(String key, ResponseInfo info, JSONObject response) {
        if (info.isOK()) {
          if (mProgressDialog != null) {
            sendAsk(response.optString("key"));
          }
        } else {
          if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
          }
          MyToast.show(AnswerActivity.this, "回答失败 TヘT", Gravity.CENTER);
        }
      }
    }, new UploadOptions(null, null, false, new UpProgressHandler() {
      public void progress(String key, double percent) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
          // Progress is shown in KB, e.g. 300000 bytes at 0.5 give max 292 and progress 146.
          mProgressDialog.setMax(data.length / 1024);
          mProgressDialog.setProgressNumberFormat(
          /* NON-NLS */
          "%1dKB/%2dKB");
          mProgressDialog.setProgress((int) (data.length * percent / 1024));
        }
      }
    }, null));
  }

  private void sendAsk(String answerImageKey) {
    String answer = mAnswerView.getEditableText().toString();
    Map<String, Object> map = new HashMap<String, Object>();
    if (mTodo) {
      map.put("askId", mItem._id);
    } else {
      if (mItem._id != null) {
        map.put("originalAskId", mItem._id);
        map.put("realOriginalAskId", mItem.originalAskId);
      } else {
        map.put("title", mItem.title);
      }
    }
    map.put("answer", answer);
    // The image key is added only when an upload produced one.
    if (!TextUtils.isEmpty(answerImageKey)) {
      map.put("answerImageKey", answerImageKey);
    }
    JSONObject params = new JSONObject(map);
    Http.postJSONObject(MyApp.getHost() + "/v1/ask/answer", params, new Http.Listener() {
      public void onSuccess(JSONObject response) {
        // Result code 1 and mDone make finish report the post and shrink toward the screen centre.
        mResultCode = 1;
        mDone = true;
        finish();
      }

      public void onFailure(int errorCode, String error) {
        // Clearing the dialog lets done be tapped again to retry.
        if (mProgressDialog != null) {
          mProgressDialog.dismiss();
          mProgressDialog = null;
        }
        MyToast.show(AnswerActivity.this, "回答失败 TヘT：\n" + error, Gravity.CENTER);
      }
    });
  }

  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.done:
        done();
        break;
      case R.id.answer_image:
        // A single option, so the chosen index is not checked.
        String[] items =
            // NON-NLS
            new String[] { "去掉图片" };
        new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            mAnswerImageView.setVisibility(View.GONE);
            mAnswerImage = null;
            mAnswerImageCache = null;
            updateImage();
          }
        }).show();
        break;
      case R.id.camera:
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // No activity can take a photo, so the user is told and nothing starts.
        if (takePictureIntent.resolveActivity(getPackageManager()) == null) {
          MyToast.show(this, "没有可用的相机", Gravity.CENTER);
          break;
        }
        File photoFile = null;
        try {
          photoFile = createImageFile();
        } catch (IOException e) {
          e.printStackTrace();
        }
        // A failure in createImageFile, such as no external storage, leaves the file null.
        if (photoFile == null) {
          MyToast.show(this, "没有内存卡或存储空间不足", Gravity.CENTER);
          break;
        }
        // The camera writes the full photo to this file, and onActivityResult reads its path back
        // from mCurrentPhotoPath under request code 0.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        startActivityForResult(takePictureIntent, 0);
        break;
      case R.id.picture:
        ImageChooseUtil.choose(AnswerActivity.this, "附加图片");
        break;
    }
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled picks keep the current image.
    if (resultCode == RESULT_OK) {
      if (requestCode == 0) {
        if (mCurrentPhotoPath != null) {
          mAnswerImageCache = Uri.parse(mCurrentPhotoPath);
        }
      } else if (requestCode == 1) {
        // Request code 1 takes the image from the result intent's data URI.
        mAnswerImageCache = data.getData();
      }
      if (requestCode == 0 || requestCode == 1) {
        updateImage();
      }
    }
  }

  private void updateImage() {
    if (mAnswerImageCache == null) {
      mAnswerImage = null;
    } else {
      try {
        // Throwable is caught so an OutOfMemoryError from a large image also ends in the failure
        // toast instead of a crash.
        mAnswerImage = BitmapUtil.decodeSampledBitmap(this, mAnswerImageCache, 512);
      } catch (Throwable e) {
        mAnswerImage = null;
        e.printStackTrace();
        MyToast.show(this, "读取图片失败", Gravity.CENTER);
      }
    }
    if (mAnswerImage != null) {
      mAnswerImageView.setVisibility(View.VISIBLE);
      mAnswerImageView.setImageBitmap(mAnswerImage);
    } else {
      // Any failure or removal clears both fields and hides the view, so done sends no image.
      mAnswerImageView.setVisibility(View.GONE);
      mAnswerImage = null;
      mAnswerImageCache = null;
    }
  }

  private File createImageFile() throws IOException {
    // Locale.US keeps the timestamp in ASCII digits whatever the device language.
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()); // NON-NLS
    String imageFileName = "JPEG_" + timeStamp + "_"; // NON-NLS
    File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    // createTempFile adds unique characters between prefix and suffix, so two photos in the same
    // second do not collide.
    File image = File.createTempFile(imageFileName, /* NON-NLS */".jpg", storageDir);
    // Stored with a file: prefix so Uri.parse yields a file URI in onActivityResult.
    mCurrentPhotoPath = "file:" + image.getAbsolutePath();
    return image;
  }

  @Override
  public void onBackPressed() {
    // Leaves without asking only when there is neither text nor an image.
    if (mAnswerImageCache == null
        && TextUtils.isEmpty(mAnswerView.getEditableText().toString())) {
      super.onBackPressed();
    } else {
      new AlertDialog.Builder(this).setMessage("退出此次编辑？")
          .setNegativeButton("取消", null)
          .setPositiveButton("退出", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // The superclass back press calls finish, so the overridden finish still sets the
              // result and plays the hide animation.
              AnswerActivity.super.onBackPressed();
            }
          })
          .show();
    }
  }
}
