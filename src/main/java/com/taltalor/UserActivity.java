package com.taltalor;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.taltalor.fragment.UserFragment;
import com.taltalor.model.AskData;
import com.taltalor.model.UserData;

/**
 * Another user's profile, passed as the "user" extra and read by UserFragment.
 */
public class UserActivity extends BaseSwipeBackActivity {
    public static void start(Activity activity, UserData user) {
        Intent intent = new Intent(activity, UserActivity.class);
        intent.putExtra("user", user);
        activity.startActivity(intent);
    }

    public static void start(Fragment fragment, UserData user) {
        Intent intent = new Intent(fragment.getActivity(), UserActivity.class);
        intent.putExtra("user", user);
        fragment.startActivity(intent);
    }

    /**
     * Builds a UserData from the ask's asker fields; init() is called after the fields are set.
     */
    public static void startAsker(Fragment fragment, AskData item) {
        UserData user = new UserData();
        user._id = item.askerId;
        user.username = item.askerUsername;
        user.nickname = item.askerNickname;
        user.avatarId = item.askerAvatarId;
        user.init();
        start(fragment, user);
    }

    /**
     * Same as startAsker, but from the answerer fields.
     */
    public static void startAnswerer(Fragment fragment, AskData item) {
        UserData user = new UserData();
        user._id = item.answererId;
        user.username = item.answererUsername;
        user.nickname = item.answererNickname;
        user.avatarId = item.answererAvatarId;
        user.init();
        start(fragment, user);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new UserFragment()).commit();
        }
    }
}
