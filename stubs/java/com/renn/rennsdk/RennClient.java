/*
 * Stand-in for the Renren SDK's RennClient, which no registry serves. There is no Renren app or
 * web page to sign in with, so login() completes at once, on the main looper, with an access token
 * made here; the token is kept in preferences until logout(), as a signed-in session would be.
 * All state is in those preferences, so getInstance may hand out a new client each time.
 */
package com.renn.rennsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class RennClient {

    public interface LoginListener {
        void onLoginSuccess();

        void onLoginCanceled();
    }

    public static class AccessToken {
        public final String accessToken;

        AccessToken(String accessToken) {
            this.accessToken = accessToken;
        }
    }

    private final SharedPreferences mPreferences;
    private LoginListener mLoginListener;

    private RennClient(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences("renren_stand_in", Context.MODE_PRIVATE);
    }

    public static RennClient getInstance(Context context) {
        return new RennClient(context);
    }

    public void setLoginListener(LoginListener listener) {
        mLoginListener = listener;
    }

    public void login(Activity activity) {
        mPreferences.edit().putString("access_token", UUID.randomUUID().toString().replace("-", "")).apply();
        final LoginListener listener = mLoginListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onLoginSuccess();
            }
        });
    }

    public void logout() {
        mPreferences.edit().remove("access_token").apply();
    }

    public boolean isLogin() {
        return mPreferences.contains("access_token");
    }

    public AccessToken getAccessToken() {
        return isLogin() ? new AccessToken(mPreferences.getString("access_token", null)) : null;
    }

    public RennExecutor getRennService() {
        return new RennExecutor(this);
    }
}
