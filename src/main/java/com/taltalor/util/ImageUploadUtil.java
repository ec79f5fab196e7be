/*
 * Uploads a new avatar in three chained steps: fetch an upload token from the server, put the
 * bitmap as a JPEG into Qiniu storage, then send the server the new avatar id. Each step starts
 * only from the previous step's success callback, and a failure at any step ends the chain with
 * onFailure on the caller's listener.
 */
package com.taltalor.util;

import android.graphics.Bitmap;

import com.taltalor.MyApp;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ImageUploadUtil {

    public static void uploadAvatar(final Bitmap bitmap, final Http.Listener handler) {
        Http.get(MyApp.getHost() + "/v1/qiniu/token", new Http.Listener() {
            @Override
            public void onSuccess(JSONObject response) {
                // The avatar id is the current millisecond time as a decimal string. The same
                // value is used in the storage key and is later posted to the server.
                doUpload(bitmap, response.optString("qiniuUploadToken"), "" + System.currentTimeMillis(), handler);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                handler.onFailure(errorCode, errorMessage);
            }
        });
    }

    private static void doUpload(Bitmap bitmap, String uptoken, final String avatarId, final Http.Listener handler) {

        UploadManager uploadManager = new UploadManager();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 keeps the JPEG at maximum quality, and the whole encoded image is held in
        // memory before the upload.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] data = baos.toByteArray();

        // The storage key joins the user id, the avatar id and the suffix lg; for example, user 42
        // with id 123 gives 42123lg.
        String key = MyApp.getInstance().getUserData().userId + avatarId + "lg";
        uploadManager.put(data, key, uptoken,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject res) {
                        // Only a successful storage response leads on to registering the id; any
                        // other result reports code 10001.
                        if (info.isOK()) {
                            sendAvatarId(avatarId, handler);
                        } else {
                            handler.onFailure(10001, "上传失败");
                        }
                    }
                }, new UploadOptions(null, null, false, null, null));
    }

    private static void sendAvatarId(String avatarId, final Http.Listener handler) {
        Map<String, Object> data = new HashMap<>();
        data.put("avatarId", avatarId);
        Http.post(MyApp.getHost() + "/v1/user/info/avatarid", data, new Http.Listener() {
            @Override
            public void onSuccess(JSONObject response) {
                handler.onSuccess(response);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                handler.onFailure(errorCode, errorMessage);
            }
        });
    }
}
