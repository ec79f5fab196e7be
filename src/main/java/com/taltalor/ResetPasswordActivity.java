/*
 * Runs the first step of a password reset. The phone number is checked and sent to the server to
 * request an SMS code. The phone and code are then verified, and ResetPasswordActivity2 is started
 * with both values. getCode and next use the same phone check and share the code button, a
 * progress indicator and a 60-second CountDownTimer that decides when a new code may be requested.
 * While the screen is in the foreground, a receiver copies a six-digit code from incoming SMS into
 * the code field and calls next, so verification can start without typing. onCreate builds the
 * views and the timer, so it must run before any other method here.
 */
package com.taltalor;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ResetPasswordActivity extends BaseSwipeBackActivity {

    private FloatingEditText mPhoneView;
    private FloatingEditText mCodeView;
    private PaperButton mBtnCodeView;
    private CircularProgress mCodeProgress;
    private TextView mTimeView;
    private FloatingActionButton mProgressButton;

    /**
     * Created in onCreate and started only after a code request succeeds; onDestroy, next and the
     * timer's own onFinish all rely on it being non-null.
     */
    private CountDownTimer mTimer;

    /**
     * Reads every PDU in an incoming SMS broadcast; any failure, such as a missing "pdus" extra,
     * is caught and printed so a malformed broadcast cannot crash the screen.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Object[] pdus = (Object[]) intent.getExtras().get("pdus");
                for (Object pdu : pdus) {
                    SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu);
                    // Only messages containing the verification-code marker text are searched, so
                    // unrelated SMS with digits do not fill the field.
                    if (sms.getMessageBody().contains("验证码")) {
                        // find takes the first run of six digits, e.g. a body with "code 12345678"
                        // yields "123456"; next then validates and submits it as if the user had
                        // typed it.
                        Pattern pattern = Pattern.compile("\\d{6}");
                        Matcher matcher = pattern.matcher(sms.getMessageBody());
                        if (matcher.find()) {
                            mCodeView.setText(matcher.group(0));
                            next(null);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the receiver active only while the
        // screen is visible, and the two calls stay paired so unregisterReceiver never sees an
        // unregistered receiver.
        IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onDestroy() {
        // Stops pending ticks so the timer does not update views of a destroyed screen.
        mTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_password);

        mProgressButton = (FloatingActionButton) findViewById(R.id.next);
        mProgressButton.setBackgroundTintList(getResources().getColorStateList(R.color.concrete));
        mPhoneView = (FloatingEditText) findViewById(R.id.phone);
        mBtnCodeView = (PaperButton) findViewById(R.id.btn_code);
        mCodeProgress = (CircularProgress) findViewById(R.id.code_progress);
        mTimeView = (TextView) findViewById(R.id.time);
        mCodeView = (FloatingEditText) findViewById(R.id.code);

        TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String phone = null;
        // getLine1Number can throw or return null; both cases end with an empty field.
        try {
            phone = tMgr.getLine1Number();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (phone == null) {
            phone = "";
        }
        // Keeps at most the last 11 characters, e.g. "+8612345678901" becomes "12345678901";
        // anything not starting with 1 is dropped so the field starts empty rather than holding a
        // number the check would reject.
        phone = phone.substring(Math.max(phone.length() - 11, 0));
        if (!phone.startsWith("1")) {
            phone = "";
        }
        mPhoneView.setText(phone.substring(Math.max(phone.length() - 11, 0)));
        mPhoneView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // getCode disables the button only when the phone passes validation, so after a
                // failed check the button is still enabled and the action is consumed, keeping
                // focus on the phone field; after a valid request it returns false so the keyboard
                // moves on.
                if (id == EditorInfo.IME_ACTION_NEXT) {
                    getCode(null);
                    if (mBtnCodeView.isEnabled()) {
                        return true;
                    }
                }
                return false;
            }
        });
        mCodeView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // keyEvent is null for pure IME actions, so the Enter check must test it first;
                // both the Done action and an Enter key-down submit through next.
                if (id == EditorInfo.IME_ACTION_DONE || keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    next(null);
                    return true;
                }
                return false;
            }
        });

        mTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Shows whole seconds left, e.g. 59873 ms remaining displays 59.
                mTimeView.setText(millisUntilFinished / 1000 + "秒后可重新获取验证码");
            }

            @Override
            public void onFinish() {
                // After 60 seconds the countdown text is hidden and the button comes back
                // relabelled for requesting a new code.
                mTimeView.setVisibility(View.GONE);
                mBtnCodeView.setText("重新获取验证码");
                mBtnCodeView.setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * Validates the phone, then posts it to the code endpoint; the button is disabled and swapped
     * for the progress indicator until the server answers.
     */
    public void getCode(View view) {
        String error;
        String phone = mPhoneView.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            error = "请输入手机号(*¯︶¯*)";
        } else if (!phone.matches("^1\\d{10}$")) {
            error = "手机号格式不对";
        } else {
            error = null;
        }
        if (error != null) {
            mPhoneView.requestFocus();
            mPhoneView.setValidateResult(false, error);
        } else {
            mBtnCodeView.setEnabled(false);
            mBtnCodeView.setVisibility(View.GONE);
            mCodeProgress.setVisibility(View.VISIBLE);
            Map<String, Object> params = new HashMap<>();
            params.put("phone", phone);
            Http.post(MyApp.getHost() + "/v1/reset_password/code", params, new Http.Listener() {
                @Override
                public void onSuccess(JSONObject response) {
                    // The button is re-enabled here but hidden again below while the countdown
                    // runs, so it reappears usable when onFinish shows it.
                    mBtnCodeView.setEnabled(true);
                    mBtnCodeView.setVisibility(View.VISIBLE);
                    mCodeProgress.setVisibility(View.GONE);
                    // optInt yields 0 when "expired" is absent, so the code field is cleared only
                    // when the server sends exactly 1.
                    if (response.optInt("expired") == 1) {
                        mCodeView.setText("");
                    }
                    // The answer can come after the user left the screen; then no dialog is shown,
                    // and after its state was saved the dialog is added without it.
                    if (!isFinishing()) {
                        getFragmentManager().beginTransaction().add(new CodeDialogFragment(), "CodeDialogFragment").commitAllowingStateLoss();
                    }
                    mBtnCodeView.setVisibility(View.GONE);
                    mTimeView.setVisibility(View.VISIBLE);
                    mCodeView.requestFocus();
                    mTimer.start();
                }

                @Override
                public void onFailure(int statusCode, String errorMessage) {
                    mBtnCodeView.setEnabled(true);
                    mBtnCodeView.setVisibility(View.VISIBLE);
                    mCodeProgress.setVisibility(View.GONE);
                    // Statuses 20006 and 20003 are shown as an error on the phone field; every
                    // other status becomes a centered toast.
                    switch (statusCode) {
                        case 20006:
                        case 20003:
                            mPhoneView.requestFocus();
                            mPhoneView.setValidateResult(false, errorMessage);
                            break;
                        default:
                            MyToast.show(ResetPasswordActivity.this, errorMessage, true, Gravity.CENTER);
                            break;
                    }
                }
            });
        }
    }

    /**
     * Repeats the phone check from getCode, then requires exactly six digits in the code field
     * before posting both to the verify endpoint.
     */
    public void next(View view) {
        String phone = mPhoneView.getText().toString();
        String error;
        if (TextUtils.isEmpty(phone)) {
            error = "请输入手机号(*¯︶¯*)";
        } else if (!phone.matches("^1\\d{10}$")) {
            error = "手机号格式不对";
        } else {
            error = null;
        }
        if (error != null) {
            mPhoneView.requestFocus();
            mPhoneView.setValidateResult(false, error);
        } else {
            String code = mCodeView.getText().toString();
            if (TextUtils.isEmpty(code)) {
                error = "请输入验证码(*¯︶¯*)";
            } else if (!code.matches("^\\d{6}$")) {
                error = "验证码不足6位";
            } else {
                error = null;
            }

            if (error != null) {
                mCodeView.requestFocus();
                mCodeView.setValidateResult(false, error);
            } else {
                // The button stays hidden and disabled until either callback runs, which keeps a
                // second verification from being sent while one is pending.
                mProgressButton.setEnabled(false);
                mProgressButton.setVisibility(View.GONE);
                Map<String, Object> params = new HashMap<>();
                params.put("phone", phone);
                params.put("code", code);
                Http.post(MyApp.getHost() + "/v1/reset_password/code/verify", params, new Http.Listener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        mProgressButton.setEnabled(true);
                        mProgressButton.setVisibility(View.VISIBLE);
                        // A visible countdown means the timer is still running; it is stopped and
                        // the button restored so that coming back to this screen allows a fresh
                        // code request at once.
                        if (mTimeView.getVisibility() == View.VISIBLE) {
                            mTimer.cancel();
                            mBtnCodeView.setText("重新获取验证码");
                            mBtnCodeView.setVisibility(View.VISIBLE);
                            mTimeView.setVisibility(View.GONE);
                        }
                        Intent intent = new Intent(ResetPasswordActivity.this, ResetPasswordActivity2.class);
                        // The values are read from the fields again, so ResetPasswordActivity2
                        // receives whatever the fields hold when the answer arrives.
                        intent.putExtra("phone", mPhoneView.getText().toString());
                        intent.putExtra("code", mCodeView.getText().toString());
                        startActivity(intent);
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        mProgressButton.setEnabled(true);
                        mProgressButton.setVisibility(View.VISIBLE);
                        // For 20004 the old code is discarded and the countdown cancelled so a new
                        // code can be requested; whatever the status, the server message is then
                        // shown on the code field.
                        switch (statusCode) {
                            case 20005:
                                mCodeView.requestFocus();
                                break;
                            case 20004:
                                mCodeView.setText("");
                                mCodeView.requestFocus();
                                mTimer.cancel();
                                mBtnCodeView.setText("重新获取验证码");
                                mBtnCodeView.setVisibility(View.VISIBLE);
                                mTimeView.setVisibility(View.GONE);
                                break;
                        }
                        mCodeView.setValidateResult(false, errorMessage);
                    }
                });
            }
        }
    }

    /**
     * Kept static so the fragment manager can recreate it without an enclosing activity instance;
     * setCancelable(false) means only the positive button, which dismisses by default, closes it.
     */
    public static class CodeDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            setCancelable(false);
            return new AlertDialog.Builder(getActivity())
                    .setTitle("验证码短信已发送")
                    .setMessage("如60秒后还未收到短信，可重新获取验证码。\n*验证码有效期20分钟，请在此之前重置密码。")
                    .setPositiveButton("确定", null)
                    .create();
        }
    }
}
