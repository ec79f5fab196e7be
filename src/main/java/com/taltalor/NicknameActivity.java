/*
 * Edits the current user's nickname, as DescriptionActivity edits the description: 1 to 20
 * characters are posted to /v1/user/info/nickname, and only after the server accepts them is the
 * shared user object updated and the activity finished with RESULT_OK.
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

public class NicknameActivity extends BaseSwipeBackActivity {

    ProgressDialog mProgressDialog;
    EditText nickname;
    UserData userData;

    public static void start(Fragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), NicknameActivity.class);
        fragment.startActivityForResult(intent, RequestCode.EDIT_NICKNAME.ordinal());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userData = MyApp.getInstance().getUserData();
        setContentView(R.layout.activity_nickname);
        nickname = (EditText) findViewById(R.id.nickname);
        nickname.setText(userData.nickname);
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
        if (item.getItemId() == R.id.submit) {
            submit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void submit() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            return;
        }
        String nicknameString = nickname.getText().toString().trim();
        String nicknameErr = null;
        if (TextUtils.isEmpty(nicknameString)) {
            nicknameErr = "请输入昵称(*¯︶¯*)";
        } else if (nicknameString.length() > 20) {
            nicknameErr = "最多20字";
        }
        if (!TextUtils.isEmpty(nicknameErr)) {
            MyToast.show(nicknameErr);
            return;
        }
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("٩(๑´0`๑)۶");
        mProgressDialog.show();

        Map<String, Object> params = new HashMap<>();
        params.put("nickname", nicknameString);
        Http.post(MyApp.getHost() + "/v1/user/info/nickname", params, new Http.Listener() {
            @Override
            public void onSuccess(JSONObject response) {
                userData.nickname = response.optString("nickname");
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
