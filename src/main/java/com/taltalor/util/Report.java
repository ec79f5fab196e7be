/*
 * Lets a signed-in user report a question title or an answer. Guests are sent to the login popup
 * instead. Otherwise, showAsker or show packs the item into an arguments bundle and opens
 * ReportDialogFragment. Its confirm button posts the id, the isTitle flag and the typed reason to
 * the report endpoint, then shows a toast for the result.
 */
package com.taltalor.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.taltalor.MyApp;
import com.taltalor.PopupLoginActivity;
import com.taltalor.R;
import com.taltalor.model.AskData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Report {
  public static class ReportDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // The layout is inflated without a parent because AlertDialog hosts it, hence the lint
      // suppression.
      View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_report, null);

      return new AlertDialog.Builder(getActivity())
        .setTitle("举报 @" + getArguments().getString("userNickname") + " : " + getArguments().getString("text"))
        .setView(view)
        .setPositiveButton("确定", this)
        .setNegativeButton("取消", null)
        .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      // BUTTON_POSITIVE is the confirm button.
      if (which == DialogInterface.BUTTON_POSITIVE) {
        // The activity is captured before the request, so the callbacks still have it to show a
        // toast on if the fragment has detached.
        final Activity activity = getActivity();

        Map<String, Object> params = new HashMap<>();
        params.put("askId", getArguments().getString("_id"));
        // getBoolean defaults to false, so bundles from show() report the answer.
        params.put("isTitle", getArguments().getBoolean("isTitle"));
        // The reason is read from the dialog's inflated view; empty text is sent as is.
        params.put("reason", ((EditText) getDialog().findViewById(R.id.reason)).getText().toString());
        Http.post(MyApp.getHost() + "/v1/ask/report", params, new Http.Listener() {
          @Override
          public void onSuccess(JSONObject response) {
            MyToast.show(activity, "举报成功", Gravity.CENTER);
          }

          @Override
          public void onFailure(int statusCode, String error) {
            MyToast.show(activity, "举报失败 TヘT", true, Gravity.CENTER);
          }
        });
      }
    }
  }

  public static void showAsker(Activity activity, AskData item) {
    if (MyApp.getInstance().isGuest()) {
      PopupLoginActivity.start(activity);
    } else {
      Bundle bundle = new Bundle();

      bundle.putBoolean("isTitle", true);
      bundle.putString("_id", item._id);
      bundle.putString("text", item.title);
      // A missing nickname becomes "匿名用户" here only; show() passes answererNickname unchanged into
      // the title.
      bundle.putString("userNickname", TextUtils.isEmpty(item.askerNickname) ? "匿名用户" : item.askerNickname);

      ReportDialogFragment dialog = new ReportDialogFragment();
      dialog.setArguments(bundle);
      dialog.show(activity.getFragmentManager(), "ReportDialogFragment");
    }
  }

  public static void show(Activity activity, AskData item) {
    if (MyApp.getInstance().isGuest()) {
      PopupLoginActivity.start(activity);
    } else {
      Bundle bundle = new Bundle();

      // The same _id key is sent as askId for both title and answer reports.
      bundle.putString("_id", item._id);
      bundle.putString("text", item.answer);
      bundle.putString("userNickname", item.answererNickname);

      ReportDialogFragment dialog = new ReportDialogFragment();
      dialog.setArguments(bundle);
      dialog.show(activity.getFragmentManager(), "ReportDialogFragment");
    }
  }
}
