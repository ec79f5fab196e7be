/*
 * Shows each hint dialog only while its SharedPreferences flag is unset, then sets the flag. The
 * int constants index the parallel KEYS and TEXTS tables, which have eight entries each. Each
 * TEXTS row holds the title, the message and the button label.
 */
package com.taltalor.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import com.taltalor.R;

public class HintUtil {
    public static final int APP = 0;
    public static final int ANSWER = 1;
    public static final int ORIGINAL = 2;
    public static final int ASK_SQUARE = 3;
    public static final int ASK_HAS_ANSWERER = 4;
    public static final int ASKS_ASKED = 5;
    public static final int AVATAR = 6;
    public static final int USER = 7;

    public static final int[] KEYS = {
            R.string.preference_hint_app_shown, R.string.preference_hint_answer_shown,
            R.string.preference_hint_original_shown, R.string.preference_hint_ask_square_shown,
            R.string.preference_hint_ask_has_answerer_shown, R.string.preference_hint_asks_asked_shown,
            R.string.preference_hint_avatar, R.string.preference_hint_user
    };

    public static final String[][] TEXTS = {
            {"人人都有“萌”的一面", "“聪明”解决人类37%的问题；\n“萌”负责剩下的85%", "我最萌 (๑•̀ㅂ•́)و✧"},
            {"“回答”就是喵里的“照片”", "展现你最“美好”的一面吧。\n*每题有两次回答机会~", "好(๑•̀ㅂ•́)و✧"},
            {"", "", ""},
            {"完全公开的“问题”", "所以请尽量“大众化”", "好(๑•̀ㅂ•́)و✧"},
            {"喵里没有“回复”", "你将向Ta提出一个“全新”的问题", "继续提问"},
            {"Ta的所有“问题”", "不显示匿名问题和未被回答的点名问题", "好(๑•̀ㅂ•́)و✧"},
            {"喵是不看脸的社区", "为更好展示内在美，\n不建议使用真实头像", "我们不爆照 (๑•̀ㅂ•́)و✧"},
            {"喵里没有关注", "请通过问答、点赞、示爱来提升关注度，有关注度后会给你推送TA的动态，互动少了关注度会逐渐下降直至清零恢复为路人关系", "好 (๑•̀ㅂ•́)و✧"}
    };

    public static boolean show(Activity activity, int key) {
        return show(activity, key, null);
    }

    /**
     * Returns the flag as it was before this call. The first call for a key shows the dialog and
     * returns false; later calls show nothing and return true. For example, show(activity, USER)
     * reads KEYS[7], finds false, shows TEXTS[7], stores true and returns false.
     */
    public static boolean show(Activity activity, int key, DialogInterface.OnClickListener listener) {
        SharedPreferences sharedPref = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        boolean shown = sharedPref.getBoolean(activity.getString(KEYS[key]), false);
        if (!shown) {
            // The dialog is not cancelable, so it closes only through its single button, which
            // runs listener when one is given.
            new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setTitle(TEXTS[key][0])
                    .setMessage(TEXTS[key][1])
                    .setPositiveButton(TEXTS[key][2], listener)
                    .show();

            // The flag is saved as soon as the dialog appears, not when the button is tapped.
            // Leaving before tapping still counts as shown.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(activity.getString(KEYS[key]), true);
            editor.apply();
        }
        return shown;
    }
}
