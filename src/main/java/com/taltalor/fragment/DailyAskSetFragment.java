/*
 * A daily variant of the ask-set screen. It sends the same "/v1/ask/set" request with askSetId,
 * but shows rows with the daily item layout, 8 dp transparent gaps and the list_bg background. A
 * date and weekday header follows the first visible row's askDate as the list scrolls.
 * super.onViewCreated still fills the toolbar, so this layout must contain toolbar and
 * toolbar_title as well as date and day.
 */
package com.taltalor.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.taltalor.R;
import com.taltalor.model.AskData;
import com.taltalor.util.MyPrettyTime;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.Date;
import java.util.Map;

public class DailyAskSetFragment extends AskSetFragment {

    TextView date;
    TextView day;

    @Override
    protected int getLayoutId() {
        return R.layout.daily_ask_set;
    }

    @Override
    protected MyRecyclerAdapter getImageSimpleAdapter() {
        return new RealSquareAdapter(this) {
            @Override
            protected String getApi() {
                return "/v1/ask/set";
            }

            @Override
            protected Map<String, Object> getExtraParams() {
                Map<String, Object> params = super.getExtraParams();
                params.put("askSetId", askSetData._id);
                return params;
            }


            @Override
            protected RecyclerView.ItemDecoration getItemDecoration() {
                // A transparent divider draws nothing and only leaves an 8 dp gap between rows.
                return new HorizontalDividerItemDecoration.Builder(fragment.getActivity())
                        .color(DailyAskSetFragment.this.getResources().getColor(R.color.transparent))
                        .sizeResId(R.dimen.dp8)
                        .build();
            }

            @Override
            public int getBackgroundColorId() {
                return R.color.list_bg;
            }

            @Override
            public int getDataItemViewType(int position) {
                // Every data row gets the same view type, the daily item layout.
                return R.layout.daily_ask_set_item;
            }

        };
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        date = (TextView) view.findViewById(R.id.date);
        day = (TextView) view.findViewById(R.id.day);

        // The header is refreshed on every scroll callback, using the first visible position.
        mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                updateTitle();
            }
        });
    }

    private void updateTitle() {
        // Nothing is updated once the fragment is no longer attached to an activity.
        if (getActivity() != null) {
            if (mLinearLayoutManager instanceof LinearLayoutManager) {
                // The first visible row is the loading row (no ask, so no date) until the first
                // page arrives: RecyclerView 28 also calls onScrolled after each layout.
                AskData first = (AskData) mAdapter.getItem(((LinearLayoutManager) mLinearLayoutManager).findFirstVisibleItemPosition());
                // A null date is passed on to both formatters rather than skipped.
                Date askDate = first == null ? null : first.askDate;
                date.setText(MyPrettyTime.formatDaily(askDate));
                day.setText(MyPrettyTime.formatDailyDay(askDate));
            } else {
                // Without a linear layout manager there is no first visible position, so the
                // activity title is set to a fixed text instead.
                getActivity().setTitle("回答详情");
            }
        }
    }
}
