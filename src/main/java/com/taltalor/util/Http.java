/*
 * Sends JSON requests through one shared Volley queue and turns their outcomes into calls on a
 * two-method Listener. Each sending method attaches the saved login token to the payload, sets the
 * same retry policy and enqueues the request; get and getSync move the payload into the query
 * string through getUrl. Responses pass through getSuccessListener, which calls onSuccess, and
 * failures pass through getFailureListener, which reads errorCode and errorMessage from the error
 * body and, for two codes, logs the user out and restarts at the welcome screen. getSync blocks
 * its caller for up to ten seconds while it waits on a future.
 */
package com.taltalor.util;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.taltalor.MyApp;
import com.taltalor.OkHttpStack;
import com.taltalor.R;
import com.taltalor.WelcomeActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Http {

    /**
     * The first attempt waits up to ten seconds. With one retry and a backoff multiplier of 2,
     * Volley's DefaultRetryPolicy lets the retry wait 10000 + 10000 * 2 = 30000 ms.
     */
    static final int DEFAULT_TIMEOUT_MS = 10000;
    static final int DEFAULT_MAX_RETRIES = 1;
    static final float DEFAULT_BACKOFF_MULT = 2F;

    /**
     * Built once when the class loads, from the application instance and an OkHttpStack transport;
     * every request in this class goes through it.
     */
    static RequestQueue queue = Volley.newRequestQueue(MyApp.getInstance(), new OkHttpStack());

    /**
     * With no listener, only logging runs, plus the forced logout in getFailureListener when one
     * of its two codes comes back.
     */
    public static void post(final String url, Map<String, Object> data) {
        post(url, data, null);
    }

    public static void post(final String url, Http.Listener listener) {
        post(url, new HashMap<String, Object>(), listener);
    }

    /**
     * The caller's map is changed in place: a token entry is added whenever one is stored, so a
     * map that is reused across calls keeps that entry.
     */
    public static void post(final String url, Map<String, Object> data, final Http.Listener listener) {
        // With no stored token, the body is sent without a token key at all.
        if (!TextUtils.isEmpty(MyApp.getInstance().getToken())) {
            data.put("token", MyApp.getInstance().getToken());
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(data),
                getSuccessListener(url, listener), getFailureListener(url, listener));
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS,
                DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
        Log.e(null, "post:" + url);
        queue.add(request);
    }

    /**
     * Unlike post, the token is written even when it is empty, and the passed object itself is
     * modified.
     */
    public static void postJSONObject(final String url, JSONObject jsonObject, final Http.Listener listener) {
        try {
            jsonObject.put("token", MyApp.getInstance().getToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                getSuccessListener(url, listener), getFailureListener(url, listener));
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS,
                DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
        Log.e(null, "postJSONObject:" + url);
        queue.add(request);
    }

    public static void postIgnoreResponse(final String url) {
        Map<String, String> data = new HashMap<>();
        data.put("token", MyApp.getInstance().getToken());
        // Both listeners are null, so nothing here handles the response or an error, and the
        // forced logout path never runs.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(data), null, null);
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS,
                DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
        Log.e(null, "postIgnoreResponse:" + url);
        queue.add(request);
    }

    public static void get(String url, final Http.Listener listener) {
        get(url, new HashMap<String, Object>(), listener);
    }

    /**
     * A GET has no body, so the data, token included, goes into the query string; getUrl empties
     * the map as it reads it.
     */
    public static void get(String url, Map<String, Object> data, final Http.Listener listener) {
        if (!TextUtils.isEmpty(MyApp.getInstance().getToken())) {
            data.put("token", MyApp.getInstance().getToken());
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, getUrl(url, data),
                getSuccessListener(url, listener), getFailureListener(url, listener));
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS,
                DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
        Log.e(null, "get:" + url);
        queue.add(request);
    }

    /**
     * Must not run on the main thread. Volley delivers results to the main looper by default, so
     * blocking there would stall for the full ten seconds.
     */
    public static void getSync(String url, Map<String, Object> data, final Http.Listener listener) {
        // Unlike get, the token is added even when it is empty.
        data.put("token", MyApp.getInstance().getToken());
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, getUrl(url, data), future, future);
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS,
                DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
        Log.e(null, "getSync:" + url);
        queue.add(request);
        try {
            JSONObject response = future.get(10, TimeUnit.SECONDS);
            // On success it uses the same wrapper as the queued path, so the listener behaves as
            // it does with get.
            getSuccessListener(url, listener).onResponse(response);
        } catch (ExecutionException e) {
            // A failed request completes the future with its VolleyError wrapped in an
            // ExecutionException. Unwrapping it lets the usual failure handling run, including the
            // forced logout.
            getFailureListener(url, listener).onErrorResponse((VolleyError) e.getCause());
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                Log.e(null, "onFailure:" + url);
                listener.onFailure(0, MyApp.getInstance().getString(R.string.error_please_try_again));
            }
        }

    }

    /**
     * An exception thrown by onSuccess is caught and reported to the same listener as onFailure
     * with code 0, so one response can produce both calls.
     */
    static Response.Listener<JSONObject> getSuccessListener(final String url, final Http.Listener listener) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e(null, "onResponse:" + url);
                try {
                    if (listener != null) {
                        Log.e(null, "onSuccess:" + url);
                        listener.onSuccess(response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(null, "onFailure:" + url);
                    listener.onFailure(0, MyApp.getInstance().getString(R.string.error_please_try_again));
                }
            }
        };
    }

    static Response.ErrorListener getFailureListener(final String url, final Http.Listener listener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(null, "onErrorResponse:" + url);
                // When no HTTP response arrived at all, as on a timeout or a missing connection,
                // the listener gets code 0 and the generic message.
                if (error.networkResponse == null) {
                    if (listener != null) {
                        Log.e(null, "onFailure:" + url);
                        listener.onFailure(0, MyApp.getInstance().getString(R.string.error_please_try_again));
                    }
                    return;
                }
                JSONObject response;
                try {
                    // The error body is decoded with the platform default charset and must be a
                    // JSON object; anything else falls back to code 0.
                    response = new JSONObject(new String(error.networkResponse.data));
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        Log.e(null, "onFailure:" + url);
                        listener.onFailure(0, MyApp.getInstance().getString(R.string.error_please_try_again));
                    }
                    return;
                }
                Log.e(null, "onFailure:" + response);
                try {
                    // A missing errorCode becomes 0, and the message comes from errorMessage, then
                    // error, then the generic string. For example, {"errorCode":20007} gives the
                    // listener 20007 and the generic text, after which logout runs.
                    int errorCode = response.optInt("errorCode", 0);
                    String errorMessage = response.optString("errorMessage",
                            response.optString("error", MyApp.getInstance().getString(R.string.error_please_try_again)));
                    if (listener != null) {
                        Log.e(null, "onFailure:" + url);
                        listener.onFailure(errorCode, errorMessage);
                    }
                    // The listener is told first. Then the local session is cleared and the
                    // welcome activity starts with the task cleared, which drops every existing
                    // screen. This happens even when there is no listener.
                    if (errorCode == 20007 || errorCode == 20008) {
                        Logout.logout();
                        Intent intent = new Intent(MyApp.getInstance(), WelcomeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        MyApp.getInstance().startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null) {
                        Log.e(null, "onFailure:" + url);
                        listener.onFailure(0, MyApp.getInstance().getString(R.string.error_please_try_again));
                    }
                }
            }
        };
    }

    /**
     * Keys are appended as they are and values URL encoded, in the map's iteration order. For
     * example {a=1, b=x y} gives url?a=1&b=x%20y. Each entry is removed from the map as it is
     * read.
     */
    static String getUrl(String url, Map<String, Object> data) {
        StringBuilder builder = new StringBuilder(url);

        Iterator<Map.Entry<String, Object>> iterator = data.entrySet().iterator();
        int i = 1;
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            if (i == 1) {
                builder.append("?" + entry.getKey() + "=" + Uri.encode(String.valueOf(entry.getValue())));
            } else {
                builder.append("&" + entry.getKey() + "=" + Uri.encode(String.valueOf(entry.getValue())));
            }
            iterator.remove();
            i++;
        }
        return builder.toString();
    }

    /**
     * For queued requests, these callbacks arrive through Volley's delivery, which is the main
     * thread by default; getSync calls them on its own thread.
     */
    public interface Listener {
        void onSuccess(JSONObject response);

        void onFailure(int errorCode, String errorMessage);
    }
}
