/*
 * Stand-in for the RevealLayout library (me.yugy.github.reveallayout), which no registry serves: a
 * FrameLayout whose children are shown or hidden, with show/hide animated as a circle clip growing
 * from or shrinking to a point.
 */
package me.yugy.github.reveallayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RevealLayout extends FrameLayout {

    private final Path mPath = new Path();
    private ValueAnimator mAnimator;
    private float mRadius = -1;
    private float mX;
    private float mY;

    public RevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContentShown(boolean shown) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(shown ? VISIBLE : INVISIBLE);
        }
    }

    public void show(int x, int y, int duration) {
        reveal(x, y, 0, maxRadius(x, y), duration, true);
    }

    public void hide(int x, int y, int duration) {
        reveal(x, y, maxRadius(x, y), 0, duration, false);
    }

    private float maxRadius(int x, int y) {
        return (float) Math.hypot(Math.max(x, getWidth() - x), Math.max(y, getHeight() - y));
    }

    /**
     * The content is visible while the clip circle animates from one radius to the other; at the
     * end the clip is dropped and the content is left shown or hidden.
     */
    private void reveal(int x, int y, float from, float to, int duration, final boolean shownAtEnd) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        setContentShown(true);
        mX = x;
        mY = y;
        mRadius = from;
        mAnimator = ValueAnimator.ofFloat(from, to).setDuration(duration);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mRadius = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mRadius = -1;
                setContentShown(shownAtEnd);
                invalidate();
            }
        });
        mAnimator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mRadius < 0) {
            super.dispatchDraw(canvas);
            return;
        }
        mPath.reset();
        mPath.addCircle(mX, mY, mRadius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mPath);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
