package com.taltalor;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A PagerAdapter that works like a list adapter: pages come from getView, and the view of a
 * destroyed page is handed back as convertView for the next page. getCount may be
 * Integer.MAX_VALUE for an endless pager.
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {

    private ArrayList<View> mScrap = new ArrayList<>();

    public abstract View getView(int position, View convertView, ViewGroup container);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View convertView = mScrap.isEmpty() ? null : mScrap.remove(mScrap.size() - 1);
        View view = getView(position, convertView, container);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        mScrap.add(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Every page is rebuilt after notifyDataSetChanged, so new data shows on the pages already
     * made.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
