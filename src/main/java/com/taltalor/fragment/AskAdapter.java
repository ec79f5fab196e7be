/*
 * Adapter for an endless list of asks loaded from the home timeline endpoint under the "statuses"
 * key, requesting up to 10 likers per ask. Rows use main_timeline_item and AskViewHolder, which
 * reads each ask straight from this adapter by index. An 8dp transparent divider spaces the rows.
 */
package com.taltalor.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.taltalor.R;
import com.taltalor.model.AskData;
import com.taltalor.viewholder.AskViewHolder;
import com.taltalor.viewholder.MyViewHolder;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.Map;

public class AskAdapter extends AbsEndlessRecyclerFragment.MyRecyclerAdapter<AskData> {
    @Override
    protected RecyclerView.ItemDecoration getItemDecoration() {
        // Transparent color, so the divider only adds spacing.
        return new HorizontalDividerItemDecoration.Builder(fragment.getActivity()).size(fragment.getResources().getDimensionPixelSize(R.dimen.dp8)).colorResId(R.color.transparent).build();
    }

    public boolean hasItemHeader() {
        return true;
    }

    protected Map<String, Object> getExtraParams() {
        Map<String, Object> params = super.getExtraParams();
        params.put("max_like", 10);
        return params;
    }

    @Override
    protected String getDataName() {
        return "回答";
    }

    @Override
    protected String getApi() {
        return "/v1/timeline/home";
    }

    @Override
    protected String getListKey() {
        return "statuses";
    }


    public int getDataItemViewType(int position) {
        // Returns the layout id as the view type; onCreateDataViewHolder inflates that id.
        return R.layout.main_timeline_item;
    }


    @Override
    public MyViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
        return new AskViewHolder(fragment.getActivity().getLayoutInflater().inflate(viewType, parent, false), this, new AskViewHolder.AskDataProvider() {
            @Override
            public AskData getItem(int index) {
                // Items are already AskData, so the provider returns them as they are, with no
                // unwrapping step.
                return AskAdapter.this.getItem(index);
            }
        }) {
            @Override
            public boolean hasItemHeader() {
                return AskAdapter.this.hasItemHeader();
            }
        };
    }

}
