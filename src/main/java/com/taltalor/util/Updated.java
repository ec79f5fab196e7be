/*
 * Shows a release-notes dialog once per upgrade. The installed versionCode is compared with the
 * last one saved in private preferences. When it is higher, the dialog appears and the new code is
 * stored, so later launches on the same version skip it.
 */
package com.taltalor.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import com.taltalor.R;

public class Updated {

    public static void show(Activity activity) {
        SharedPreferences sharedPref = activity.getSharedPreferences(
                activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // The default of 0 means a first install counts as newer for any positive versionCode.
        int lastVersion = sharedPref.getInt(activity.getString(R.string.preference_last_version_code), 0);
        int newVersionCode = 0;
        String newVersionName = "";
        try {
            newVersionCode = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0).versionCode;
            newVersionName = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (newVersionCode > lastVersion) {
            new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setTitle("好奇喵 " + newVersionName)
                    .setMessage("[添加]对回答的评论功能\n" +
                            "[优化]主页改为问题广场\n" +
                            "[优化]问答中用户名统一用主题色\n" +
                            "[修复]网络连接超时过多的bug\n" +
                            "[修复]部分机型logo错误的bug")
                    .setPositiveButton("知道了(๑•̀ㅂ•́)و✧", null)
                    .show();

            // The code is saved only when the dialog is shown: stored 5 and installed 6 shows the
            // dialog once and writes 6; on the next launch 6 > 6 is false.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(activity.getString(R.string.preference_last_version_code), newVersionCode);
            editor.apply();
        }
    }
}
