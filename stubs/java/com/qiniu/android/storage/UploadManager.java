/*
 * Stand-in for the Qiniu Android SDK's UploadManager, which always sends to Qiniu's own hosts.
 * This one uploads to the host named in the token: an upload token is "<access key>:<signature>:
 * <url-safe base64 of a JSON policy>", and the policy's "upHost" is the server to send to. put()
 * POSTs multipart/form-data to upHost + "/upload" with the fields "token", "key" (left out when
 * null) and "file" (the bytes) on a background thread, then, on the main looper, reports progress
 * 1.0 (after a success, when a progress handler was given) and calls the completion handler with
 * the key, the ResponseInfo and the JSON answer. A token that cannot be read gives a failed
 * ResponseInfo without any network use.
 */
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadManager {

    public void put(final byte[] data, final String key, final String token,
                    final UpCompletionHandler completionHandler, final UploadOptions options) {
        final String upHost = upHost(token);
        if (upHost == null) {
            complete(key, new ResponseInfo(-1, "invalid token"), null, completionHandler, null);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResponseInfo info;
                JSONObject response = null;
                try {
                    String boundary = "----upload" + System.nanoTime();
                    HttpURLConnection connection = (HttpURLConnection) new URL(upHost + "/upload").openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    OutputStream out = connection.getOutputStream();
                    writeField(out, boundary, "token", token);
                    if (key != null) {
                        writeField(out, boundary, "key", key);
                    }
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"file\"\r\n"
                            + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                    out.write(data);
                    out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
                    out.close();
                    int status = connection.getResponseCode();
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; in != null && (n = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                    connection.disconnect();
                    String error = status == 200 ? null : "HTTP " + status;
                    try {
                        response = new JSONObject(body.toString("UTF-8"));
                    } catch (JSONException e) {
                        error = "response is not JSON";
                    }
                    info = new ResponseInfo(status, error);
                } catch (Exception e) {
                    info = new ResponseInfo(-1, e.toString());
                }
                complete(key, info, response, completionHandler,
                        options == null ? null : options.progressHandler);
            }
        }).start();
    }

    /**
     * Returns the policy's upHost, or null when the token is not three ':'-separated parts with
     * a readable JSON policy naming one.
     */
    private static String upHost(String token) {
        try {
            String[] parts = token.split(":");
            if (parts.length != 3) {
                return null;
            }
            JSONObject policy = new JSONObject(new String(Base64.decode(parts[2], Base64.URL_SAFE), "UTF-8"));
            String upHost = policy.optString("upHost");
            return upHost.isEmpty() ? null : upHost;
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeField(OutputStream out, String boundary, String name, String value) throws Exception {
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + value + "\r\n").getBytes("UTF-8"));
    }

    private static void complete(final String key, final ResponseInfo info, final JSONObject response,
                                 final UpCompletionHandler completionHandler, final UpProgressHandler progressHandler) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (progressHandler != null && info.isOK()) {
                    progressHandler.progress(key, 1.0);
                }
                completionHandler.complete(key, info, response);
            }
        });
    }
}
