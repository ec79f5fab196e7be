/*
 * Lists the asks a given user has been asked, with a toolbar showing "last visible position/total"
 * and a back-days counter. The decrease and increase buttons step mBackDays by one per tap, or
 * repeatedly and faster while held. Each change is clamped to 0..999 and shown zero-padded. After
 * 500 ms with no further change, the list is reloaded with back_seconds taken from the counter.
 * The nested AskedAdapter stores the response's total and refreshes the title after each load, so
 * the title, the counter and the request parameters all read this fragment's fields.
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
import com.taltalor.util.HintUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class AskedFragment extends AbsSquareFragment implements View.OnClickListener, View.OnTouchListener {

    protected UserData mUser = new UserData();
    protected int mTotal;
    protected int mBackDays;
    protected TextView mTitleView;
    protected TextView mBackView;
    protected int mMutedColor;

    @Override
    public int getPrimaryColor() {
        return mMutedColor;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.asked;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the user is already in place while the superclass
        // creates itself. It becomes null if the intent has no "user" extra, and the adapter reads
        // its userId.
        mUser = (UserData) getActivity().getIntent().getSerializableExtra("user");
        super.onCreate(savedInstanceState);
    }

    protected void updateTitle() {
        if (mTitleView != null && mLinearLayoutManager instanceof LinearLayoutManager) {
            // Positions are zero-based: with rows 0 to 4 visible and a total of 20, the title
            // reads "4/20".
            mTitleView.setText(((LinearLayoutManager) mLinearLayoutManager).findLastVisibleItemPosition() + "/" + mTotal);
        }
    }

    @Override
    protected MyRecyclerAdapter getImageSimpleAdapter() {
        return new AskedAdapter(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.back_white);


        mTitleView = (TextView) view.findViewById(R.id.title);
        mBackView = (TextView) view.findViewById(R.id.back);

        view.findViewById(R.id.decrease).setOnClickListener(this);
        view.findViewById(R.id.increase).setOnClickListener(this);
        view.findViewById(R.id.decrease).setOnTouchListener(this);
        view.findViewById(R.id.increase).setOnTouchListener(this);
        // Returning true marks the long press as handled, so releasing after a hold doesn't also
        // fire one extra onClick step on top of the repeating timer.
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

        mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                updateTitle();
            }
        });

        HintUtil.show(getActivity(), HintUtil.ASKS_ASKED);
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
        }
    }

    private void updateBackDays() {
        // Clamps to 0..999 so the three-digit padding below always fits.
        if (mBackDays < 0) {
            mBackDays = 0;
        }
        if (mBackDays > 999) {
            mBackDays = 999;
        }

        // Pads to three digits: 7 shows as "007", 42 as "042" and 120 as "120".
        mBackView.setText("倒退 " + (mBackDays > 99 ? mBackDays : (mBackDays > 9 ? ("0" + mBackDays) : ("00" + mBackDays))) + " 天");
        // Each change cancels the pending refresh and starts a new 500 ms one, so a burst of taps
        // or a held button triggers a single reload 500 ms after the last change.
        if (mTriggerCountDownTimer != null) {
            mTriggerCountDownTimer.cancel();
            mTriggerCountDownTimer = null;
        }
        mTriggerCountDownTimer = new CountDownTimer(500, 500) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                mTriggerCountDownTimer = null;
                refresh();
            }
        };
        mTriggerCountDownTimer.start();
    }

    private CountDownTimer mTriggerCountDownTimer;

    private CountDownTimer mModifyCountDownTimer;

    /**
     * Each finish applies increment, then reschedules itself with an interval 60 ms shorter as
     * long as that stays at least 20. The intervals run 500, 440, 380, ..., 80, 20, and then stay
     * at 20 ms until the touch ends.
     */
    private void startModifyTimer(final int millis, final int increment) {
        mModifyCountDownTimer = new CountDownTimer(millis, millis) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                mModifyCountDownTimer = null;
                mBackDays = mBackDays + increment;
                updateBackDays();

                startModifyTimer(millis - 60 >= 20 ? millis - 60 : millis, increment);
            }
        };
        mModifyCountDownTimer.start();
    }

    /**
     * 按住按钮时连续改变回退天数,并逐渐加快频率
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so the view still processes the touch and the click and long-click
        // listeners see it.
        switch (event.getAction()) {
            // The first repeated step lands 500 ms after the finger goes down; a quick tap ends
            // before that and counts once through onClick.
            case MotionEvent.ACTION_DOWN:
                if (v.getId() == R.id.increase) {
                    startModifyTimer(500, +1);
                } else {
                    startModifyTimer(500, -1);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (mModifyCountDownTimer != null) {
                    mModifyCountDownTimer.cancel();
                    mModifyCountDownTimer = null;
                }
                break;
            }
        }
        return false;
    }

    public static class AskedAdapter extends RealSquareAdapter {

        AskedFragment fragment;

        public AskedAdapter(AskedFragment fragment) {
            super(fragment);
            this.fragment = fragment;
        }

        @Override
        protected ArrayList<AskData> getNewData(JSONObject response, Boolean isUp) {
            // The total is stored before the superclass parses the rows, so the title update in
            // afterLoading uses the new value.
            fragment.mTotal = response.optInt("total");
            return super.getNewData(response, isUp);
        }

        @Override
        protected void afterLoading() {
            super.afterLoading();
            fragment.updateTitle();
        }

        @Override
        protected String getApi() {
            return "/v1/user/asks_asked";
        }

        @Override
        protected Map<String, Object> getExtraParams() {
            Map<String, Object> params = super.getExtraParams();
            params.put("userId", fragment.mUser.userId);
            // Days become seconds: 3 days send 3 * 24 * 3600 = 259200.
            params.put("back_seconds", fragment.mBackDays * 24 * 3600);
            return params;
        }

    }
}
