/*
 * Signs the user in with Weibo single sign-on, then registers the obtained token with the app's
 * server. A valid token from authorize is posted to the upload endpoint. On the server's reply,
 * the token and a nickname are saved locally, followed accounts are added to the app, and the
 * caller receives the response. Invalid tokens, SDK errors and cancellation end the flow without
 * contacting the server.
 */
package com.taltalor.util;

import android.app.Activity;
import android.os.Bundle;

import com.taltalor.MyApp;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Weibo {

    /**
     * onFinish ends the wait in every branch, while onSuccess fires only after the server accepts
     * the token.
     */
    public interface OnWeiboListener {
        void onSuccess(JSONObject response);

        void onFinish();
    }

    /**
     * Every outcome calls listener.onFinish, so the caller's progress state ends.
     */
    public static void login(final Activity activity, SsoHandler ssoHandler, final OnWeiboListener listener) {
        ssoHandler.authorize(new WeiboAuthListener() {
            @Override
            public void onComplete(final Bundle values) {
                final Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(values);
                if (mAccessToken.isSessionValid()) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("weiboToken", mAccessToken.getToken());
                    Http.post(MyApp.getHost() + "/v1/upload/info/weibo",
                            params, new Http.Listener() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    // onFinish runs before the token is stored and before
                                    // onSuccess, so the listener sees the finish first.
                                    listener.onFinish();

                                    // Prefers the userName from the SSO bundle; otherwise it takes
                                    // weibo.nickname from the server response.
                                    String nickname;
                                    if (values.get("userName") != null) {
                                        nickname = values.get("userName") + "";
                                    } else {
                                        nickname = response.optJSONObject("weibo").optString("nickname");
                                    }
                                    WeiboAccessTokenKeeper.writeAccessToken(activity, mAccessToken, nickname);
                                    // Adds the response's following array to app-wide state before
                                    // the caller is told of success.
                                    MyApp.getInstance().addFollowing(response.optJSONArray("following"));
                                    listener.onSuccess(response);
                                }

                                @Override
                                public void onFailure(int statusCode, String content) {
                                    listener.onFinish();
                                }
                            });
                } else {
                    listener.onFinish();
                }
            }

            @Override
            public void onWeiboException(WeiboException e) {
                listener.onFinish();
            }

            @Override
            public void onCancel() {
                listener.onFinish();
            }
        });
    }
}
