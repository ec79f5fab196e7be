/*
 * Follows or unfollows one user on the server and mirrors the result in MyApp's shared following
 * list. Both branches post {"userIds": [userId]} as JSON. On success they accept the reply only
 * when its first userIds entry equals the requested id. The listener then learns the outcome, and
 * on an HTTP failure a long toast shows the error on the given activity.
 */
package com.taltalor.util;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.taltalor.MyApp;
import com.taltalor.model.UserData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Follow {

    public interface OnFollowListener {
        void onSuccess();

        void onFailure();
    }

    /**
     * The method keeps no state of its own. Its effects go only to MyApp's list, the listener and
     * toasts.
     */
    public void follow(final Activity activity, final boolean follow, final UserData mUser, final OnFollowListener listener) {
        if (follow) {
            JSONArray userIds = new JSONArray();
            userIds.put(mUser.userId);

            Map<String, Object> map = new HashMap<>();
            map.put("userIds", userIds);
            JSONObject params = new JSONObject(map);

            Http.postJSONObject(MyApp.getHost() + "/v1/follow/create", params, new Http.Listener() {
                @Override
                public void onSuccess(JSONObject response) {
                    JSONArray userIds = response.optJSONArray("userIds");
                    String userId = userIds.optString(0);
                    // A mismatched echo is treated as a failure by calling this callback's own
                    // onFailure. The caller is told, a toast appears, and the list is left
                    // untouched.
                    if (!TextUtils.equals(userId, mUser.userId)) {
                        onFailure(0, null);
                        return;
                    }

                    // The list is re-sorted right after each add.
                    MyApp.getInstance().getFollowing().add(mUser);
                    MyApp.getInstance().sortFollowing();
                    listener.onSuccess();
                }

                @Override
                public void onFailure(int errorCode, String error) {
                    listener.onFailure();
                    Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            JSONArray userIds = new JSONArray();
            userIds.put(mUser.userId);

            Map<String, Object> map = new HashMap<>();
            map.put("userIds", userIds);
            JSONObject params = new JSONObject(map);

            Http.postJSONObject(MyApp.getHost() + "/v1/follow/delete", params, new Http.Listener() {
                @Override
                public void onSuccess(JSONObject response) {
                    JSONArray userIds = response.optJSONArray("userIds");
                    String userId = userIds.optString(0);
                    // In the unfollow branch a mismatched echo just returns. Neither listener
                    // callback runs and the list stays unchanged.
                    if (!TextUtils.equals(userId, mUser.userId)) {
                        return;
                    }

                    Iterator<UserData> it = MyApp.getInstance().getFollowing().iterator();
                    while (it.hasNext()) {
                        UserData user = it.next();
                        // Removes only the first entry with the same userId, then stops.
                        if (TextUtils.equals("" + mUser.userId, user.userId)) {
                            it.remove();
                            break;
                        }
                    }
                    listener.onSuccess();
                }

                @Override
                public void onFailure(int errorCode, String error) {
                    listener.onFailure();
                    Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
