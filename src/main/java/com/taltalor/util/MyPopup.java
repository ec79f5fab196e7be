/*
 * Opens the app's popup screens and the daily-question popup. The show, showSelf and showLove
 * methods each build an Intent, start the matching activity and play a fade-in enter animation.
 * showDaily first records the time it was shown, then builds a full-screen PopupWindow and
 * requests today's question from the server. On a reply it fills the views and starts a one-second
 * Timer that counts down the static countdown field and redraws a pie of elapsed against remaining
 * seconds out of 86400. When the count has sat at zero for one tick, the popup closes and opens
 * itself again; closing the popup cancels its timer.
 */
package com.taltalor.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taltalor.MyApp;
import com.taltalor.MyShortTouchListener;
import com.taltalor.OriginalActivity;
import com.taltalor.PopupActivity;
import com.taltalor.PopupLoveActivity;
import com.taltalor.PopupSelfActivity;
import com.taltalor.R;
import com.taltalor.RequestCode;
import com.taltalor.model.AskData;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.eazegraph.lib.charts.PieChart;
import org.eazegraph.lib.models.PieModel;
import org.json.JSONObject;

public class MyPopup {
  /**
   * Seconds left until the next daily question, shared by every showDaily popup, so two popups
   * open at once would both decrement it; it is -1 when the reply lacks a countdown.
   */
  private static int countdown;

  /**
   * Defaults to preview on and scale off.
   */
  public static void show(final Activity activity, String uri) {
    show(activity, uri, true);
  }

  public static void show(final Activity activity, String uri, boolean preview) {
    show(activity, uri, preview, false);
  }

  /**
   * PopupActivity reads the extras under these keys; 0 as the exit animation means the current
   * screen leaves without one.
   */
  public static void show(final Activity activity, String uri, boolean preview, boolean scale) {
    Intent intent = new Intent(activity, PopupActivity.class);
    intent.putExtra("uri", uri);
    intent.putExtra("preview", preview);
    intent.putExtra("scale", scale);
    activity.startActivity(intent);
    activity.overridePendingTransition(R.anim.fade_in, 0);
  }

  /**
   * The popup is started through the fragment, so its result goes to the fragment's
   * onActivityResult with the enum ordinal as the request code; reordering RequestCode changes
   * that code.
   */
  public static void showSelf(Fragment fragment, String uri) {
    Intent intent = new Intent(fragment.getActivity(), PopupSelfActivity.class);
    intent.putExtra("uri", uri);
    fragment.startActivityForResult(intent, RequestCode.POPUP_USER_SELF.ordinal());
    fragment.getActivity().overridePendingTransition(R.anim.fade_in, 0);
  }

  public static void showLove(final Activity activity) {
    Intent intent = new Intent(activity, PopupLoveActivity.class);
    activity.startActivity(intent);
    activity.overridePendingTransition(R.anim.fade_in, 0);
  }

  /**
   * Pads to two digits: 0 gives "00", 7 gives "07", 42 gives "42", and 125 stays "125".
   */
  private static String normalize(int value) {
    return value == 0 ? "00" : value < 10 ? "0" + value : "" + value;
  }

  /**
   * Splits seconds into hours, minutes and seconds, so 3725 gives "01:02:05"; hours are not
   * wrapped, so 90000 gives "25:00:00".
   */
  private static String parseCountdown(int seconds) {
    return normalize(seconds / 3600) + ":" +
        normalize((seconds % 3600) / 60) + ":" +
        normalize(seconds % 60);
  }

  public static void showDaily(final Activity activity) {
    // run() rather than start() runs this body on the calling thread, so the time is stored and
    // the menu invalidated before the popup is built.
    new Thread(new Runnable() {
      @Override
      public void run() {
        Calendar calendar = Calendar.getInstance();
        SharedPreferences sharedPref = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Stores the current time in milliseconds; commit writes it synchronously.
        editor.putLong(activity.getString(R.string.preference_daily_shown_date), calendar.getTimeInMillis());
        editor.commit();

        activity.invalidateOptionsMenu();
      }
    }).run();

    LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    ViewGroup mViewGroup = (ViewGroup) layoutInflater.inflate(R.layout.popup_daily, null);

    final View mFront = mViewGroup.findViewById(R.id.front);
    final TextView mTitle = (TextView) mViewGroup.findViewById(R.id.title);
    final TextView mRelayCount = (TextView) mViewGroup.findViewById(R.id.relay_count);
    final TextView mCountdown = (TextView) mViewGroup.findViewById(R.id.countdown);
    final PieChart mPieChart = (PieChart) mViewGroup.findViewById(R.id.piechart);

    // The popup fills the screen, takes focus and has a transparent background, so the whole
    // window acts as a tap-to-close backdrop.
    final PopupWindow mPopupWindow = new PopupWindow(mViewGroup, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    mPopupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
    mPopupWindow.setFocusable(true);
    mPopupWindow.setBackgroundDrawable(activity.getResources().getDrawable(R.color.transparent));
    // A tap on the backdrop closes the popup; mFront gets its own click listener once the question
    // arrives.
    mViewGroup.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mPopupWindow.dismiss();
      }
    });

    Http.get(MyApp.getHost() + "/v1/ask/daily", new Http.Listener() {
      @Override
      public void onSuccess(JSONObject response) {
        // A popup closed before the answer came gets no countdown, which nothing would stop.
        if (!mPopupWindow.isShowing()) {
          return;
        }
        // Stored in the shared field that the timer ticks read and decrement.
        countdown = response.optInt("countdown", -1);

        if (countdown < 0) {
          MyToast.show(activity, "可能运营小哥还没想出今日问题");

          return;
        }

        // Each successful reply gets its own timer, which only the dismiss listener set below
        // cancels.
        final Timer mTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
          @Override
          public void run() {
            // Ticks after the activity begins finishing skip all UI work, but the timer keeps
            // firing until the popup is dismissed.
            if (!activity.isFinishing()) {
              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  // temp keeps the value from before the decrement, so the popup closes only on
                  // the tick after 0 is shown: from 1 a tick shows 0 with temp 1, and the next
                  // tick has both at 0, so it closes and reopens.
                  int temp = countdown;
                  if (countdown > 0) {
                    countdown--;
                  }
                  mCountdown.setText("还剩 " + parseCountdown(countdown));
                  mPieChart.clearChart();
                  // The elapsed slice is 86400 minus the remaining seconds, drawn in a faint
                  // translucent black; the remaining slice uses the theme colour, and the pie is
                  // rotated by 270 degrees.
                  mPieChart.addPieSlice(new PieModel(86400 - countdown, 0x0c000000));
                  mPieChart.addPieSlice(new PieModel(countdown, activity.getResources().getColor(R.color.text_thirdary)));
                  mPieChart.setPieRotation(270);

                  // timeout
                  if (countdown == 0 && temp == 0) {
                    mPopupWindow.dismiss();

                    // dismiss() fires the dismiss listener, which cancels this timer before the
                    // new popup fetches the next question.
                    showDaily(activity);
                  }
                }
              });
            }
          }
        };
        mTimer.scheduleAtFixedRate(timerTask, 0, 1000);

        // Installed only after a successful reply, since that is when a timer exists to cancel.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
          @Override
          public void onDismiss() {
            mTimer.cancel();
          }
        });

        mTitle.setText(response.optString("title"));
        mRelayCount.setText(response.optInt("relayCount") + "");

        // Draws the first state directly, without waiting for the first tick posted to the UI
        // thread.
        mCountdown.setText("还剩 " + parseCountdown(countdown));
        mPieChart.clearChart();
        mPieChart.addPieSlice(new PieModel(86400 - countdown, 0x0c000000));
        mPieChart.addPieSlice(new PieModel(countdown, activity.getResources().getColor(R.color.text_thirdary)));
        mPieChart.setPieRotation(270);

        // Only the title and relay count are copied into the AskData passed to OriginalActivity.
        final AskData ask = new AskData();
        ask.title = response.optString("title");
        ask.relayCount = response.optInt("relayCount");

        mFront.setOnTouchListener(new MyShortTouchListener());
        mFront.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            OriginalActivity.start(activity, ask);
          }
        });
      }

      @Override
      public void onFailure(int statusCode, String error) {

      }
    });

    // Shown centred over the activity's decor view; the request above has already been sent.
    mPopupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER_VERTICAL, 0, 0);
  }
}
