/*
 * Main screen: a toolbar and a tab strip over the list fragments that no other screen hosts. Tabs
 * are switched by hiding and showing framework fragments, so each keeps its list and scroll state,
 * and only the shown one gets the options menu items (create, settings) it handles; the category
 * tab has its category picker in a left drawer. The toolbar
 * takes the shown fragment's primary colour and subtitle. Unread counts come from
 * /v1/user/unread and are read by the fragments' badges when they rebind. The push deep link
 * forwarded by WelcomeActivity: type 0 opens the answer with id _id, 1 the questions waiting for
 * me, 2 who loved me.
 */
package com.taltalor;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.taltalor.fragment.AbsEndlessRecyclerFragment;
import com.taltalor.fragment.CategoryFragment;
import com.taltalor.fragment.MessageFragment;
import com.taltalor.fragment.RelationshipFragment;
import com.taltalor.fragment.SquareFragment;
import com.taltalor.fragment.SquareUserFragment;
import com.taltalor.fragment.SquareWaterFragment;
import com.taltalor.fragment.TimelineFragment;
import com.taltalor.fragment.TimelineWorldFragment;
import com.taltalor.fragment.TodoFragment;
import com.taltalor.model.AskData;
import com.taltalor.util.HintUtil;
import com.taltalor.util.Http;
import com.taltalor.util.MessageLike;
import com.taltalor.util.MyPopup;
import com.taltalor.util.Updated;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final String[] TITLES = {"热门", "广场", "分类", "好友问题", "好友回答", "待回答", "关注度", "消息"};
    private static final int SQUARE = 1, WATER = 2, TODO = 5, RELATIONSHIP = 6, MESSAGE = 7;

    private static MainActivity sInstance;

    public int messageLikeCount, messageAnswerCount, messageCommentCount;
    public boolean beLovedUnread;

    private Fragment[] mFragments = new Fragment[TITLES.length];
    private DrawerLayout mDrawer;
    private Toolbar mToolbar;
    private TabLayout mTabs;
    private int mTab = SQUARE;
    private boolean mLikesShown;

    public static MainActivity getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        setContentView(R.layout.activity_main);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeAsUpIndicator(new DrawerArrowDrawable(mToolbar.getContext()));
        mDrawer = (DrawerLayout) findViewById(R.id.drawer);

        FragmentManager fm = getFragmentManager();
        if (savedInstanceState == null) {
            mFragments = new Fragment[]{new TimelineWorldFragment(), new SquareFragment(), new SquareWaterFragment(),
                    new SquareUserFragment(), new TimelineFragment(), new TodoFragment(), new RelationshipFragment(), new MessageFragment()};
            FragmentTransaction transaction = fm.beginTransaction().add(R.id.category, new CategoryFragment());
            for (int i = 0; i < mFragments.length; i++) {
                transaction.add(R.id.content, mFragments[i], "" + i);
            }
            transaction.commit();

            String id = getIntent().getStringExtra("_id");
            switch (getIntent().getIntExtra("type", -1)) {
                case 0:
                    AskData ask = new AskData();
                    ask._id = id;
                    ask.init();
                    AskInfoActivity.start(this, ask);
                    break;
                case 1:
                    mTab = TODO;
                    break;
                case 2:
                    MyPopup.showLove(this);
                    break;
            }
            Updated.show(this);
            HintUtil.show(this, HintUtil.APP);
        } else {
            for (int i = 0; i < mFragments.length; i++) {
                mFragments[i] = fm.findFragmentByTag("" + i);
            }
            mTab = savedInstanceState.getInt("tab", SQUARE);
        }

        mTabs = (TabLayout) findViewById(R.id.tabs);
        for (String title : TITLES) {
            mTabs.addTab(mTabs.newTab().setText(title), false);
        }
        mTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                select(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        mTabs.getTabAt(mTab).select();
    }

    private void select(int tab) {
        mTab = tab;
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        for (int i = 0; i < mFragments.length; i++) {
            if (i == tab) {
                transaction.show(mFragments[i]);
            } else {
                transaction.hide(mFragments[i]);
            }
        }
        transaction.commit();
        // On the category tab the categories are a left drawer, opened by the toolbar button.
        mDrawer.setDrawerLockMode(tab == WATER ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        getSupportActionBar().setDisplayHomeAsUpEnabled(tab == WATER);
        updateActionBarColor();
        invalidateOptionsMenu();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab", mTab);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Back from a message list or a profile, the counts may have changed.
        updateUnread();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * create and settings show only on the tabs whose fragment handles them; daily shows until
     * today's daily question has been opened (MyPopup.showDaily stores the date and invalidates
     * this menu).
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        long shown = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getLong(getString(R.string.preference_daily_shown_date), 0);
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        menu.findItem(R.id.daily).setVisible(!day.format(new Date(shown)).equals(day.format(new Date())));
        menu.findItem(R.id.create).setVisible(mTab <= WATER);
        menu.findItem(R.id.settings).setVisible(mTab == RELATIONSHIP);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // create and settings fall through to the shown fragment.
        switch (item.getItemId()) {
            case R.id.daily:
                MyPopup.showDaily(this);
                return true;
            case android.R.id.home:
                mDrawer.openDrawer(GravityCompat.START);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void updateUnread() {
        if (MyApp.getInstance().isGuest()) {
            return;
        }
        Http.get(MyApp.getHost() + "/v1/user/unread", new Http.Listener() {
            @Override
            public void onSuccess(JSONObject response) {
                messageLikeCount = response.optInt("like");
                messageAnswerCount = response.optInt("answer");
                messageCommentCount = response.optInt("comment");
                beLovedUnread = response.optBoolean("beLoved");
                MyApp.getInstance().hasLovePoint = response.optBoolean("hasLovePoint");
                // A destroyed main screen (e.g. recreated) leaves the badges to the new one.
                if (isFinishing() || getInstance() != MainActivity.this) {
                    return;
                }
                ((TodoFragment) mFragments[TODO]).updateUnread();
                ((RelationshipFragment) mFragments[RELATIONSHIP]).updateUnread();
                ((MessageFragment) mFragments[MESSAGE]).updateUnread();
                // The first time new likes are seen, they are shown once in a dialog.
                if (!mLikesShown && messageLikeCount > 0) {
                    mLikesShown = true;
                    MessageLike.show(MainActivity.this, messageLikeCount);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
            }
        });
    }

    public void setCategory(int category) {
        mDrawer.closeDrawers();
        ((SquareWaterFragment) mFragments[WATER]).updateCategory(category);
    }

    public void updateActionBarColor() {
        Fragment fragment = mFragments[mTab];
        int color = getResources().getColor(R.color.brand);
        if (fragment instanceof AbsEndlessRecyclerFragment) {
            AbsEndlessRecyclerFragment list = (AbsEndlessRecyclerFragment) fragment;
            color = list.getPrimaryColor() != 0 ? list.getPrimaryColor() : getResources().getColor(list.getPrimaryColorId());
        }
        mToolbar.setBackgroundColor(color);
        mTabs.setBackgroundColor(color);
        mToolbar.setSubtitle(fragment instanceof DynamicSubTitle ? ((DynamicSubTitle) fragment).getSubTitle() : null);
    }

    public void refreshSquare() {
        ((SquareFragment) mFragments[SQUARE]).refresh();
    }

    public void refreshSquareWater() {
        ((SquareWaterFragment) mFragments[WATER]).refresh();
    }
}
