package com.taltalor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.taltalor.model.UserData;
import com.taltalor.util.MyPrettyTime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The application: hosts, the shared Gson, and the signed-in state (token, user, following list).
 * Token, user and last login name are kept in the preference file so they survive a restart.
 */
public class MyApp extends Application {

    private static MyApp sInstance;

    /**
     * Hosts set at run time (online config, /v1/init, tests); empty means the resource value.
     */
    private static String sHost;
    private static String sImageHost;
    private static boolean sDev;

    /**
     * Server dates are UTC strings read and written the way MyPrettyTime does; only @Expose fields
     * are mapped, so derived fields such as avatar or pinyin stay out of the JSON.
     */
    private static final Gson sGson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
                @Override
                public void write(JsonWriter out, Date value) throws IOException {
                    out.value(MyPrettyTime.formatDate(value));
                }

                @Override
                public Date read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    return MyPrettyTime.parseDate(in.nextString());
                }
            })
            .create();

    private UserData mUser;
    private ArrayList<UserData> mFollowing = new ArrayList<>();

    /**
     * False once the user has loved someone in the current love day (resets at 22:00).
     */
    public boolean hasLovePoint = true;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static MyApp getInstance() {
        return sInstance;
    }

    public static String getHost() {
        if (!TextUtils.isEmpty(sHost)) {
            return sHost;
        }
        return sInstance.getString(sDev ? R.string.host_dev : R.string.host);
    }

    public void setHost(String host) {
        if (!TextUtils.isEmpty(host)) {
            sHost = host;
        }
    }

    public void setDev(boolean dev) {
        sDev = dev;
    }

    /**
     * Ends with "/", since image keys are appended to it directly.
     */
    public static String getImageHost() {
        if (!TextUtils.isEmpty(sImageHost)) {
            return sImageHost;
        }
        return sInstance.getString(R.string.image_host);
    }

    public static void setImageHost(String imageHost) {
        if (!TextUtils.isEmpty(imageHost)) {
            sImageHost = imageHost;
        }
    }

    public static Gson getGson() {
        return sGson;
    }

    public static boolean isZh() {
        return "zh".equals(Locale.getDefault().getLanguage());
    }

    private SharedPreferences getPreferences() {
        return getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    public String getToken() {
        return getPreferences().getString("token", "");
    }

    /**
     * A null token is stored as "", which makes the user a guest.
     */
    public void setToken(String token) {
        getPreferences().edit().putString("token", token == null ? "" : token).apply();
    }

    public boolean isGuest() {
        return TextUtils.isEmpty(getToken());
    }

    /**
     * Always the same instance until setUser, so in-place changes are seen everywhere; never null.
     * Not named getUser(): Context.getUser() already exists and returns a UserHandle.
     */
    public UserData getUserData() {
        if (mUser == null) {
            String json = getPreferences().getString("user", null);
            mUser = json == null ? new UserData() : getGson().fromJson(json, UserData.class);
            mUser.init();
        }
        return mUser;
    }

    public void setUser(UserData user) {
        mUser = user;
        getPreferences().edit().putString("user", getGson().toJson(user)).apply();
    }

    public ArrayList<UserData> getFollowing() {
        return mFollowing;
    }

    public void setFollowing(JSONArray following) {
        mFollowing.clear();
        addFollowing(following);
    }

    /**
     * Adds the users of the array that are not in the list yet (by userId); null adds nothing.
     */
    public void addFollowing(JSONArray following) {
        if (following == null) {
            return;
        }
        for (int i = 0; i < following.length(); i++) {
            JSONObject object = following.optJSONObject(i);
            if (object == null) {
                continue;
            }
            UserData user = getGson().fromJson(object.toString(), UserData.class);
            user.init();
            boolean known = false;
            for (UserData old : mFollowing) {
                if (TextUtils.equals(old.userId, user.userId)) {
                    known = true;
                    break;
                }
            }
            if (!known) {
                mFollowing.add(user);
            }
        }
    }

    public void sortFollowing() {
        Collections.sort(mFollowing, new UserComparator());
    }

    public String getLastLoginUsername() {
        return getPreferences().getString("last_login_username", null);
    }

    public void setLastLoginUsername(String username) {
        getPreferences().edit().putString("last_login_username", username).apply();
    }

    /**
     * No unsaved nickname or description is kept, so the dialogs fall back to the user's own.
     */
    public String getNicknameCache() {
        return null;
    }

    public String getDescriptionCache() {
        return null;
    }

    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }
}
