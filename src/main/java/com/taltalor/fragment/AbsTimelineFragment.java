/*
 * Base for timeline screens: shows the statuses from the home timeline endpoint as an endless
 * list, each row drawn by AskViewHolder. The adapter requests up to 10 likers per item and spaces
 * rows with an 8dp transparent gap. Each status is mapped to its embedded ask, so the ask row code
 * can render it.
 */
package com.taltalor.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.taltalor.R;
import com.taltalor.model.AskData;
import com.taltalor.model.StatusData;
import com.taltalor.viewholder.AskViewHolder;
import com.taltalor.viewholder.MyViewHolder;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.Map;

public abstract class AbsTimelineFragment extends AbsEndlessRecyclerFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.main_timeline;
    }

    @Override
    protected MyRecyclerAdapter getImageSimpleAdapter() {
        return new TimelineRecyclerAdapter();
    }

    public static class TimelineRecyclerAdapter extends AbsEndlessRecyclerFragment.MyRecyclerAdapter<StatusData> {
        @Override
        protected RecyclerView.ItemDecoration getItemDecoration() {
            // The divider is transparent, so it only adds 8dp of space between rows.
            return new HorizontalDividerItemDecoration.Builder(fragment.getActivity()).size(fragment.getResources().getDimensionPixelSize(R.dimen.dp8)).colorResId(R.color.transparent).build();
        }

        public boolean hasItemHeader() {
            return true;
        }

        protected Map<String, Object> getExtraParams() {
            Map<String, Object> params = super.getExtraParams();
            // Caps likers per item at 10, on top of the base class's paging parameters.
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
            // The layout id is also the view type that onCreateDataViewHolder inflates.
            return R.layout.main_timeline_item;
        }


        @Override
        public MyViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            return new AskViewHolder(fragment.getActivity().getLayoutInflater().inflate(viewType, parent, false), this, new AskViewHolder.AskDataProvider() {
                @Override
                public AskData getItem(int index) {
                    // The holder works on AskData, so each status is unwrapped to its ask here.
                    return TimelineRecyclerAdapter.this.getItem(index).ask;
                }
            }) {
                @Override
                public boolean hasItemHeader() {
                    // Forwards the adapter's header flag, which is always true here, so the holder
                    // sees the same setting as the adapter.
                    return TimelineRecyclerAdapter.this.hasItemHeader();
                }
            };
        }

    }


}
