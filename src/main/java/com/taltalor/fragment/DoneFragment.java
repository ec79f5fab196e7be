/*
 * Shows a list of asks from the done endpoint for the user passed in the activity intent, filtered
 * by a day counter the user sets. The decrease and increase buttons step that counter within 0 to
 * 999, once per tap or over and over while held, and each change restarts a half-second timer that
 * reloads the list only once the value settles. The adapter sends the counter as seconds along
 * with the user id and stores the server's total in the fragment. After each load, and on every
 * scroll, the title is redrawn as "last visible position/total".
 */
package com.taltalor.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.taltalor.R;
import com.taltalor.model.AskData;
import com.taltalor.model.UserData;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class DoneFragment extends AbsTimelineFragment implements View.OnClickListener, View.OnTouchListener {

    protected TextView mBackView;

    protected TextView mTitleView;

    protected int mBackDays;

    /**
     * Pending reload after a counter change; it is null when no reload is waiting.
     */
    private CountDownTimer mTriggerCountDownTimer;
    /**
     * Repeat-step timer that runs while a button is held down; it is null when no button is
     * pressed.
     */
    private CountDownTimer mModifyCountDownTimer;

    /**
     * Total taken from the last response; updateTitle uses it as the denominator.
     */
    protected int mTotal;

    protected int mMutedColor;

    protected UserData mUser = new UserData();

    @Override
    public int getPrimaryColor() {
        return mMutedColor;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Replaces the default UserData with the intent's "user" extra. getExtraParams reads
        // userId from it, so a missing extra would fail when the request parameters are built.
        mUser = (UserData) getActivity().getIntent().getSerializableExtra("user");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        AppCompatActivity parent = (AppCompatActivity) getActivity();
        parent.setSupportActionBar(toolbar);
        parent.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        parent.getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.back_white);

        mTitleView = (TextView) view.findViewById(R.id.title);

        mBackView = (TextView) view.findViewById(R.id.back);
        view.findViewById(R.id.decrease).setOnClickListener(this);
        view.findViewById(R.id.increase).setOnClickListener(this);
        view.findViewById(R.id.decrease).setOnTouchListener(this);
        view.findViewById(R.id.increase).setOnTouchListener(this);
        // Returning true consumes the long press, so releasing a held button does not also fire
        // onClick and add one more step on top of the timer's steps.
        view.findViewById(R.id.decrease).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        view.findViewById(R.id.increase).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // The position in the title changes as the list scrolls, so it is redrawn on every scroll
        // event.
        mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                updateTitle();
            }
        });
    }

    /**
     * With the last visible item at position 9 and a total of 40, the title reads "9/40". When
     * nothing is visible the layout manager returns NO_POSITION, which gives "-1/…".
     */
    protected void updateTitle() {
        if (mTitleView != null && mLinearLayoutManager instanceof LinearLayoutManager) {
            final int lastVisibleItemPosition = ((LinearLayoutManager) mLinearLayoutManager).findLastVisibleItemPosition();
            mTitleView.setText(lastVisibleItemPosition + "/" + mTotal);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.done;
    }

    @Override
    protected MyRecyclerAdapter getImageSimpleAdapter() {
        return new DoneAdapter(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.decrease:
                mBackDays--;
                updateBackDays();
                break;
            case R.id.increase:
                mBackDays++;
                updateBackDays();
                break;
            default:

                break;
        }
    }

    /**
     * Clamps the counter to 0..999 and pads it to three digits: 7 gives "007", 42 gives "042" and
     * 120 gives "120".
     */
    private void updateBackDays() {
        if (mBackDays < 0) {
            mBackDays = 0;
        }
        if (mBackDays > 999) {
            mBackDays = 999;
        }
        mBackView.setText("倒退 " + (mBackDays > 99 ? mBackDays : mBackDays > 9 ? "0" + mBackDays : ("00" + mBackDays)) + " 天");

        // Reload only once the value has stayed unchanged for half a second
        if (mTriggerCountDownTimer != null) {
            mTriggerCountDownTimer.cancel();
            mTriggerCountDownTimer = null;
        }
        // The interval equals the duration, so onTick is not needed and only onFinish does the
        // work; the old timer was cancelled above so that only the latest change triggers refresh.
        mTriggerCountDownTimer = new CountDownTimer(500, 500) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                mTriggerCountDownTimer = null;
                refresh();
            }
        };
        mTriggerCountDownTimer.start();
    }

    // Repeats the change while pressed, shortening the delay by 60 ms each step as long as it stays at least 20 ms
    private void startModifyTimer(final int time, final int diff) {
        mModifyCountDownTimer = new CountDownTimer(time, time) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                mModifyCountDownTimer = null;
                mBackDays += diff;
                updateBackDays();
                // Starting from 500 ms, the delays run 440, 380, 320, 260, 200, 140, 80, 20 and
                // then stay at 20, because 20 - 60 falls below the floor.
                startModifyTimer(time - 60 >= 20 ? time - 60 : time, diff);
            }
        };
        mModifyCountDownTimer.start();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            // The first repeat comes 500 ms after the press; a quick tap is handled only by
            // onClick, because the timer is cancelled on release before it finishes.
            case MotionEvent.ACTION_DOWN:
                if (v.getId() == R.id.increase) {
                    startModifyTimer(500, 1);
                } else {
                    startModifyTimer(500, -1);
                }
                break;
            case MotionEvent.ACTION_UP:
            // Cancel also counts as a release, so a gesture taken over by a parent view stops the
            // repeating.
            case MotionEvent.ACTION_CANCEL:
                if (mModifyCountDownTimer != null) {
                    mModifyCountDownTimer.cancel();
                    mModifyCountDownTimer = null;
                }
                break;
        }
        // Returning false lets the view still handle its own click and long-click after this
        // listener runs.
        return false;
    }

    /**
     * Adapter for the done endpoint that takes its request parameters from the fragment and passes
     * the response total back to it.
     */
    public static class DoneAdapter extends AskAdapter {
        DoneFragment fragment;

        DoneAdapter(DoneFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void afterLoading() {
            super.afterLoading();
            // Redraws the title once new items are in place, because the total and the visible
            // positions may both have changed.
            fragment.updateTitle();
        }

        @Override
        protected String getApi() {
            return "/v1/user/asks/done";
        }

        @Override
        protected String getListKey() {
            return "asks";
        }

        @Override
        protected Map<String, Object> getExtraParams() {
            Map<String, Object> map = super.getExtraParams();
            map.put("userId", fragment.mUser.userId);
            // The counter is sent in seconds: 3 days gives 3 * 24 * 3600 = 259200, and the upper
            // limit of 999 days gives 86313600, which still fits in an int.
            map.put("back_seconds", fragment.mBackDays * 24 * 3600);
            return map;
        }

        @Override
        protected ArrayList<AskData> getNewData(JSONObject response, Boolean isUp) {
            // Stores the total before the items are parsed; optInt gives 0 when the "total" key is
            // missing.
            fragment.mTotal = response.optInt("total");
            return super.getNewData(response, isUp);
        }
    }
}
