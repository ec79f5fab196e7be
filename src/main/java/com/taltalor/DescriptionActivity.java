/*
 * Edits the current user's description. onCreate takes the user object from MyApp and prefills the
 * field. submit() allows any length up to 140, empty included, shows a spinner and posts the text
 * to /v1/user/info/description. Only after the server accepts it is the new text written into
 * userData and the activity finished with RESULT_OK. On failure the spinner is removed and the
 * error is toasted.
 */
package com.taltalor;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.taltalor.model.UserData;
import com.taltalor.util.Http;
import com.taltalor.util.MyToast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DescriptionActivity extends BaseSwipeBackActivity {

    ProgressDialog mProgressDialog;
    EditText description;
    UserData userData;

    public static void start(Fragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), DescriptionActivity.class);
        fragment.startActivityForResult(intent, RequestCode.EDIT_DESCRIPTION.ordinal());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the layout is set; a null user would fail at setText below.
        userData = MyApp.getInstance().getUserData();
        setContentView(R.layout.description_activity);
        description = (EditText) findViewById(R.id.description);
        description.setText(userData.description);
    }

    @Override
    protected void onDestroy() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_user_self_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.submit:
                submit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void submit() {
        // A showing dialog means a request is already pending, so repeated taps are ignored.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            return;
        }
        String descriptionString = description.getText().toString();
        String descriptionErr = null;
        // There is no lower bound, so an empty description is sent as-is.
        if (descriptionString.length() > 140) {
            descriptionErr = "最多140字";
        }
        if (!TextUtils.isEmpty(descriptionErr)) {
            MyToast.show(descriptionErr);
        } else {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage("٩(๑´0`๑)۶");
            mProgressDialog.show();
            post();
        }
    }

    private void post() {
        Map<String, Object> params = new HashMap<>();
        params.put("description", description.getText().toString());
        Http.post(MyApp.getHost() + "/v1/user/info/description", params, new Http.Listener() {
            @Override
            public void onSuccess(JSONObject response) {
                // Updates the local user object only after the server confirms, so a failed post
                // leaves it untouched.
                userData.description = description.getText().toString();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(int errorCode, String error) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                MyToast.show(getString(R.string.modify) + getString(R.string._failed)
                        + " TヘT：\n" + error, Gravity.CENTER);
            }
        });
    }
}
