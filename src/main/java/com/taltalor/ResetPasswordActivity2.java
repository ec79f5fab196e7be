/*
 * Runs the second step of a password reset. It takes the phone and code that ResetPasswordActivity
 * passed in its Intent and checks that the new password is well formed and typed twice the same.
 * It then posts phone, code and password to the reset endpoint. On success it stores the returned
 * token and goes back to LoginActivity. For status 20004 it closes itself and returns to the
 * previous screen.
 */
package com.taltalor;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.taltalor.util.Http;
import com.taltalor.util.MyToast;
import com.material.widget.FloatingEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity2 extends BaseSwipeBackActivity {

    /**
     * Both come from Intent extras in onCreate and are sent unchanged; getStringExtra gives null
     * when an extra is absent.
     */
    private String mPhone;
    private String mCode;
    private FloatingEditText mPasswordView;
    private FloatingEditText mPassword2View;
    private FloatingActionButton mProgressButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_password2);

        mProgressButton = (FloatingActionButton) findViewById(R.id.reset);
        mProgressButton.setBackgroundTintList(getResources().getColorStateList(R.color.concrete));
        Intent intent = getIntent();
        mPhone = intent.getStringExtra("phone");
        mCode = intent.getStringExtra("code");
        mPasswordView = (FloatingEditText) findViewById(R.id.password);
        mPassword2View = (FloatingEditText) findViewById(R.id.password2);
        mPassword2View.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // keyEvent is null for plain IME actions, hence the null test before reading the
                // Enter key; Done or Enter on the confirmation field submits.
                if (id == EditorInfo.IME_ACTION_DONE || keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    resetPassword(null);
                    return true;
                }
                return false;
            }
        });
    }

    public void resetPassword(View view) {
        String error;
        String password = mPasswordView.getText().toString();
        // Checks run in order, so length messages win over the character check, e.g. "ab c"
        // reports too short while "abc def" (seven characters with a space) reports illegal
        // characters, since a space is not in the allowed class.
        if (TextUtils.isEmpty(password)) {
            error = "请输入密码(*¯︶¯*)";
        } else if (password.length() < 6) {
            error = "密码至少6位";
        } else if (password.length() > 20) {
            error = "密码最多20位";
        } else if (!password.matches("^[\\w`~!@#$%^&*()\\-_=+{}|\\[\\];:\"'<>?,./]{6,20}$")) {
            error = "密码含有非法字符";
        } else {
            error = null;
        }
        // isEmpty doubles as the null test, since error is null exactly when validation passed.
        if (!TextUtils.isEmpty(error)) {
            mPasswordView.requestFocus();
            mPasswordView.setValidateResult(false, error);
        } else {
            String password2 = mPassword2View.getText().toString();
            if (TextUtils.isEmpty(password2)) {
                error = "请再输入一次密码(*¯︶¯*)";
            } else if (!password2.equals(password)) {
                error = "两次输入的密码不一样";
            } else {
                error = null;
            }
            if (!TextUtils.isEmpty(error)) {
                mPassword2View.requestFocus();
                mPassword2View.setValidateResult(false, error);
            } else {
                // Hidden and disabled while the request is pending; only onFailure restores it,
                // since success leaves this screen.
                mProgressButton.setEnabled(false);
                mProgressButton.setVisibility(View.GONE);
                Map<String, Object> params = new HashMap<>();
                params.put("phone", mPhone);
                params.put("code", mCode);
                params.put("password", password);
                Http.post(MyApp.getHost() + "/v1/reset_password", params, new Http.Listener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        String token = null;
                        if (response != null) {
                            try {
                                // A missing "token" leaves token null, which is stored as the
                                // token.
                                token = response.getString("token");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        MyApp.getInstance().setToken(token);
                        MyToast.show(ResetPasswordActivity2.this, "密码修改成功，请用新密码登陆", true, Gravity.CENTER);
                        Intent intent = new Intent(ResetPasswordActivity2.this, LoginActivity.class);
                        // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing
                        // LoginActivity in the task, which includes both reset screens.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        mProgressButton.setEnabled(true);
                        mProgressButton.setVisibility(View.VISIBLE);
                        // 20004 finishes this screen, leaving the previous screen where a new code
                        // can be requested; for every status the server message is still shown as
                        // a toast.
                        switch (statusCode) {
                            case 20004:
                                finish();
                                break;
                        }
                        MyToast.show(ResetPasswordActivity2.this, errorMessage, true, Gravity.CENTER);
                    }
                });
            }
        }
    }
}
