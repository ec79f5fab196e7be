/*
 * Lets the user bind or unbind Sina Weibo and Renren accounts from a preference screen, using each
 * preference's summary as the record of its binding state. onCreate fills both summaries from
 * stored Weibo credentials and, for Renren, an asynchronous login-user request, then installs
 * click listeners that either start a login or confirm an unbind. A Weibo login keeps its
 * SsoHandler in a field so onActivityResult can hand the SSO result back to it. Every successful
 * bind or unbind sets RESULT_OK on the host activity, and each unbind also posts to a server
 * endpoint whose reply is ignored.
 */
package com.taltalor.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.taltalor.MyApp;
import com.taltalor.R;
import com.taltalor.util.Http;
import com.taltalor.util.Renren;
import com.taltalor.util.Weibo;
import com.taltalor.util.WeiboAccessTokenKeeper;
import com.renn.rennsdk.RennClient;
import com.renn.rennsdk.RennExecutor;
import com.renn.rennsdk.RennResponse;
import com.renn.rennsdk.param.GetLoginUserParam;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import java.util.Map;

import org.json.JSONObject;

public class SettingsFragment_sns extends PreferenceFragment {

    /**
     * Created only when a Weibo login starts; until then it is null, so onActivityResult forwards
     * nothing.
     */
    private SsoHandler mSsoHandler;

    /**
     * Summary shown while Weibo is unbound; the click listener compares the summary to it by
     * content to choose between login and unbind.
     */
    private final String WEIBO_NULL = "未绑定 ╮(╯▽╰)╭";
    private final String RENREN_NULL = "未绑定 ╮(╯▽╰)╭";

    public SettingsFragment_sns() {
        // Retaining the instance across configuration changes keeps mSsoHandler alive while the
        // SSO screen is in front.
        setRetainInstance(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mSsoHandler != null) {
            // The Weibo SDK needs the activity result to finish SSO authorization and reach the
            // listener given to Weibo.login.
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ListView lv = (ListView) view.findViewById(android.R.id.list);
        if (lv != null) {
            lv.setPadding(0, 0, 0, 0);
            lv.setDivider(getResources().getDrawable(R.drawable.settings_divider));
            lv.setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Activity activity = getActivity();

        addPreferencesFromResource(R.xml.preferences_sns);

        // The stored Weibo user name sets the initial state: a non-empty name shows as "@name", an
        // empty one shows the unbound placeholder.
        if (!TextUtils.isEmpty(WeiboAccessTokenKeeper.readUserName(getActivity()))) {
            findPreference("weibo").setSummary("@" + WeiboAccessTokenKeeper.readUserName(getActivity()));
        } else {
            findPreference("weibo").setSummary(WEIBO_NULL);
        }

        final RennClient rennClient = RennClient.getInstance(getActivity());
        if (rennClient.isLogin()) {
            // Disabled while the login user is fetched, so a tap cannot act on a summary that is
            // not yet the user's name; both callbacks enable it again.
            findPreference("renren").setEnabled(false);
            try {
                rennClient.getRennService().sendAsynRequest(new GetLoginUserParam(), new RennExecutor.CallBack() {
                    @Override
                    public void onSuccess(RennResponse rennResponse) {
                        try {
                            // optString gives an empty string when "name" is absent, so the
                            // summary becomes just "@"; any exception here is swallowed so the
                            // enable below still runs.
                            findPreference("renren").setSummary("@" + rennResponse.getResponseObject().optString("name"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        findPreference("renren").setEnabled(true);
                    }

                    @Override
                    public void onFailed(String errorCode, String errorMessage) {
                        findPreference("renren").setEnabled(true);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Only the logged-out case gets the placeholder; when logged in, any other summary
            // makes a click open the unbind dialog.
            findPreference("renren").setSummary(RENREN_NULL);
        }

        findPreference("weibo").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // A summary other than the placeholder means bound, so the click asks to unbind;
                // otherwise it starts a login.
                if (!TextUtils.equals(preference.getSummary(), WEIBO_NULL)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("解除绑定");
                    builder.setMessage("新浪微博" + "\n" + preference.getSummary());
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Local credentials are cleared and the summary reset before the
                            // server is told, so the screen shows the unbind whatever the post
                            // returns, as both callbacks are empty.
                            WeiboAccessTokenKeeper.clear(activity);
                            preference.setSummary(WEIBO_NULL);
                            // RESULT_OK tells whoever started the host activity that a binding
                            // changed.
                            getActivity().setResult(Activity.RESULT_OK);

                            Http.post(MyApp.getHost() + "/v1/upload/info/weibo", new Http.Listener() {
                                @Override
                                public void onSuccess(JSONObject response) {

                                }

                                @Override
                                public void onFailure(int errorCode, String errorMessage) {

                                }
                            });
                        }
                    });
                    builder.setNegativeButton("取消", null);
                    builder.show();
                } else {
                    // Stays disabled until onFinish, so repeated taps cannot start overlapping
                    // logins.
                    preference.setEnabled(false);

                    // Stored in the field before login so onActivityResult can route the SSO
                    // result to it.
                    mSsoHandler = new SsoHandler(getActivity(), new AuthInfo(getActivity(), "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html", ""));
                    Weibo.login(getActivity(), mSsoHandler, new Weibo.OnWeiboListener() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            getActivity().setResult(Activity.RESULT_OK);
                            // The login result nests the account under "weibo"; its "nickname"
                            // becomes the summary, so nickname "abc" shows as "@abc".
                            JSONObject weibo = data.optJSONObject("weibo");
                            preference.setSummary("@" + weibo.optString("nickname"));
                        }

                        @Override
                        public void onFinish() {
                            preference.setEnabled(true);
                        }
                    });
                }
                return true;
            }
        });

        findPreference("renren").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                if (!TextUtils.equals(preference.getSummary(), RENREN_NULL)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("解除绑定");
                    builder.setMessage("人人网" + "\n" + preference.getSummary());
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // As with Weibo, the local Renren session ends before the server post,
                            // whose reply is ignored.
                            rennClient.logout();
                            preference.setSummary(RENREN_NULL);
                            getActivity().setResult(Activity.RESULT_OK);

                            Http.post(MyApp.getHost() + "/v1/upload/info/renren", new Http.Listener() {
                                @Override
                                public void onSuccess(JSONObject response) {

                                }

                                @Override
                                public void onFailure(int errorCode, String errorMessage) {

                                }
                            });
                        }
                    });
                    builder.setNegativeButton("取消", null);
                    builder.show();
                } else {
                    preference.setEnabled(false);

                    Renren.login(getActivity(), new Renren.OnRenrenListener() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            getActivity().setResult(Activity.RESULT_OK);
                            JSONObject renren = data.optJSONObject("renren");
                            Gson gson = new Gson();
                            // Gson parses the "renren" object into a raw Map; a missing "nickname"
                            // sets the summary to null, which does not equal RENREN_NULL, so a
                            // later click opens the unbind dialog.
                            Map map = gson.fromJson(renren.toString(), Map.class);
                            preference.setSummary(map.get("nickname") == null ? null : "@" + map.get("nickname"));
                        }

                        @Override
                        public void onFinish() {
                            preference.setEnabled(true);
                        }
                    });
                }
                return true;
            }
        });
    }
}
