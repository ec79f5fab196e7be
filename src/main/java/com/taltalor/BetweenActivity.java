/*
 * Opens a swipe-back screen about one user, passed as the serializable extra named user, and shows
 * the between layout. The fragment entry sends guests to the login popup instead, while both
 * activity entries start the screen without that check.
 */
package com.taltalor;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.taltalor.model.AskData;
import com.taltalor.model.UserData;

public class BetweenActivity extends BaseSwipeBackActivity {
  public static void start(Activity activity, UserData user) {
    Intent intent = new Intent(activity, BetweenActivity.class);
    intent.putExtra("user", user);
    activity.startActivity(intent);
  }

  public static void start(Fragment fragment, UserData user) {
    if (MyApp.getInstance().isGuest()) {
      PopupLoginActivity.start(fragment);
    } else {
      Intent intent = new Intent(fragment.getActivity(), BetweenActivity.class);
      intent.putExtra("user", user);
      fragment.startActivity(intent);
    }
  }

  /**
   * Builds the user from the ask's asker id, username, nickname and avatar, and calls init after
   * those fields are set and before the object goes into the intent.
   */
  public static void startAsker(Activity activity, AskData item) {
    UserData userData = new UserData();
    userData._id = item.askerId;
    userData.username = item.askerUsername;
    userData.nickname = item.askerNickname;
    userData.avatarId = item.askerAvatarId;
    userData.init();
    Intent intent = new Intent(activity, BetweenActivity.class);
    intent.putExtra("user", userData);
    activity.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.between);
  }
}
