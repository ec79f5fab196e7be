/*
 * Stand-in for the RecyclerView-FlexibleDivider library's FlexibleDividerDecoration, which no
 * registry serves: the base of the divider decorations, holding the interface through which an
 * adapter chooses the divider drawn below each position.
 */
package com.yqritc.recyclerviewflexibledivider;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;

public abstract class FlexibleDividerDecoration extends RecyclerView.ItemDecoration {

    public interface DrawableProvider {
        Drawable drawableProvider(int position, RecyclerView parent);
    }
}
