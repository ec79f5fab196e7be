/*
 * Holds a list of User maps filled by Gson from a JSON array or a JSON string. After filling, each
 * element gets its avatar, stats and pinyin keys derived. Both parse methods clear the list first
 * and return this. A null argument leaves the list unchanged.
 */
package com.taltalor.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;

public class Users extends ArrayList<User> {

    private static final long serialVersionUID = 1L;

    public Users parse(JSONArray jsonArray) {
        if (jsonArray != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<Users>() {
            }.getType();
            clear();
            addAll((Users) gson.fromJson(jsonArray.toString(), type));
            for (User user : this) {
                user.initAvatar();
                user.initStats();
                user.initPinyin();
            }
        }
        return this;
    }

    public Users parse(String json) {
        if (json != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<Users>() {
            }.getType();
            clear();
            // Any exception, such as from malformed JSON, is printed and swallowed. A failed parse
            // leaves the list empty unless the failure came during the derivation loop.
            try {
                addAll((Users) gson.fromJson(json, type));
                for (User user : this) {
                    user.initAvatar();
                    user.initStats();
                    user.initPinyin();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this;
    }
}
