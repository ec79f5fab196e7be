/*
 * Stand-in for the Qiniu Android SDK's UpCompletionHandler (the real SDK uploads only to Qiniu's
 * own hosts, so the app's Qiniu classes are stand-ins): called on the main looper when an upload
 * ends, with the key given to put, its ResponseInfo and the JSON response.
 */
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {

    void complete(String key, ResponseInfo info, JSONObject response);
}
