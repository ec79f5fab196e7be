/*
 * Login screen that validates credentials locally before posting them to /v1/login. onCreate
 * prefills the username with the last login name. Failing that, it uses the device line number cut
 * to its last 11 digits and kept only if it starts with "1". When a username is present, focus
 * moves to the password field. A successful login stores the username and token, restarts into
 * WelcomeActivity as a fresh task and uploads contacts. A long press on the button asks for
 * confirmation, then logs in with the dev flag set.
 */
package com.taltalor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.taltalor.util.Http;
import com.taltalor.util.MyContacts;
import com.taltalor.util.MyToast;
import com.material.widget.FloatingEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends BaseSwipeBackActivity {

    private FloatingActionButton mProgressButton;
    private FloatingEditText mUsernameView;
    private FloatingEditText mPasswordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        mProgressButton = (FloatingActionButton) findViewById(R.id.login);
        mProgressButton.setBackgroundTintList(getResources().getColorStateList(R.color.brand));
        mUsernameView = (FloatingEditText) findViewById(R.id.username);
        // getLine1Number can throw, for example without the phone permission; the exception is
        // logged and the number treated as missing.
        TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String number = null;
        try {
            number = tMgr.getLine1Number();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (number == null) number = "";
        // Math.max keeps the index non-negative; a 14-char string keeps its last 11 chars, and a
        // shorter one is kept whole.
        number = number.substring(Math.max(number.length() - 11, 0));
        // A trimmed number not beginning with "1" is dropped, leaving the field empty.
        if (!number.startsWith("1")) number = "";
        if (TextUtils.isEmpty(MyApp.getInstance().getLastLoginUsername())) {
            mUsernameView.setText(number);
        } else {
            mUsernameView.setText(MyApp.getInstance().getLastLoginUsername());
        }
        mPasswordView = (FloatingEditText) findViewById(R.id.password);
        if (!TextUtils.isEmpty(mUsernameView.getText())) {
            // Posting defers the focus request until the view is attached and laid out.
            mPasswordView.post(new Runnable() {
                @Override
                public void run() {
                    mPasswordView.requestFocus();
                }
            });
        }
        mPasswordView
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE
                                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                            // The cast picks the View overload, which logs in with the dev flag
                            // off.
                            login((View) null);
                            return true;
                        }
                        return false;
                    }
                });

        findViewById(R.id.login).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new AlertDialog.Builder(LoginActivity.this)
                        .setTitle("进入测试环境")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                login(true);
                            }
                        }).setNegativeButton("取消", null).show();
                return true;
            }
        });
    }

    public void resetPassword(View view) {
        Intent intent = new Intent(this, ResetPasswordActivity.class);
        startActivity(intent);
    }

    private void login(final boolean isDev) {
        // The dev flag is set before validation, so MyApp.getHost() below already reflects it,
        // even when validation then fails.
        MyApp.getInstance().setDev(isDev);
        final String username = mUsernameView.getText().toString();
        String usernameErr = null;
        // Checks run in order and only the first error is shown; the length checks come first so
        // "abc" gets a length message rather than an illegal-character one.
        if (TextUtils.isEmpty(username)) {
            usernameErr = "请输入用户名(*¯︶¯*)";
        } else if (username.length() < 4) {
            usernameErr = "用户名至少4位";
        } else if (username.length() > 20) {
            usernameErr = "用户名最多20位";
        } else if (!username.matches("^\\w{4,20}$")) {
            usernameErr = "用户名含有非法字符";
        }
        if (!TextUtils.isEmpty(usernameErr)) {
            mUsernameView.requestFocus();
            mUsernameView.setValidateResult(false, usernameErr);
            return;
        }
        String password = mPasswordView.getText().toString();
        String passwordErr = null;
        if (TextUtils.isEmpty(password)) {
            passwordErr = "请输入密码(*¯︶¯*)";
        } else if (password.length() < 6) {
            passwordErr = "密码至少6位";
        } else if (password.length() > 20) {
            passwordErr = "密码最多20位";
        } else if (!password
                .matches("^[\\w`~!@#$%^&*()\\-_=+{}|\\[\\];:\"'<>?,./]{6,20}$")) {
            passwordErr = "密码含有非法字符";
        }
        if (!TextUtils.isEmpty(passwordErr)) {
            mPasswordView.setValidateResult(false, passwordErr);
            mPasswordView.requestFocus();
            return;
        }
        // Hiding and disabling the button prevents a second request while one is pending; both
        // failure paths restore it.
        mProgressButton.setEnabled(false);
        mProgressButton.setVisibility(View.GONE);
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        Http.post(MyApp.getHost() + "/v1/login",
                params, new Http.Listener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        String token = response.optString("token");
                        MyApp.getInstance().setLastLoginUsername(username);
                        MyApp.getInstance().setToken(token);
                        Intent intent = new Intent(LoginActivity.this,
                                WelcomeActivity.class);
                        // NEW_TASK with CLEAR_TASK leaves WelcomeActivity as the only activity, so
                        // Back cannot return to this screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        // Runs after the new activity is started, with this activity as the
                        // context.
                        MyContacts.upload(LoginActivity.this);
                    }

                    @Override
                    public void onFailure(int errorCode, String error) {
                        mProgressButton.setEnabled(true);
                        mProgressButton.setVisibility(View.VISIBLE);
                        // Codes 20104 and 20105 are shown inline on the username and password
                        // fields respectively; any other code becomes a centred toast.
                        switch (errorCode) {
                            case 20104:
                                mUsernameView.requestFocus();
                                mUsernameView.setValidateResult(false, error);
                                break;
                            case 20105:
                                mPasswordView.requestFocus();
                                mPasswordView.setValidateResult(false, error);
                                break;
                            default:
                                MyToast.show(LoginActivity.this, error, true, Gravity.CENTER);
                                break;
                        }
                    }
                });
    }

    /**
     * The public (View) signature is the form an XML onClick handler requires, and it always logs
     * in with the dev flag off.
     */
    public void login(View view) {
        login(false);
    }

}
