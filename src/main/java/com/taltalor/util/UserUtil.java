/*
 * Opens the profile screens. UserSelfActivity starts with no extras, and UserActivity gets a user
 * map from an Activity or a Fragment. The asker and answerer variants build that map from an
 * item's prefixed fields, so UserActivity gets the same four keys from any source. None of these
 * launches asks for a result.
 */
package com.taltalor.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.taltalor.UserActivity;
import com.taltalor.UserSelfActivity;

import java.util.HashMap;

public class UserUtil {
    public static void startSelf(Activity activity) {
        // No user extra is sent, so UserSelfActivity gets nothing from the caller.
        Intent intent = new Intent(activity, UserSelfActivity.class);
        activity.startActivity(intent);
    }

    public static void start(Activity activity, HashMap user) {
        Intent intent = new Intent(activity, UserActivity.class);
        // The caller's map is passed unchanged as the user extra.
        intent.putExtra("user", user);
        activity.startActivity(intent);
    }

    public static void start(Fragment fragment, HashMap user) {
        Intent intent = new Intent(fragment.getActivity(), UserActivity.class);
        intent.putExtra("user", user);
        fragment.startActivity(intent);
    }

    public static void startAsker(Activity activity, HashMap item) {
        HashMap<String, Object> user = new HashMap<String, Object>();
        // Missing prefixed fields are stored as null values rather than left out, so the user map
        // always has all four keys.
        user.put("userId", item.get("askerId"));
        user.put("username", item.get("askerUsername"));
        user.put("nickname", item.get("askerNickname"));
        user.put("avatarId", item.get("askerAvatarId"));
        Intent intent = new Intent(activity, UserActivity.class);
        intent.putExtra("user", user);
        activity.startActivity(intent);
    }

    public static void startAsker(Fragment fragment, HashMap item) {
        // This is the same mapping as the Activity overload, but the context comes from
        // getActivity(), so the fragment must be attached.
        HashMap<String, Object> user = new HashMap<String, Object>();
        user.put("userId", item.get("askerId"));
        user.put("username", item.get("askerUsername"));
        user.put("nickname", item.get("askerNickname"));
        user.put("avatarId", item.get("askerAvatarId"));
        Intent intent = new Intent(fragment.getActivity(), UserActivity.class);
        intent.putExtra("user", user);
        fragment.startActivity(intent);
    }

    /**
     * This is the answerer counterpart, and it exists only for a Fragment. Unlike
     * AskUtil.startAnswerer, it adds no fromAnswerer flag.
     */
    public static void startAnswerer(Fragment fragment, HashMap item) {
        HashMap<String, Object> user = new HashMap<String, Object>();
        user.put("userId", item.get("answererId"));
        user.put("username", item.get("answererUsername"));
        user.put("nickname", item.get("answererNickname"));
        user.put("avatarId", item.get("answererAvatarId"));
        Intent intent = new Intent(fragment.getActivity(), UserActivity.class);
        intent.putExtra("user", user);
        fragment.startActivity(intent);
    }

}
