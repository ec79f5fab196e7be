/*
 * Shows the square feed filtered by one category and reports that category's color and subtitle to
 * the host. The selected index is sent as the "category" request parameter and indexes the arrays
 * from CategoryUtil. updateCategory stores a new index, reloads the feed and, inside MainActivity,
 * recolors the action bar.
 */
package com.taltalor.fragment;

import android.content.Intent;
import android.view.MenuItem;

import com.taltalor.DynamicSubTitle;
import com.taltalor.MainActivity;
import com.taltalor.PopupCreateActivity;
import com.taltalor.R;
import com.taltalor.util.CategoryUtil;

import java.util.Map;

public class SquareWaterFragment extends AbsSquareFragment implements DynamicSubTitle {
    /**
     * Index into CategoryUtil's arrays; starts at 0, and a value outside their bounds makes
     * getPrimaryColorId and getSubTitle throw.
     */
    private int mCategory;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handle;
        switch (item.getItemId()) {
            case R.id.create:
                PopupCreateActivity.start(this);
                handle = true;
                break;
            default:
                handle = super.onOptionsItemSelected(item);
                break;
        }
        return handle;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with result code 1 reloads the feed.
        if (requestCode == 1 && resultCode == 1) {
            refresh();
        }
    }

    @Override
    protected MyRecyclerAdapter getImageSimpleAdapter() {
        return new RealSquareAdapter(this) {
            @Override
            protected Map<String, Object> getExtraParams() {
                Map<String, Object> extra = super.getExtraParams();
                // Read on each request, so the refresh in updateCategory already sends the new
                // category.
                extra.put("category", mCategory);
                return extra;
            }
        };
    }

    public void updateCategory(int category) {
        this.mCategory = category;
        refresh();
        // Only a MainActivity host has its action bar recolored; other hosts just get the
        // refreshed feed.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updateActionBarColor();
        }
    }

    @Override
    public int getPrimaryColorId() {
        return CategoryUtil.getCategoryColorIds()[mCategory];
    }

    @Override
    public String getSubTitle() {
        return CategoryUtil.getCategories()[mCategory];
    }
}
