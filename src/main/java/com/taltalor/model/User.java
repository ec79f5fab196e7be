/*
 * Holds a user as a string-keyed map filled from JSON by Gson, then adds derived entries: two
 * avatar URLs, integer stats counts and a pinyin spelling of the nickname. The map constructor and
 * both parse methods run initAvatar, initStats and initPinyin in that order after the raw fields
 * are in place. parse clears the map first, so a reused instance keeps no keys from earlier data.
 * The no-arg constructor leaves the map empty, with no derived keys.
 */
package com.taltalor.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taltalor.MyApp;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import org.json.JSONObject;

public class User extends HashMap<String, Object> {
    public User() {
    }

    public User(Map<String, Object> user) {
        super(user);
        initAvatar();
        initStats();
        initPinyin();
    }

    /**
     * Both URLs join image host, userId, avatarId and "lg" with a resize query. For example, host
     * H, userId u1 and avatarId a9 give "Hu1a9lg?imageView2/2/w/96/h/96" for the small one. A
     * missing or empty avatarId sets both keys to an empty string, so readers get a String, not
     * null.
     */
    public void initAvatar() {
        if (get("avatarId") != null && !TextUtils.isEmpty(get("avatarId") + "")) {
            put("avatar", MyApp.getImageHost() + get("userId") + get("avatarId") + "lg?imageView2/2/w/96/h/96");
            put("avatarLg", MyApp.getImageHost() + get("userId") + get("avatarId") + "lg?imageView2/2/w/512/h/512");
        } else {
            put("avatar", "");
            put("avatarLg", "");
        }
    }

    /**
     * Gson reads JSON numbers in an untyped map as Double, so each count present as a Double is
     * replaced by an Integer. For example, 12.0 becomes 12, and intValue drops any fraction.
     * Missing keys and values of other types are left unchanged.
     */
    public void initStats() {
        if (get("stats_ask") != null && get("stats_ask") instanceof Double) {
            put("stats_ask", ((Double) get("stats_ask")).intValue());
        }
        if (get("stats_answer") != null && get("stats_answer") instanceof Double) {
            put("stats_answer", ((Double) get("stats_answer")).intValue());
        }
        if (get("stats_beliked") != null && get("stats_beliked") instanceof Double) {
            put("stats_beliked", ((Double) get("stats_beliked")).intValue());
        }
        if (get("stats_follower") != null && get("stats_follower") instanceof Double) {
            put("stats_follower", ((Double) get("stats_follower")).intValue());
        }
        if (get("stats_following") != null && get("stats_following") instanceof Double) {
            put("stats_following", ((Double) get("stats_following")).intValue());
        }
    }

    public void initPinyin() {
        String pinyin = "";
        // A missing nickname is concatenated as the text "null", so the pinyin is computed from
        // that.
        char[] src = (get("nickname") + "").toCharArray();
        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
        defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        defaultFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
        for (char charStr : src) {
            String[] temp = null;
            try {
                temp = PinyinHelper.toHanyuPinyinStringArray(charStr, defaultFormat);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (temp == null) {
                pinyin += charStr;
            } else {
                // Only the first reading of a character with several is used. Characters with no
                // reading, such as Latin letters or digits, are kept as they are, so "A李" becomes
                // "Ali".
                pinyin += temp[0];
            }
        }
        this.put("pinyin", pinyin);
    }

    /**
     * A null argument leaves the map unchanged and still returns this. Otherwise the JSON is
     * parsed through its string form and copied in after clear(), and the derived keys are then
     * rebuilt on this instance.
     */
    public User parse(JSONObject userJsonObject) {
        if (userJsonObject != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<User>() {
            }.getType();
            clear();
            putAll((User) gson.fromJson(userJsonObject.toString(), type));
            initAvatar();
            initStats();
            initPinyin();
        }
        return this;
    }

    public User parse(JSONObject userJsonObject, String userIdKey) {
        if (userJsonObject != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<User>() {
            }.getType();
            clear();
            putAll((User) gson.fromJson(userJsonObject.toString(), type));
            // The value under userIdKey is copied into userId before initAvatar runs, so the
            // avatar URLs use it. If userIdKey is absent, userId is stored as null.
            put("userId", get(userIdKey));
            initAvatar();
            initStats();
            initPinyin();
        }
        return this;
    }
}
