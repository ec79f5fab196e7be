/*
 * Stand-in for the Renren SDK's request service (RennClient.getRennService()) and its
 * RennExecutor.CallBack, which no registry serves. There is no Renren server to ask: the
 * signed-in user request answers, on the main looper, {"name": "人人用户"} while the client is
 * signed in, and fails otherwise.
 */
package com.renn.rennsdk;

import android.os.Handler;
import android.os.Looper;

import com.renn.rennsdk.param.GetLoginUserParam;

import org.json.JSONException;
import org.json.JSONObject;

public class RennExecutor {

    public interface CallBack {
        void onSuccess(RennResponse response);

        void onFailed(String errorCode, String errorMessage);
    }

    private final RennClient mClient;

    RennExecutor(RennClient client) {
        mClient = client;
    }

    public void sendAsynRequest(GetLoginUserParam param, final CallBack callBack) throws JSONException {
        final boolean login = mClient.isLogin();
        final JSONObject user = new JSONObject().put("name", "人人用户");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (login) {
                    callBack.onSuccess(new RennResponse(user));
                } else {
                    callBack.onFailed("invalid_token", "not logged in");
                }
            }
        });
    }
}
