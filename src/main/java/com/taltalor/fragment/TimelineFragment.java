/*
 * Timeline screen that uses the main_timeline layout and the peter_river color as its primary
 * color.
 */
package com.taltalor.fragment;

import com.taltalor.R;

public class TimelineFragment extends AbsTimelineFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.main_timeline;
    }

    @Override
    public int getPrimaryColorId() {
        return R.color.peter_river;
    }
}
