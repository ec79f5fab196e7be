/*
 * Sign-up with a phone number: an SMS code is requested from /v1/signup/code (then a 60 s resend
 * cooldown), and phone, code and password are posted to /v1/signup. The returned token is stored
 * and the app restarts at WelcomeActivity logged in, as after a login.
 */
package com.taltalor;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.taltalor.util.Http;
import com.taltalor.util.MyToast;
import com.material.widget.CircularProgress;
import com.material.widget.FloatingEditText;
import com.material.widget.PaperButton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds the three input fields, the code button with its spinner and countdown text, and the
 * sign-up button. getCode and signup both validate the phone first, and both send server failures
 * to showError, so each error appears on the field it concerns.
 */
public class SignupActivity extends BaseSwipeBackActivity {

    private FloatingEditText mPhoneView;
    private FloatingEditText mCodeView;
    private FloatingEditText mPasswordView;
    private PaperButton mBtnCodeView;
    private CircularProgress mCodeProgress;
    private TextView mTimeView;
    private FloatingActionButton mProgressButton;

    /**
     * Created once in onCreate and started after each successful code request; after a send, only
     * its onFinish brings the code button back.
     */
    private CountDownTimer mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        mProgressButton = (FloatingActionButton) findViewById(R.id.signup);
        mProgressButton.setBackgroundTintList(getResources().getColorStateList(R.color.brand));
        mPhoneView = (FloatingEditText) findViewById(R.id.phone);
        mBtnCodeView = (PaperButton) findViewById(R.id.btn_code);
        mCodeProgress = (CircularProgress) findViewById(R.id.code_progress);
        mTimeView = (TextView) findViewById(R.id.time);
        mCodeView = (FloatingEditText) findViewById(R.id.code);
        mPasswordView = (FloatingEditText) findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // && binds tighter than ||, so the IME Done action or an Enter key-down triggers
                // sign-up, while the matching key-up falls through and returns false.
                if (id == EditorInfo.IME_ACTION_DONE || keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    // signup ignores its view argument, so null is passed when the keyboard
                    // triggers it.
                    signup(null);
                    return true;
                }
                return false;
            }
        });

        mTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division floors the remaining time, so 59400 ms shows as 59 seconds.
                mTimeView.setText(millisUntilFinished / 1000 + "秒后可重新获取验证码");
            }

            @Override
            public void onFinish() {
                // Hides the countdown and shows the button again with the retry wording, ready for
                // another getCode.
                mTimeView.setVisibility(View.GONE);
                mBtnCodeView.setText("重新获取验证码");
                mBtnCodeView.setVisibility(View.VISIBLE);
            }
        };
    }

    @Override
    protected void onDestroy() {
        // Cancelled here so that a running countdown stops touching the views of a destroyed
        // activity.
        mTimer.cancel();
        super.onDestroy();
    }

    /**
     * Returns the phone number, or null after showing why it is not valid.
     */
    private String validPhone() {
        String phone = mPhoneView.getText().toString();
        String error = null;
        if (TextUtils.isEmpty(phone)) {
            error = "请输入手机号(*¯︶¯*)";
        } else if (!phone.matches("^1\\d{10}$")) {
            error = "手机号格式不对";
        }
        if (error != null) {
            mPhoneView.requestFocus();
            mPhoneView.setValidateResult(false, error);
            return null;
        }
        return phone;
    }

    public void getCode(View view) {
        String phone = validPhone();
        if (phone == null) {
            return;
        }
        // The button is disabled and hidden while the spinner shows, so a second request cannot
        // start while this one runs.
        mBtnCodeView.setEnabled(false);
        mBtnCodeView.setVisibility(View.GONE);
        mCodeProgress.setVisibility(View.VISIBLE);
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        Http.post(MyApp.getHost() + "/v1/signup/code", params, new Http.Listener() {
            @Override
            public void onSuccess(JSONObject response) {
                // Re-enabled but left hidden: the countdown text takes its place until the timer's
                // onFinish shows the button again.
                mBtnCodeView.setEnabled(true);
                mCodeProgress.setVisibility(View.GONE);
                MyToast.show(SignupActivity.this, "验证码短信已发送");
                mTimeView.setVisibility(View.VISIBLE);
                mCodeView.requestFocus();
                mTimer.start();
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                // On failure the button comes back at once, with no cooldown.
                mBtnCodeView.setEnabled(true);
                mBtnCodeView.setVisibility(View.VISIBLE);
                mCodeProgress.setVisibility(View.GONE);
                showError(errorCode, errorMessage);
            }
        });
    }

    public void signup(View view) {
        final String phone = validPhone();
        if (phone == null) {
            return;
        }
        String code = mCodeView.getText().toString();
        String codeErr = null;
        if (TextUtils.isEmpty(code)) {
            codeErr = "请输入验证码(*¯︶¯*)";
        } else if (!code.matches("^\\d{6}$")) {
            codeErr = "验证码不足6位";
        }
        if (codeErr != null) {
            mCodeView.requestFocus();
            mCodeView.setValidateResult(false, codeErr);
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
        } else if (!password.matches("^[\\w`~!@#$%^&*()\\-_=+{}|\\[\\];:\"'<>?,./]{6,20}$")) {
            passwordErr = "密码含有非法字符";
        }
        if (passwordErr != null) {
            mPasswordView.requestFocus();
            mPasswordView.setValidateResult(false, passwordErr);
            return;
        }
        // Hidden during the request so the form cannot be sent twice; it is restored only on
        // failure.
        mProgressButton.setEnabled(false);
        mProgressButton.setVisibility(View.GONE);
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("code", code);
        params.put("password", password);
        Http.post(MyApp.getHost() + "/v1/signup", params, new Http.Listener() {
            @Override
            public void onSuccess(JSONObject response) {
                // Stores the phone as the last login name, then the returned token; optString
                // gives an empty token if the key is absent.
                MyApp.getInstance().setLastLoginUsername(phone);
                MyApp.getInstance().setToken(response.optString("token"));
                Intent intent = new Intent(SignupActivity.this, WelcomeActivity.class);
                // NEW_TASK with CLEAR_TASK removes this screen and everything below it, so Back
                // cannot return to the form. The progress button is not restored here because the
                // activity goes away.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                mProgressButton.setEnabled(true);
                mProgressButton.setVisibility(View.VISIBLE);
                showError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Phone errors (20006 bad number, 20010 already registered) and code errors (20004 missing or
     * expired, 20005 wrong) are shown on their fields, anything else as a toast.
     */
    private void showError(int errorCode, String errorMessage) {
        // Matched against the server's error codes; every branch shows the server's own message
        // text.
        switch (errorCode) {
            case 20006:
            case 20010:
                mPhoneView.requestFocus();
                mPhoneView.setValidateResult(false, errorMessage);
                break;
            case 20004:
            case 20005:
                mCodeView.requestFocus();
                mCodeView.setValidateResult(false, errorMessage);
                break;
            default:
                MyToast.show(SignupActivity.this, errorMessage, true, Gravity.CENTER);
                break;
        }
    }
}
