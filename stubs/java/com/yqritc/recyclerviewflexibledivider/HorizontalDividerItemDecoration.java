/*
 * Stand-in for the RecyclerView-FlexibleDivider library's HorizontalDividerItemDecoration, which
 * no registry serves: leaves a gap below each item and draws the divider (a drawable, a colour, or
 * what a DrawableProvider returns for the position) across the list's width in it. The gap is the
 * size set on the builder, else the drawable's intrinsic height, else 1 px.
 */
package com.yqritc.recyclerviewflexibledivider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class HorizontalDividerItemDecoration extends FlexibleDividerDecoration {

    private final DrawableProvider mProvider;
    private final int mSize;

    private HorizontalDividerItemDecoration(Builder builder) {
        mProvider = builder.mProvider;
        mSize = builder.mSize;
    }

    private int size(Drawable divider) {
        return mSize >= 0 ? mSize : Math.max(divider.getIntrinsicHeight(), 1);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every adapter position gets the gap and the divider, the last item included; the library
        // by default leaves none after the last item unless showLastDivider() is called on its
        // builder.
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            outRect.set(0, 0, 0, 0);
        } else {
            outRect.set(0, 0, 0, size(mProvider.drawableProvider(position, parent)));
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            Drawable divider = mProvider.drawableProvider(position, parent);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getBottom() + params.bottomMargin + (int) child.getTranslationY();
            divider.setBounds(parent.getPaddingLeft(), top,
                    parent.getWidth() - parent.getPaddingRight(), top + size(divider));
            divider.draw(c);
        }
    }

    public static class Builder {

        private final Context mContext;
        private DrawableProvider mProvider;
        private int mSize = -1;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder drawable(int drawableResId) {
            return fixed(mContext.getResources().getDrawable(drawableResId));
        }

        public Builder color(int color) {
            return fixed(new ColorDrawable(color));
        }

        public Builder colorResId(int colorResId) {
            return color(mContext.getResources().getColor(colorResId));
        }

        public Builder drawableProvider(DrawableProvider provider) {
            mProvider = provider;
            return this;
        }

        public Builder size(int size) {
            mSize = size;
            return this;
        }

        public Builder sizeResId(int sizeResId) {
            return size(mContext.getResources().getDimensionPixelSize(sizeResId));
        }

        private Builder fixed(final Drawable drawable) {
            return drawableProvider(new DrawableProvider() {
                @Override
                public Drawable drawableProvider(int position, RecyclerView parent) {
                    return drawable;
                }
            });
        }

        /**
         * When no drawable, colour or provider was set, the provider stays null here; the library
         * instead falls back to the theme's android.R.attr.listDivider drawable.
         */
        public HorizontalDividerItemDecoration build() {
            return new HorizontalDividerItemDecoration(this);
        }
    }
}
