package com.taltalor;

import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.umeng.analytics.MobclickAgent;

/**
 * Base of the pushed screens: a rightward swipe that starts at the left edge finishes the
 * activity, as does the up arrow. Also reports the screen to Umeng like every other activity.
 */
public class BaseSwipeBackActivity extends AppCompatActivity {

    /**
     * Where the current touch went down, or -1 when it did not start at the left edge.
     */
    private float mDownX = -1, mDownY;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The edge is 24dp wide.
                mDownX = ev.getX() < 24 * getResources().getDisplayMetrics().density ? ev.getX() : -1;
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - mDownX;
                // A mostly horizontal drag over a third of the screen finishes the activity.
                if (mDownX >= 0 && dx > getWindow().getDecorView().getWidth() / 3
                        && dx > 2 * Math.abs(ev.getY() - mDownY)) {
                    finish();
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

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
}
