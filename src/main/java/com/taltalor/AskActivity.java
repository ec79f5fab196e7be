/*
 * Runs the screen where a signed-in user writes a question. The question can go to everyone, to
 * one category, or to one user, and can carry an optional picture and an anonymous flag. The
 * static start methods send guests to a login popup. For everyone else they put the target and the
 * tap position into the Intent, so that onCreate can play a circular reveal from that point and
 * finish() can play it in reverse. Submitting first checks for a picture that has not been
 * uploaded yet. If there is one, done() fetches an upload token, doUpload() sends the JPEG bytes
 * and stores the returned key, and sendAsk() then posts the question. The progress dialog is
 * shared by these callbacks, and they stop once it has been nulled.
 */
package com.taltalor;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.TransitionDrawable;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.google.gson.Gson;
import com.taltalor.model.AskData;
import com.taltalor.model.UserData;
import com.taltalor.util.BitmapUtil;
import com.taltalor.util.HintUtil;
import com.taltalor.util.Http;
import com.taltalor.util.ImageChooseUtil;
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
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.yugy.github.reveallayout.RevealLayout;

import org.json.JSONObject;

public class AskActivity extends AppCompatActivity implements View.OnClickListener
{

	private EditText mTitleView;
	private TextView mCounter;
	private UserData mUser;
	private ImageView mTitleImageView;
	/**
	 * The file: URI of the last temp file made for the camera; onActivityResult reads it back for
	 * request code 0.
	 */
	private String mCurrentPhotoPath;
	/**
	 * Source URI of the picked or captured picture. When it is non-null, onBackPressed asks before
	 * leaving.
	 */
	private Uri mTitleImageCache;
	/**
	 * Decoded bitmap that doUpload compresses; it is null whenever there is nothing new to upload.
	 */
	private Bitmap mTitleImage;
	/**
	 * Storage key of a picture already uploaded. It is empty while a newly picked picture still
	 * needs uploading, which is how done() decides whether to upload.
	 */
	private String mTitleImageKey;
	private View input;
	private TransitionDrawable inputBG;
	private MaterialMenuDrawable materialMenu;
	/**
	 * True while the soft keyboard appears open, judged from how much the root view is taller than
	 * the reveal layout.
	 */
	private boolean mInputShown;
	/**
	 * Category from the Intent, or -1 when none was passed; sendAsk only sends it when it is zero
	 * or more.
	 */
	private int mCategory;
	private CheckBox mCheckBox;
	private View titleWrapper;
	private RevealLayout mRevealLayout;
	/**
	 * Reveal centre in window pixels; -1 in either value turns off both the reveal-in and the
	 * reveal-out animation.
	 */
	private int mClipCenterX, mClipCenterY;
	private ImageView mRandomView;
	/**
	 * Title text set by the last random fill. Text equal to it can be replaced without asking.
	 */
	private String mLastRandomTitle = "";
	/**
	 * Shared by the submit, upload and request callbacks; the callbacks treat null as "abandoned"
	 * and do nothing.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Set once by finish() so the close animation runs only once and delayed keyboard work is
	 * skipped.
	 */
	private boolean mIsFinishing;
	/**
	 * Set after a successful open question, so the close animation shrinks toward the screen
	 * centre instead of the tapped view.
	 */
	private boolean mDone;
	/**
	 * Remembers that the background has been run forward at least once, so unchecking never
	 * reverses a transition that never started.
	 */
	boolean inputBGStarted;
	/**
	 * Length in ms of the reveal and hide animations, also used as the delay before showInput and
	 * the real finish.
	 */
	private int duration = 200;
	private boolean mIsSwipeIdle = true;

	/**
	 * Reports resume and pause to the analytics agent so that session time is tracked for this
	 * screen.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Shared launcher for fragments. A negative requestCode starts the activity without asking for
	 * a result.
	 */
	private static void start(Fragment fragment, Intent intent, int category, View view, int requestCode)
	{
		// Guests never reach the ask screen; they are sent to the login popup instead.
		if (MyApp.getInstance().isGuest())
		{
			PopupLoginActivity.start(fragment);
		}
		else
		{
			intent.putExtra("category", category);
			// Reveal coordinates are only passed on API 16 and later; on older devices the extras
			// are absent and onCreate reads -1, so no reveal runs.
			if (Build.VERSION.SDK_INT >= 16)
			{
				int[] location = new int[2];
				view.getLocationInWindow(location);
				Display display = fragment.getActivity().getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				DisplayMetrics dm = new DisplayMetrics();
				display.getMetrics(dm);
				// Centre of the tapped view in window coordinates; for example, a view at (100,
				// 400) measuring 80x40 gives (140, 420).
				int mClipCenterX = location[0] + view.getMeasuredWidth() / 2;
				int mClipCenterY = location[1] + view.getMeasuredHeight() / 2;

				intent.putExtra("mClipCenterX", mClipCenterX);
				// Y is clamped to zero so a view scrolled partly above the window does not give a
				// negative value, which would turn off the animation.
				intent.putExtra("mClipCenterY", Math.max(0, mClipCenterY));
			}
			if (requestCode < 0)
			{
				fragment.startActivity(intent);
			}
			else
			{
				fragment.startActivityForResult(intent, requestCode);
			}
			// Turns off the system window animation so that only the reveal is seen.
			if (Build.VERSION.SDK_INT >= 16)
				fragment.getActivity().overridePendingTransition(0, 0);
		}
	}

	/**
	 * Launcher for a question to a specific user. It puts no category extra, so mCategory stays at
	 * -1.
	 */
	private static void start(Fragment fragment, Intent intent, View view)
	{
		if (MyApp.getInstance().isGuest())
		{
			PopupLoginActivity.start(fragment);
		}
		else
		{
			if (Build.VERSION.SDK_INT >= 16)
			{
				int[] location = new int[2];
				view.getLocationInWindow(location);
				Display display = fragment.getActivity().getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				DisplayMetrics dm = new DisplayMetrics();
				display.getMetrics(dm);
				int mClipCenterX = location[0] + view.getMeasuredWidth() / 2;
				int mClipCenterY = location[1] + view.getMeasuredHeight() / 2;

				intent.putExtra("mClipCenterX", mClipCenterX);
				intent.putExtra("mClipCenterY", Math.max(0, mClipCenterY));
			}
			fragment.startActivity(intent);
			if (Build.VERSION.SDK_INT >= 16)
				fragment.getActivity().overridePendingTransition(0, 0);
		}
	}

	/**
	 * Public entry from a fragment for a question to everyone or to a category; pass -1 as
	 * requestCode when no result is needed.
	 */
	public static void start(Fragment fragment, int requestCode, int category, View view)
	{
		Intent intent = new Intent(fragment.getActivity(), AskActivity.class);
		start(fragment, intent, category, view, requestCode);
	}

	/**
	 * Starts a question aimed at the given user, who is sent as a Serializable extra.
	 */
	public static void start(Fragment fragment, UserData user, View view)
	{
		Intent intent = new Intent(fragment.getActivity(), AskActivity.class);
		intent.putExtra("user", user);
		start(fragment, intent, view);
	}

	/**
	 * Activity counterpart of the fragment launcher; the tap position and the result handling are
	 * the same.
	 */
	private static void start(Activity activity, Intent intent, int category, View view, int requestCode)
	{
		if (MyApp.getInstance().isGuest())
		{
			PopupLoginActivity.start(activity);
		}
		else
		{
			intent.putExtra("category", category);
			if (Build.VERSION.SDK_INT >= 16)
			{
				int[] location = new int[2];
				view.getLocationInWindow(location);
				Display display = activity.getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				DisplayMetrics dm = new DisplayMetrics();
				display.getMetrics(dm);
				int mClipCenterX = location[0] + view.getMeasuredWidth() / 2;
				int mClipCenterY = location[1] + view.getMeasuredHeight() / 2;

				intent.putExtra("mClipCenterX", mClipCenterX);
				intent.putExtra("mClipCenterY", Math.max(0, mClipCenterY));
			}
			if (requestCode < 0)
			{
				activity.startActivity(intent);
			}
			else
			{
				activity.startActivityForResult(intent, requestCode);
			}
			if (Build.VERSION.SDK_INT >= 16)
				activity.overridePendingTransition(0, 0);
		}
	}

	public static void start(Activity activity, int requestCode, int category, View view)
	{
		Intent intent = new Intent(activity, AskActivity.class);
		start(activity, intent, category, view, requestCode);
	}

	/**
	 * Builds a small UserData from the asker fields of an existing question, so the new question
	 * goes to that person.
	 */
	public static void startAsker(Fragment fragment, AskData item, View view)
	{
		UserData user = new UserData();
		user._id = item.askerId;
		user.username = item.askerUsername;
		user.nickname = item.askerNickname;
		user.avatarId = item.askerAvatarId;
		user.init();
		Intent intent = new Intent(fragment.getActivity(), AskActivity.class);
		intent.putExtra("user", user);
		start(fragment, intent, view);
	}

	/**
	 * Same as startAsker but aimed at the answerer, and flags fromAnswerer so showInput shows a
	 * different hint.
	 */
	public static void startAnswerer(Fragment fragment, AskData item, View view)
	{
		UserData user = new UserData();
		user._id = item.answererId;
		user.username = item.answererUsername;
		user.nickname = item.answererNickname;
		user.avatarId = item.answererAvatarId;
		user.init();
		Intent intent = new Intent(fragment.getActivity(), AskActivity.class);
		intent.putExtra("user", user);
		intent.putExtra("fromAnswerer", true);
		start(fragment, intent, view);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.action_ask, menu);
		return true;
	}

	/**
	 * The done action item sends the question; other items fall through to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        /*
         * Take appropriate action for each action item click
         */
		switch (item.getItemId())
		{
			case R.id.done:
				done();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Dismisses a dialog that may still be showing and nulls it, so late network callbacks see
	 * null and stop.
	 */
	@Override
	protected void onDestroy()
	{
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		super.onDestroy();
	}

	/**
	 * Wires the views, applies the Intent extras, then sets up two layout listeners: a one-shot
	 * one that plays the reveal and a lasting one that tracks the keyboard.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ask);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		toolbar.setNavigationIcon(R.drawable.cancel);
		// Navigation taps go through onBackPressed, so unsaved text or a picture still asks for
		// confirmation.
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

        /*
         * Extract parameters
         */
		Serializable user = getIntent().getSerializableExtra("user");
		if (user != null)
		{
			mUser = (UserData) user;
		}

        /*
		 * Set up view
         */
		input = findViewById(R.id.input);
		// The input background must be a TransitionDrawable, because updateTitle fades it when the
		// anonymous box changes.
		inputBG = (TransitionDrawable) input.getBackground();
		mCounter = (TextView) findViewById(R.id.counter);
		mRandomView = (ImageView) findViewById(R.id.random);
		mRandomView.setOnClickListener(this);
		findViewById(R.id.camera).setOnClickListener(this);
		findViewById(R.id.picture).setOnClickListener(this);
		mCheckBox = (CheckBox) findViewById(R.id.anonymous);
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				updateTitle();
			}
		});
		titleWrapper = findViewById(R.id.titleWrapper);
		(titleWrapper).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showInput(-50);

			}
		});


		mTitleImageView = (ImageView) findViewById(R.id.title_image);
		mTitleImageView.setOnClickListener(this);
		mTitleView = (EditText) findViewById(R.id.title);
		// A preset title fills the field. Otherwise the starting text is stored as the last random
		// title, so the first random tap does not ask for confirmation.
		if (getIntent().getStringExtra("title") != null)
		{
			mTitleView.setText(getIntent().getStringExtra("title"));
		}
		else
		{
			mLastRandomTitle = mTitleView.getText().toString();
		}
		if (getIntent().getStringExtra("titleImageKey") != null)
		{
			mTitleImageKey = getIntent().getStringExtra("titleImageKey");
		}
		// A picture that was already uploaded is shown from its URL; mTitleImageKey is set above,
		// so done() will not upload it again.
		if (!TextUtils.isEmpty(getIntent().getStringExtra("titleImage")))
		{
			mTitleImageView.setVisibility(View.VISIBLE);
			Picasso.with(MyApp.getInstance()).load(getIntent().getStringExtra("titleImage"))
					.placeholder(R.drawable.ic_action_picture_clickable).fit().centerCrop()
					.into((ImageView) findViewById(R.id.title_image));
		}
		mTitleView.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				updateButtonState();
			}
		});
		if (mUser == null || getIntent().getBooleanExtra("fromAnswerer", false))
		{
		}
		// mCategory must be read before updateTitle, since the title text depends on it.
		updateButtonState();
		updateImage();
		mCategory = getIntent().getIntExtra("category", -1);
		updateTitle();

		mRevealLayout = (RevealLayout) findViewById(R.id.reveal_layout);
		mClipCenterX = getIntent().getIntExtra("mClipCenterX", -1);
		mClipCenterY = getIntent().getIntExtra("mClipCenterY", -1);
		// One-shot listener: it removes itself on the first layout, when the measured height is
		// known, then plays the reveal or just opens the keyboard.
		mRevealLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				if (Build.VERSION.SDK_INT < 16)
					mRevealLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				else
					mRevealLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				if (mClipCenterX >= 0 && mClipCenterY >= 0)
				{
					mRevealLayout.setContentShown(false);
					// Y is clamped to [0, height-1]; for example, with a height of 1200, a tap Y
					// of 1500 becomes 1199.
					mRevealLayout.show(mClipCenterX, Math.max(0, Math.min(mClipCenterY, mRevealLayout.getMeasuredHeight() - 1)), duration);
					// The keyboard opens only after the reveal's duration, plus the extra delay
					// passed to showInput.
					mTitleView.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							showInput(100);
						}
					}, duration);

				}
				else
				{
					showInput(0);
				}
			}
		});

		// Lasting listener that re-checks on every layout whether the keyboard is open, for
		// finish() to use.
		mRevealLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				updateInputShown();

			}
		});
	}

	/**
	 * Runs the background transition forward when the box is checked and back when it is
	 * unchecked, then rebuilds the title from the anonymous prefix, the user's nickname or the
	 * category label.
	 */
	void updateTitle()
	{
		if (mCheckBox.isChecked())
		{
			inputBGStarted = true;
			inputBG.startTransition(250);
		}
		else if (inputBGStarted)
		{
			inputBG.reverseTransition(250);
		}
		setTitle((mCheckBox.isChecked() ? "匿名" : "")
				+ "提问："
				+ (mUser != null ? mUser.nickname : (mCategory == 1 ? "灌水" : "所有人")));
		((TextView) findViewById(R.id.toolbar_title)).setText(getTitle());
	}

	/**
	 * A difference of more than 100 px is taken as an open keyboard; for example, root 1920 minus
	 * layout 1100 is 820, so it counts as shown.
	 */
	private void updateInputShown()
	{
		mInputShown = mRevealLayout.getRootView().getHeight() - mRevealLayout.getHeight() > 100;
	}

	/**
	 * Focuses the field, then opens the keyboard 50 + delay ms later; the title-area tap passes
	 * -50, so that happens right away.
	 */
	private void showInput(int delay)
	{
		// On API 16 and 17 only, the reveal layout is drawn on a hardware layer while it is
		// showing; hideAndReallyFinish switches it back to software.
		if (Build.VERSION.SDK_INT < 18 && Build.VERSION.SDK_INT >= 16)
			mRevealLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		mTitleView.requestFocus();
		mRevealLayout.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Skipped once finishing has begun, so a delayed run does not bring the keyboard
				// back over a closing screen.
				if (!mIsFinishing)
				{
					// The hint shown depends on the target: an open question, or a question from
					// the answerer.
					if (mUser == null)
						HintUtil.show(AskActivity.this, HintUtil.ASK_SQUARE);
					else if (getIntent().getBooleanExtra("fromAnswerer", false))
						HintUtil.show(AskActivity.this, HintUtil.ASK_HAS_ANSWERER);

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(mTitleView, 0);
				}
			}
		}, 50 + delay);
	}

	/**
	 * Plays the reverse reveal, then calls the real finish once the animation time has passed.
	 */
	private void hideAndReallyFinish()
	{
		// After a successful open question, the hide shrinks toward the centre of the content view
		// rather than the original tap point.
		if (mDone)
		{
			mClipCenterX = getWindow().getDecorView().findViewById(android.R.id.content).getMeasuredWidth() / 2;
			mClipCenterY = getWindow().getDecorView().findViewById(android.R.id.content).getMeasuredHeight() / 2;
		}
		if (Build.VERSION.SDK_INT < 18 && Build.VERSION.SDK_INT >= 16)
			mRevealLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mRevealLayout.hide(mClipCenterX, Math.max(0, Math.min(mClipCenterY, mRevealLayout.getMeasuredHeight() - 1)), duration);
		mRevealLayout.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Calls the superclass finish directly, because the overridden finish() would
				// return at once with mIsFinishing already set.
				AskActivity.super.finish();
				AskActivity.this.overridePendingTransition(0, 0);
			}
		}, duration);
	}

	/**
	 * Every way of closing comes here; the guard makes repeated calls harmless.
	 */
	@Override
	public void finish()
	{
		if (!mIsFinishing)
		{
			mIsFinishing = true;
			// The animated close is used only when reveal coordinates were given and mIsSwipeIdle
			// is set; otherwise the activity finishes at once.
			if (mClipCenterX >= 0 && mClipCenterY >= 0 && mIsSwipeIdle)
			{
				updateInputShown();

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mTitleView.getWindowToken(), 0);
				// When the keyboard was open, the hide waits 150 ms so the keyboard can get out of
				// the way first.
				if (mInputShown)
				{
					mRevealLayout.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							hideAndReallyFinish();
						}
					}, 150);
				}
				else
				{
					hideAndReallyFinish();
				}
			}
			else
				super.finish();
		}
	}

	/**
	 * Updates the character counter, for example 37 characters gives 37/200.
	 */
	private void updateButtonState()
	{
		if (mTitleView != null)
		{
			Editable editable = mTitleView.getEditableText();
			if (editable.toString().length() <= 0)
			{
				if (mTitleImageView.getVisibility() == View.VISIBLE)
				{
				}
				else
				{
				}
			}
			else
			{
			}
			mCounter.setText(editable.toString().length() + "/200");
		}
	}

	/**
	 * Ignored while the dialog is showing, so a second tap cannot send the question twice.
	 */
	private void done()
	{
		if (mProgressDialog == null || !mProgressDialog.isShowing())
		{
			if (TextUtils.isEmpty(mTitleView.getEditableText().toString()))
			{
				MyToast.show("内容不能为空");
			}
			else
			{
				// A visible picture with no stored key has not been uploaded yet, so the upload
				// chain runs first and sendAsk is called from it.
				if (mTitleImageView.getVisibility() == View.VISIBLE && TextUtils.isEmpty(mTitleImageKey))
				{
					getUptoken();
				}
				else
				{
					mProgressDialog = new ProgressDialog(this);
					mProgressDialog.setCanceledOnTouchOutside(false);
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mProgressDialog.setMessage("٩(๑´0`๑)۶");
					mProgressDialog.show();
					sendAsk();
				}
			}
		}
	}

	/**
	 * Shows a horizontal progress dialog and asks the server for an upload token. On success the
	 * token goes to doUpload; on failure the dialog is dismissed.
	 */
	final private void getUptoken()
	{
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setTitle("上传图片");
		mProgressDialog.show();

		Http.get(MyApp.getHost() + "/v1/qiniu/token", new Http.Listener()
		{
			@Override
			public void onSuccess(JSONObject response)
			{
				// A null dialog means the screen was destroyed or the submit was dropped, so the
				// upload is not started.
				if (mProgressDialog != null)
				{
					doUpload(response.optString("qiniuUploadToken"));
				}
			}

			@Override
			public void onFailure(int errorCode, String error)
			{
				if (mProgressDialog != null)
				{
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				MyToast.show(AskActivity.this, "提问失败 TヘT", Gravity.CENTER);
			}
		});
	}

	/**
	 * Compresses mTitleImage to JPEG at quality 85 and uploads the bytes with the token; on
	 * success the returned key is stored and sendAsk runs.
	 */
	private void doUpload(String uptoken)
	{
		UploadManager uploadManager = new UploadManager();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		mTitleImage.compress(Bitmap.CompressFormat.JPEG, 85, os);
		final byte[] data = os.toByteArray();
		uploadManager.put(data, null, uptoken, new UpCompletionHandler()
		{
			@Override
			public void complete(String key, ResponseInfo info, JSONObject response)
			{
				if (info.isOK())
				{
					if (mProgressDialog != null)
					{
						// The key comes from the upload response and is kept, so a later retry of
						// done() skips the upload.
						mTitleImageKey = response.optString("key");
						sendAsk();
					}
				}
				else
				{
					if (mProgressDialog != null)
					{
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
					MyToast.show(AskActivity.this, "提问失败 TヘT", Gravity.CENTER);
				}
			}
                }, new UploadOptions(null, null, false, new UpProgressHandler()
		{
			@Override
			public void progress(String key, double percent)
			{
				if (mProgressDialog != null && mProgressDialog.isShowing())
				{
					// Progress is shown in kilobytes; for example, 204800 bytes at 0.5 gives a
					// maximum of 200 and a progress of 100.
					mProgressDialog.setMax(data.length / 1024);
					mProgressDialog.setProgressNumberFormat("%1dKB/%2dKB");
					mProgressDialog.setProgress((int) (data.length * percent / 1024));
				}
			}
		}, null));
	}

	/**
	 * Builds the request body from the current state and posts the question, then handles the
	 * result on this screen.
	 */
	private void sendAsk()
	{
		String title = mTitleView.getEditableText().toString();

		Map<String, Object> map = new HashMap<>();
		if (mUser != null)
		{
			// The target user is sent as a JSON array string holding one id.
			String[] answererIds = {mUser.userId};
			map.put("answererIds", new Gson().toJson(answererIds));
		}
		// A category of -1, the default when none was passed, is left out of the body.
		if (mCategory >= 0)
			map.put("category", mCategory);


		map.put("title", title);

		// The picture key is sent only after the upload has set it, and a fixed title is used when
		// the text is empty.
		if (!TextUtils.isEmpty(mTitleImageKey))
		{
			map.put("titleImageKey", mTitleImageKey);
			if (TextUtils.isEmpty(title))
			{
				map.put("title", "看到此图，你想说什么？");
			}
		}

		map.put("anonymous", mCheckBox.isChecked());

		JSONObject params = new JSONObject(map);
		Http.postJSONObject(MyApp.getHost() + "/v1/ask/create", params, new Http.Listener()
		{
			@Override
			public void onSuccess(JSONObject response)
			{
				// Only open questions set result 1 and mDone, so the caller can refresh and the
				// hide animation shrinks toward the centre.
				if (mUser == null)
				{
					setResult(1);
					mDone = true;
				}
				finish();
				mTitleImageCache = null;
				MyToast.show(AskActivity.this, "提问成功 √", Gravity.CENTER);
				// Refreshes the main screen's list that matches the category, if that screen
				// exists, for open questions only.
				if (MainActivity.getInstance() != null && mUser == null)
				{
					if (mCategory == 1)
						MainActivity.getInstance().refreshSquareWater();
					else
						MainActivity.getInstance().refreshSquare();
				}
			}

			@Override
			public void onFailure(int errorCode, String error)
			{
				// Dropping the dialog lets the user press done again; the error text from the
				// server is shown in the message.
				if (mProgressDialog != null)
				{
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				MyToast.show(AskActivity.this, "提问失败 TヘT：\n" + error, true, Gravity.CENTER);
			}
		});
	}

	/**
	 * Replaces the text without asking when the field is empty or still holds the last random
	 * title; otherwise it asks first.
	 */
	private void confirmGetRandom()
	{
		if (TextUtils.isEmpty(mTitleView.getText()) || TextUtils.equals(mLastRandomTitle, mTitleView.getText()))
			getRandom();
		else
		{
			new AlertDialog.Builder(this)
					.setTitle("放弃已输入内容")
					.setPositiveButton("确定", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The current text is stored first, so if the fetch fails, the next
							// tap replaces it without asking again.
							mLastRandomTitle = mTitleView.getText().toString();
							getRandom();
						}
					})
					.setNegativeButton("取消", null)
					.show();
		}
	}

	/**
	 * Disables and dims the button and field while the request runs, so requests cannot overlap;
	 * both callbacks restore them.
	 */
	private void getRandom()
	{
		mRandomView.setEnabled(false);
		mRandomView.setAlpha(0.5f);
		mTitleView.setAlpha(0.5f);
		Http.get(MyApp.getHost() + "/v1/ask/random", new Http.Listener()
		{
			@Override
			public void onSuccess(JSONObject response)
			{
				mRandomView.setEnabled(true);
				mRandomView.setAlpha(1.f);
				mTitleView.setAlpha(1.f);
				mTitleView.setText(response.optString("title"));
				mLastRandomTitle = mTitleView.getText().toString();
			}

			@Override
			public void onFailure(int errorCode, String error)
			{
				mRandomView.setEnabled(true);
				mRandomView.setAlpha(1.f);
				mTitleView.setAlpha(1.f);
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.random:
				confirmGetRandom();
				break;
			case R.id.camera:
				// Request code 0 here matches the camera branch of onActivityResult, which reads
				// mCurrentPhotoPath.
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Ensure that there's a camera activity to handle the intent
				if (takePictureIntent.resolveActivity(getPackageManager()) != null)
				{
					// Create the File where the photo should go
					File photoFile = null;
					try
					{
						photoFile = createImageFile();
					}
					catch (IOException ex)
					{
						// Error occurred while creating the File
						ex.printStackTrace();
					}
					// Continue only if the File was successfully created
					if (photoFile != null)
					{
						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(photoFile));
						// The output file URI is passed, so the camera writes the full picture to
						// the temp file and not only a thumbnail.
						startActivityForResult(takePictureIntent, 0);
					}
					else
					{
						MyToast.show(this, "没有内存卡或存储空间不足", Gravity.CENTER);
					}
				}
				else
				{
					MyToast.show(this, "没有可用的相机", Gravity.CENTER);
				}
				break;
			case R.id.picture:
				ImageChooseUtil.choose(this, "附加图片");
				break;
			case R.id.title_image:
			{
				// Removing the picture clears the view, the bitmap, the key and the source URI
				// together, so done() will not try to upload.
				String[] items = new String[]{"去掉图片"};
				new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						mTitleImageView.setVisibility(View.GONE);
						mTitleImage = null;
						mTitleImageKey = null;
						mTitleImageCache = null;
						updateButtonState();
					}
				}).show();
			}
			break;
		}
	}

	/**
	 * Request code 0 is the camera result and 1 is read through data.getData(); either one clears
	 * the key so the new picture gets uploaded.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK)
		{
			if (requestCode == 0)
			{
				if (mCurrentPhotoPath != null)
					mTitleImageCache = Uri.parse(mCurrentPhotoPath);
			}
			else if (requestCode == 1)
			{
				mTitleImageCache = data.getData();
			}
			if (requestCode == 0 || requestCode == 1)
			{
				mTitleImageKey = null;
				updateImage();
			}
		}
	}

	/**
	 * Decodes the picked picture, sampled to 512 (passed to BitmapUtil), only when there is a
	 * source and no uploaded key. A decode failure leaves the bitmap null and shows a message.
	 */
	private void updateImage()
	{
		if (mTitleImageCache != null && TextUtils.isEmpty(mTitleImageKey))
		{
			try
			{
				mTitleImage = BitmapUtil.decodeSampledBitmap(this, mTitleImageCache, 512);
			}
			catch (Throwable e)
			{
				mTitleImage = null;
				e.printStackTrace();
				MyToast.show(this, "读取图片失败", Gravity.CENTER);
			}
		}
		else
			mTitleImage = null;
		// The view is only shown here, never hidden, so a picture loaded from a URL in onCreate
		// stays visible.
		if (mTitleImage != null)
		{
			mTitleImageView.setVisibility(View.VISIBLE);
			mTitleImageView.setImageBitmap(mTitleImage);
		}

		updateButtonState();
	}

	/**
	 * Creates a uniquely named JPEG temp file in the public Pictures folder, named from the
	 * current time, and records its file: URI.
	 */
	private File createImageFile() throws IOException
	{
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */
		);

		// Remember a file: URI so the photo can be read back in onActivityResult
		mCurrentPhotoPath = "file:" + image.getAbsolutePath();
		return image;
	}

	/**
	 * Asks for confirmation when there is text or a picked picture; otherwise it goes back right
	 * away.
	 */
	@Override
	public void onBackPressed()
	{
		if (mTitleImageCache != null || !TextUtils.isEmpty(mTitleView.getEditableText().toString()))
			new AlertDialog.Builder(this)
					.setMessage("退出此次编辑？")
					.setNegativeButton("取消", null)
					.setPositiveButton("退出", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							AskActivity.super.onBackPressed();
						}
					})
					.show();
		else
			super.onBackPressed();
	}
}
