package com.taltalor.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the bound Weibo account (uid, token and the nickname shown in settings) in a preference
 * file of its own.
 */
public class WeiboAccessTokenKeeper {

    private static final String PREFERENCES_NAME = "weibo_access_token";

    public static void writeAccessToken(Context context, Oauth2AccessToken token, String nickname) {
        getPreferences(context).edit()
                .putString("access_token", token.getToken())
                .putString("user_name", nickname)
                .apply();
    }

    /**
     * Empty when no account is bound.
     */
    public static String readUserName(Context context) {
        return getPreferences(context).getString("user_name", "");
    }

    public static void clear(Context context) {
        getPreferences(context).edit().clear().apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
