/*
 * Stand-in for the Umeng social SDK's UMShareAPI, which no registry serves. There is no QQ (or
 * other platform) app to authorise with, so sign-in completes at once, on the main looper, with an
 * identity made here: an openid kept for the install (so signing in again finds the same account)
 * and a fresh access token. The profile has a made-up nickname and no avatar. The openid is the
 * only state and lives in preferences, so get() may hand out a new object each time.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UMShareAPI {

    private final SharedPreferences mPreferences;

    private UMShareAPI(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences("umeng_socialize_stand_in", Context.MODE_PRIVATE);
    }

    public static UMShareAPI get(Context context) {
        return new UMShareAPI(context);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        Map<String, String> data = new HashMap<>();
        data.put("openid", openid());
        data.put("access_token", UUID.randomUUID().toString().replace("-", ""));
        complete(listener, platform, 0, data);
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        Map<String, String> info = new HashMap<>();
        info.put("screen_name", "QQ用户" + openid().substring(0, 4));
        info.put("profile_image_url", "");
        complete(listener, platform, 2, info);
    }

    private String openid() {
        String openid = mPreferences.getString("openid", null);
        if (openid == null) {
            openid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            mPreferences.edit().putString("openid", openid).apply();
        }
        return openid;
    }

    private static void complete(final UMAuthListener listener, final SHARE_MEDIA platform, final int action,
                                 final Map<String, String> data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(platform, action, data);
            }
        });
    }
}
