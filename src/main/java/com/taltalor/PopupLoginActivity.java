/*
 * Shows a login popup card with QQ login and phone login or signup entries; tapping outside the
 * card closes it. The QQ path runs as a callback chain: OAuthQQ authorizes and stores openid and
 * access_token, getPlatformInfo adds avatar and nickname, and login posts all four fields to the
 * server. The chain shares the progress dialog field, which stays up across steps and is dismissed
 * on every error or cancel path and in onDestroy. A successful login stores the returned token and
 * restarts the task at WelcomeActivity.
 */
package com.taltalor;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.taltalor.util.Http;
import com.taltalor.util.MyToast;
import com.material.widget.PaperButton;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PopupLoginActivity extends Activity {
    /**
     * Obtained in onCreate and used by OAuthQQ, getPlatformInfo and onActivityResult, so it must
     * be set before any of them runs.
     */
    UMShareAPI mShareAPI;
    /**
     * uid and access_token are filled by the authorization step and avatar and nickname by the
     * profile step, so login() only has complete data when it runs after both steps.
     */
    String uid;
    String access_token;
    String avatar;
    String nickname;
    /**
     * Shared by every step of the QQ chain; a null or hidden dialog means no QQ login is in
     * progress.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Analytics session tracking; onResume and onPause must stay paired.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Fades this popup in while passing 0 as the exit animation, so the caller gets no exit
     * animation.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, PopupLoginActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, 0);
    }


    /**
     * The fragment must be attached, because getActivity() is dereferenced both for the Intent
     * context and for the transition.
     */
    public static void start(Fragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), PopupLoginActivity.class);
        fragment.startActivity(intent);
        fragment.getActivity().overridePendingTransition(R.anim.fade_in, 0);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.popup_login);

        // Tapping the dimmed area around the card closes the popup.
        findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupLoginActivity.this.finish();
            }
        });
        final ImageView image = (ImageView) findViewById(R.id.login_bg);
        CardView card = (CardView) findViewById(R.id.card);

        PaperButton qq_login = (PaperButton) findViewById(R.id.qq_login);
        View phone_login = findViewById(R.id.phone_login);
        View phone_signup = findViewById(R.id.phone_signup);
        // The card's no-op listener makes it clickable, so taps on it are consumed there instead
        // of reaching the background listener that finishes the activity.
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        mShareAPI = UMShareAPI.get(this);
        qq_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OAuthQQ();
            }
        });
        // Phone login and signup open on top of this popup without finishing it.
        phone_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PopupLoginActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });
        phone_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PopupLoginActivity.this, SignupActivity.class);
                startActivity(intent);
            }
        });

        card.setCardBackgroundColor(getResources().getColor(R.color.white));
    }


    /**
     * Forwards the result so the share SDK can deliver the outcome of the authorization it started
     * to the UMAuthListener.
     */
    @Override

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mShareAPI.onActivityResult(requestCode, resultCode, data);
    }

    void OAuthQQ() {
        // Starts a new flow only when no dialog is showing, so repeated taps on the QQ button
        // during a login are ignored.
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCanceledOnTouchOutside(false);

            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage("٩(๑´0`๑)۶");
            mProgressDialog.show();

            mShareAPI.doOauthVerify(this, SHARE_MEDIA.QQ, new UMAuthListener() {
                @Override
                public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    MyToast.show(getString(R.string.authorize_failed) + ":\n" + t.getMessage());
                }

                // The dialog is left showing here because the chain continues into
                // getPlatformInfo.
                @Override
                public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {

                    // only the keys are logged, the values hold the access token
                    StringBuilder sb = new StringBuilder();
                    Set<String> keys = data.keySet();
                    for (String key : keys) {
                        sb.append(key + "\r\n");
                    }
                    Log.e("TestData", sb.toString());

                    // Concatenating with "" turns a missing key into the text "null" rather than a
                    // null reference.
                    uid = "" + data.get("openid");
                    access_token = "" + data.get("access_token");


                    getPlatformInfo();
                }

                @Override
                public void onCancel(SHARE_MEDIA platform, int action) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    MyToast.show(getString(R.string.authorize_cancelled));
                }
            });
        }
    }


    /**
     * Second step of the chain; a null info map is treated like an authorization failure and ends
     * the flow.
     */
    void getPlatformInfo() {
        mShareAPI.getPlatformInfo(this, SHARE_MEDIA.QQ, new UMAuthListener() {
                    @Override
                    public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> info) {
                        if (info != null) {
                            StringBuilder sb = new StringBuilder();
                            Set<String> keys = info.keySet();
                            for (String key : keys) {
                                sb.append(key + "=" + info.get(key).toString() + "\r\n");
                            }
                            Log.e("TestData", sb.toString());

                            // Same "" prefix as in the first step: a missing profile_image_url is
                            // stored as "null".
                            avatar = "" + info.get("profile_image_url");
                            nickname = "" + info.get("screen_name");

                            // The progress dialog stays up through the server call.
                            login();
                        } else {
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                            Log.e("TestData", "");
                            MyToast.show(getString(R.string.authorize_failed));
                        }
                    }

                    @Override
                    public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }
                        MyToast.show(getString(R.string.authorize_failed) + ":\n" + t.getMessage());
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA platform, int action) {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }
                        MyToast.show(getString(R.string.authorize_cancelled));
                    }
                }
        );
    }

    /**
     * Sends the stored fields to /v1/login/qq; a retry from the failure dialog re-sends the same
     * values without showing the progress dialog again.
     */
    private void login() {
        final Map<String, Object> params = new HashMap<>();
        params.put("uid", uid);
        params.put("access_token", access_token);
        params.put("nickname", nickname);
        params.put("avatar", avatar);
        Http.post(MyApp.getHost() + "/v1/login/qq", params, new Http.Listener() {
            @Override
            public void onSuccess(JSONObject response) {

                // optString yields "" when the response has no token, so an empty token is stored
                // rather than null.
                MyApp.getInstance().setToken(response.optString("token"));
                Intent intent = new Intent(PopupLoginActivity.this, WelcomeActivity.class);
                // NEW_TASK together with CLEAR_TASK clears the whole back stack, including this
                // popup and its caller, so WelcomeActivity becomes the root; this activity's
                // onDestroy then dismisses the dialog.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                // No dialog is built once the activity is finishing, because it would have no live
                // window to attach to.
                if (!isFinishing()) {
                    new AlertDialog.Builder(PopupLoginActivity.this)
                            .setTitle("TヘT")
                            .setMessage(errorMessage)
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.retry_btn), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    login();
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel_btn), null)
                            .show();
                }
            }
        });
    }

    /**
     * Pairs with the fade-in in start: the popup fades out when it closes.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog still showing mid-flow so it is not left attached to a destroyed
        // window.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        super.onDestroy();
    }

}
