/*
 * Gives a CardView pressed feedback by animating its elevation and background colour. On a press,
 * the card rises to 8dp and its colour fades from 0xfffafafa to white, each animation starting
 * from wherever the card currently is. Lifting the finger, cancelling, or dragging outside the
 * original bounds calls stop() once. stop() lowers the card to 2dp and reverses the colour, each
 * delayed until the press animation would have finished. onTouch never consumes events, so the
 * view's own click handling still runs.
 */
package com.taltalor;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.CardView;
import android.view.MotionEvent;
import android.view.View;

public class CardListener implements View.OnTouchListener {

    /**
     * One dp in pixels, read when the field is initialised, so MyApp's instance must already exist
     * when a CardListener is built.
     */
    private int dp1 = MyApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dp1);

    private CardView mCardView;
    /**
     * animator raises elevation, animator2 lowers it, animator3 runs the press colour and
     * animator4 the release colour.
     */
    private ObjectAnimator animator, animator2, animator3, animator4;
    /**
     * Guards stop() so the release animations start only once per press, even when a move, up and
     * cancel all arrive.
     */
    private boolean stopped;
    /**
     * The view's bounds in parent coordinates at the moment of the press, used later to detect a
     * drag outside.
     */
    private Rect rect;

    public CardListener(CardView cardView) {
        this.mCardView = cardView;
        animator = ObjectAnimator.ofFloat(mCardView, "cardElevation", dp1 * 8);
        animator2 = ObjectAnimator.ofFloat(mCardView, "cardElevation", dp1 * 2);
        animator3 = ObjectAnimator.ofObject(mCardView, "cardBackgroundColor",
                new ArgbEvaluator(), 0xfffafafa, Color.WHITE);
        animator4 = ObjectAnimator.ofObject(mCardView, "cardBackgroundColor",
                new ArgbEvaluator(), Color.WHITE, 0xfffafafa);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                animator2.cancel();
                // Starting from the current elevation lets an interrupted lowering turn straight
                // back up without a jump.
                animator.setFloatValues(mCardView.getCardElevation(), dp1 * 8);
                animator.setDuration(500);
                animator.start();
                rect = new Rect(v.getLeft(), v.getTop(),
                        v.getRight(), v.getBottom());
                stopped = false;
                // If the press colour is still running, it restarts from the colour already
                // reached; at fraction 0.5 that is the midpoint between 0xfffafafa and white.
                if (animator3.isRunning()) {
                    animator3.setIntValues((Integer) new ArgbEvaluator().evaluate(
                            animator3.getAnimatedFraction(), 0xfffafafa, Color.WHITE), Color.WHITE);
                    animator4.cancel();
                    animator3.start();
                } else if (animator4.isRunning()) {
                    // A running release animation at fraction f shows evaluate(f, WHITE,
                    // 0xfffafafa), so the press colour restarts from exactly that colour.
                    animator3.setIntValues((Integer) new ArgbEvaluator().evaluate(
                            animator4.getAnimatedFraction(), Color.WHITE, 0xfffafafa), Color.WHITE);
                    animator4.cancel();
                    animator3.start();
                } else {
                    // When nothing is running, an unstarted animator4 means a fresh press. A
                    // started but not yet running animator4 is still in its delay, so the colour
                    // is still white and cancelling it is enough.
                    if (!animator4.isStarted()) {
                        animator4.cancel();
                        animator3.setIntValues(0xfffafafa, Color.WHITE);
                        animator3.start();
                    } else {
                        animator4.cancel();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stop();
                break;
            case MotionEvent.ACTION_UP:
                stop();
                break;
            case MotionEvent.ACTION_MOVE:
                // Event coordinates are relative to the view, so adding left and top puts them in
                // the same parent space as rect.
                if (!rect.contains(v.getLeft() + (int) event.getX(),
                        v.getTop() + (int) event.getY())) {
                    stop();
                }
                break;
        }
        return false;
    }

    public void stop() {
        if (!stopped) {
            stopped = true;
            // Waits out the rest of the 500ms rise; if the rise is at fraction 0.4, the lowering
            // starts after 300ms.
            animator2.setStartDelay((long) ((1f - animator.getAnimatedFraction()) * 500));
            animator2.start();
            animator4.setStartDelay((long) ((1f - animator3.getAnimatedFraction()) * 500));
            animator4.start();
        }
    }

    /**
     * Ends all four animators in order, jumping each to its end value.
     */
    public void reset() {
        animator.end();
        animator2.end();
        animator3.end();
        animator4.end();
    }
}
