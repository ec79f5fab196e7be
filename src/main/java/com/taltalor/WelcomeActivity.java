/*
 * Shows a six-page intro pager and, after a short delay, moves on to the main screen. With a
 * stored token it first calls the server's init endpoint to load the user, the following list and
 * the image host; without one it opens the main screen after one second. getRootURL registers a
 * listener that refreshes the API and image hosts from online config, and it runs again whenever
 * init fails. start forwards the launching intent's type and _id extras to MainActivity and
 * finishes this activity. Pages are inflated lazily and cached in views.
 */
package com.taltalor;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.taltalor.model.UserData;
import com.taltalor.util.Devices;
import com.taltalor.util.Http;
import com.taltalor.util.MyToast;
import com.loopj.android.http.RequestHandle;
import com.umeng.analytics.MobclickAgent;
import com.umeng.onlineconfig.OnlineConfigAgent;
import com.umeng.onlineconfig.UmengOnlineConfigureListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WelcomeActivity extends Activity {

    /**
     * Page layouts in pager order; their count sets both the adapter's page count and the size of
     * the views cache.
     */
    private static int[] layoutIds = {
            R.layout.welcome_page_1,
            R.layout.welcome_page_2,
            R.layout.welcome_page_3,
            R.layout.welcome_page_4,
            R.layout.welcome_page_5,
            R.layout.welcome_page_6};
    /**
     * Inflated pages indexed by position; an entry stays set once inflated, so a page shown again
     * after destroyItem reuses the same view instead of inflating a new one.
     */
    private View[] views = new View[layoutIds.length];
    private ViewPager mViewPager;
    /**
     * Cancelled in onDestroy only when it is non-null.
     */
    private RequestHandle mHandle;

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the onPause call below so Umeng analytics can measure the time spent on this
        // screen.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mHandle != null) {
            mHandle.cancel(true);
        }
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);

        mViewPager.setAdapter(new PagerAdapter() {

            public int getCount() {
                return layoutIds.length;
            }

            // Inflates with attachToRoot false because the view is added to the container
            // explicitly below; a cached view can only be added again because destroyItem removed
            // it from the container first.
            public Object instantiateItem(ViewGroup container, int position) {
                View view = views[position];
                if (view == null) {
                    view = getLayoutInflater().inflate(layoutIds[position], container, false);
                    views[position] = view;
                }
                container.addView(view);
                // Only page 0 animates its eyes view: it fades in from 0 to 200 ms, its vertical
                // scale shrinks from 1 to 0 between 200 and 400 ms, then grows back to 1 between
                // 400 and 600 ms.
                if (position == 0) {
                    View welcome_eyes = view.findViewById(R.id.welcome_eyes);
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(welcome_eyes, "scaleY", 1, 0);
                    ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(welcome_eyes, "scaleY", 0, 1);
                    ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(welcome_eyes, "alpha", 0, 1);
                    objectAnimator.setDuration(200);
                    objectAnimator.setStartDelay(200);
                    objectAnimator2.setStartDelay(400);
                    objectAnimator2.setDuration(200);
                    objectAnimator3.setDuration(200);
                    objectAnimator.start();
                    objectAnimator2.start();
                    objectAnimator3.start();
                }
                return view;
            }

            // Removes the cached view rather than the passed object; they are the same view
            // because instantiateItem returns views[position] as the key.
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(views[position]);
            }

            // Identity check works because each page's key object is its own view.
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });

        // lastVersion is 0 when no version code was ever stored.
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        final int lastVersion = sharedPref.getInt(getString(R.string.preference_last_version_code), 0);

        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Highest page position reached so far, starting at 0.
            int mMaxInitialedIndex;

            @Override
            public void onPageSelected(int position) {
                // Raises the offscreen limit to the furthest page visited, e.g. after reaching
                // page 3 the pager keeps up to 3 pages on each side alive, so pages already seen
                // are not torn down when swiping back.
                if (position > mMaxInitialedIndex) {
                    mMaxInitialedIndex = position;
                    mViewPager.setOffscreenPageLimit(mMaxInitialedIndex);
                    if (lastVersion == 0
                            && position == mViewPager.getAdapter().getCount() - 1) {
                    }
                }
            }
        });

        // The config fetch is asynchronous, so the 600 ms delay before init does not guarantee
        // that a refreshed host has arrived.
        getRootURL();
        // A non-empty token means a signed-in user, whose data is loaded through init; otherwise
        // the main screen opens directly after one second.
        if (!TextUtils.isEmpty(MyApp.getInstance().getToken())) {
            mViewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    init();
                }
            }, 600);

        } else {
            mViewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A user who left within that second stays out.
                    if (!isFinishing()) {
                        start();
                    }
                }
            }, 1000);
        }
    }

    private void getRootURL() {
        OnlineConfigAgent.getInstance().setOnlineConfigListener(new UmengOnlineConfigureListener() {
            @Override
            public void onDataReceived(JSONObject jsonObject) {
                // Reads the "RootURL" and "IMAGE_HOST" keys; both hosts are overwritten each time
                // config data arrives.
                MyApp.getInstance().setHost(OnlineConfigAgent.getInstance().getConfigParams(WelcomeActivity.this, "RootURL"));
                MyApp.setImageHost(OnlineConfigAgent.getInstance().getConfigParams(WelcomeActivity.this, "IMAGE_HOST"));
            }
        });
        // Starts the fetch; the listener registered above handles the result.
        OnlineConfigAgent.getInstance().updateOnlineConfig(this);
    }

    private void init() {
        // Request parameters: platform 1, the OS release, the app's version name and the device
        // model.
        Map<String, Object> params = new HashMap<>();
        params.put("platform", 1);
        params.put("platformVersion", Build.VERSION.RELEASE);
        // Stays empty if the package lookup throws, and the empty string is then sent as
        // appVersion.
        String newVersionName = "";
        try {
            newVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put("appVersion", newVersionName);
        params.put("deviceModel", Devices.getDeviceName());
        Http.get(MyApp.getHost() + "/v1/init", params, new Http.Listener() {

            @Override
            public void onSuccess(JSONObject response) {
                // Does nothing if the activity is already finishing, so no user state is stored
                // and start is not called a second time.
                if (!isFinishing()) {
                    // The image host sent by the server replaces any value taken from online
                    // config.
                    MyApp.setImageHost(response.optString("imageHost"));

                    // The user JSON is parsed with the shared Gson instance, and user.init runs
                    // before the object is stored on the app.
                    UserData user = MyApp.getGson().fromJson(response.optJSONObject("user").toString(), UserData.class);
                    user.init();
                    MyApp.getInstance().setUser(user);

                    MyApp.getInstance().setFollowing(response.optJSONArray("following"));


                    start();
                }
            }

            public void onFailure(int statusCode, String error) {
                // Re-requests online config so that a later retry may use a refreshed host.
                getRootURL();
                if (isFinishing()) {
                    MyToast.show(WelcomeActivity.this, "网络不给力 TヘT");
                } else {
                    // Codes 20007 and 20008 clear the stored token and show the server message as
                    // a long toast. Any other code shows a dialog that cannot be dismissed by back
                    // or outside taps: retry calls init again, cancel clears the token, exit
                    // finishes the activity.
                    if (statusCode == 20007 || statusCode == 20008) {
                        MyApp.getInstance().setToken("");
                        Toast.makeText(WelcomeActivity.this, error, Toast.LENGTH_LONG).show();
                    } else {
                        new AlertDialog.Builder(WelcomeActivity.this)
                                .setTitle("TヘT")
                                .setMessage
                                        (error)
                                .setCancelable(false)
                                .setPositiveButton("重试",
                                        new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int which) {
                                                init();
                                            }
                                        })
                                .setNeutralButton("取消",
                                        new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int which) {
                                                MyApp.getInstance().setToken("");
                                            }
                                        })
                                .setNegativeButton("退出",
                                        new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        })
                                .show();
                    }
                }
            }
        });
    }

    private void start() {
        Intent i = new Intent(WelcomeActivity.this, MainActivity.class);
        // Passes type through with -1 when the launching intent lacks it, and _id as null when
        // absent.
        i.putExtra("type", getIntent().getIntExtra("type", -1));
        i.putExtra("_id", getIntent().getStringExtra("_id"));
        startActivity(i);
        finish();
        // Zero animation resources suppress the transition, so the switch to the main screen
        // appears instant; it is applied right after startActivity and finish.
        overridePendingTransition(0, 0);
    }

    public void login(View view) {
        Intent login = new Intent(WelcomeActivity.this, LoginActivity.class);
        startActivity(login);
    }

    public void signup(View view) {
        Intent signup = new Intent(this, SignupActivity.class);
        startActivity(signup);
    }
}
