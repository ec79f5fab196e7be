/*
 * Asks the user to confirm deleting an answer, then sends the delete request and reports the
 * outcome in a toast.
 */
package com.taltalor.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;

import com.taltalor.MyApp;
import com.taltalor.model.AskData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Delete {
    /**
     * Nothing is sent until the positive button is pressed. Cancelling only closes the dialog.
     */
    public static void show(final Activity activity, final AskData data) {
        new AlertDialog.Builder(activity)
                .setTitle("删除该回答？")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submit(data);
                    }
                })
                .show();
    }

    /**
     * Posts the question's _id as askId. The passed AskData is not changed on success, so callers
     * see no local change from this call.
     */
    static void submit(final AskData data) {
        Map<String, Object> params = new HashMap<>();
        params.put("askId", data._id);

        Http.post(MyApp.getHost() + "/v1/ask/answer/delete", params, new Http.Listener() {
            @Override
            public void onSuccess(JSONObject response) {
                MyToast.show("删除成功", Gravity.CENTER);
            }

            @Override
            public void onFailure(int errorCode, String error) {
                MyToast.show("删除失败 T\u30d8T\n" + error, true, Gravity.CENTER);
            }
        });
    }
}
