/*
 * Opens BetweenActivity with a user map in the user extra, from either an Activity or a Fragment.
 * The asker and answerer variants first rebuild that map from an item's prefixed fields, so the
 * target gets the same four keys from either side. None of these launches asks for a result.
 */
package com.taltalor.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.taltalor.BetweenActivity;

import java.util.HashMap;

public class BetweenUtil {
    public static void start(Activity activity, HashMap user) {
        Intent intent = new Intent(activity, BetweenActivity.class);
        intent.putExtra("user", user);
        activity.startActivity(intent);
    }

    public static void start(Fragment fragment, HashMap user) {
        // The context comes from getActivity(), so the fragment must be attached when this is
        // called.
        Intent intent = new Intent(fragment.getActivity(), BetweenActivity.class);
        intent.putExtra("user", user);
        fragment.startActivity(intent);
    }

    public static void startAsker(Activity activity, HashMap item) {
        HashMap<String, Object> user = new HashMap<String, Object>();
        // Only askerId, askerUsername, askerNickname and askerAvatarId are copied; other item
        // fields do not reach BetweenActivity. Missing fields are stored as null.
        user.put("userId", item.get("askerId"));
        user.put("username", item.get("askerUsername"));
        user.put("nickname", item.get("askerNickname"));
        user.put("avatarId", item.get("askerAvatarId"));
        Intent intent = new Intent(activity, BetweenActivity.class);
        intent.putExtra("user", user);
        activity.startActivity(intent);
    }

    public static void startAsker(Fragment fragment, HashMap item) {
        HashMap<String, Object> user = new HashMap<String, Object>();
        user.put("userId", item.get("askerId"));
        user.put("username", item.get("askerUsername"));
        user.put("nickname", item.get("askerNickname"));
        user.put("avatarId", item.get("askerAvatarId"));
        Intent intent = new Intent(fragment.getActivity(), BetweenActivity.class);
        intent.putExtra("user", user);
        fragment.startActivity(intent);
    }

    /**
     * This is the answerer counterpart of startAsker, and it exists only as a Fragment overload.
     */
    public static void startAnswerer(Fragment fragment, HashMap item) {
        HashMap<String, Object> user = new HashMap<String, Object>();
        user.put("userId", item.get("answererId"));
        user.put("username", item.get("answererUsername"));
        user.put("nickname", item.get("answererNickname"));
        user.put("avatarId", item.get("answererAvatarId"));
        Intent intent = new Intent(fragment.getActivity(), BetweenActivity.class);
        intent.putExtra("user", user);
        fragment.startActivity(intent);
    }

}
