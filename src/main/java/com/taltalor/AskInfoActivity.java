/*
 * Opens a swipe-back screen for one ask, passed as the serializable extra named item, and shows
 * the ask_info_wrapper layout.
 */
package com.taltalor;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.taltalor.model.AskData;

public class AskInfoActivity extends BaseSwipeBackActivity {
  /**
   * Unlike the fragment entry of BetweenActivity, both overloads launch even for guests.
   */
  public static void start(Fragment fragment, AskData item) {
    Intent intent = new Intent(fragment.getActivity(), AskInfoActivity.class);
    intent.putExtra("item", item);
    fragment.startActivity(intent);
  }

  /**
   * Same as the fragment variant. Neither sends guests to login, since guests may read answers.
   */
  public static void start(Activity activity, AskData item) {
    Intent intent = new Intent(activity, AskInfoActivity.class);
    intent.putExtra("item", item);
    activity.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.ask_info_wrapper);
  }
}
