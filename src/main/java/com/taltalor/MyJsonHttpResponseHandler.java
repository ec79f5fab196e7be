/*
 * Turns loopj JsonHttpResponseHandler callbacks into two abstract hooks, onSuccess(JSONObject) and
 * onFailure(int, String), which subclasses implement. JSON error bodies supply errorCode and error
 * to the failure hook. Non-JSON failures and caught exceptions report code 0 with the fallback
 * message. Error codes 20007 and 20008 also call Logout.logout() and restart at WelcomeActivity.
 */
package com.taltalor;

import android.content.Intent;
import android.util.Log;

import com.taltalor.util.Logout;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

public abstract class MyJsonHttpResponseHandler extends JsonHttpResponseHandler {
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject responseJSONObject) {
        Log.e(null, "onSuccess:" + getRequestURI());
        // An exception thrown by the subclass's success hook is caught here and reported through
        // the failure hook with code 0 instead of reaching the library.
        try {
            onSuccess(responseJSONObject);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(null, "onFailure1:" + getRequestURI());
            onFailure(0, "出错了，请重试");
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        Log.e(null, "onFailure2:" + getRequestURI());
        Log.e(null, "onFailure2:" + errorResponse);
        boolean handled = false;
        try {
            // optInt and optString give 0 and the fallback message when a key is missing. A null
            // errorResponse throws here and reaches the catch with handled still false.
            int errorCode = errorResponse.optInt("errorCode", 0);
            String error = errorResponse.optString("error", "出错了，请重试");
            onFailure(errorCode, error);
            handled = true;
            if (errorCode == 20007 || errorCode == 20008) {
                Logout.logout();
                Intent intent = new Intent(MyApp.getInstance(), WelcomeActivity.class);
                // NEW_TASK is needed to start an activity from the application context, and
                // CLEAR_TASK removes the task's existing activities before WelcomeActivity opens.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                MyApp.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(null, "onFailure3:" + getRequestURI());
            Log.e(null, "onFailure3:" + errorResponse);
            // The hook runs once per error, even when the logout redirect throws after it.
            if (!handled) {
                onFailure(0, "出错了，请重试");
            }
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Log.e(null, "onFailure4:" + getRequestURI());
        Log.e(null, "onFailure4:" + responseString);
        // Neither statusCode nor responseString reaches the hook, so it always gets code 0 here.
        onFailure(0, "出错了，请重试");
    }

    public abstract void onSuccess(JSONObject responseJSONObject);

    public abstract void onFailure(int errorCode, String error);
}
