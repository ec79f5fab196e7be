/*
 * Logs in through the Renren SDK and sends the resulting access token to the server. The server's
 * reply adds to the app's list of followed users. The caller's listener gets onFinish on success,
 * on server failure and on a cancelled login, and onSuccess only after a successful upload.
 */
package com.taltalor.util;

import android.app.Activity;

import com.taltalor.MyApp;
import com.renn.rennsdk.RennClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Renren {
  public interface OnRenrenListener {
    void onSuccess(JSONObject response);
    void onFinish();
  }

  public static void login(final Activity activity, final OnRenrenListener listener) {
    final RennClient rennClient = RennClient.getInstance(activity);
    // The listener is set before login() so the login result reaches these callbacks.
    rennClient.setLoginListener(new RennClient.LoginListener() {
      @Override
      public void onLoginSuccess() {
        Map<String, Object> params = new HashMap<>();
        params.put("renrenToken", rennClient.getAccessToken().accessToken);
        Http.post(MyApp.getHost() + "/v1/upload/info/renren", params, new Http.Listener() {
          @Override
          public void onSuccess(JSONObject response) {
            // onFinish runs before the following list is merged and before onSuccess.
            listener.onFinish();
            MyApp.getInstance().addFollowing(response.optJSONArray("following"));
            listener.onSuccess(response);
          }

          @Override
          public void onFailure(int statusCode, String error) {
            listener.onFinish();
          }
        });
      }

      @Override
      public void onLoginCanceled() {
        listener.onFinish();
      }
    });
    rennClient.login(activity);
  }
}
