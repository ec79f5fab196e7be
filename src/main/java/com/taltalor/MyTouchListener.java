package com.taltalor;

import android.view.MotionEvent;
import android.view.View;

/**
 * Press feedback: the view shrinks a little while pressed and grows back on release or cancel.
 * onTouch never consumes events, so the view's own click handling still runs.
 */
public class MyTouchListener implements View.OnTouchListener {

    private long mDuration;

    public MyTouchListener() {
        this(300);
    }

    protected MyTouchListener(long duration) {
        mDuration = duration;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                v.animate().scaleX(0.95f).scaleY(0.95f).setDuration(mDuration).start();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.animate().scaleX(1f).scaleY(1f).setDuration(mDuration).start();
                break;
        }
        return false;
    }
}
