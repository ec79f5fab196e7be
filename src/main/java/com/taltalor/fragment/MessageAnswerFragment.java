/*
 * Shows the user's answer messages as a timeline. The adapter calls the answer message endpoint,
 * reads the "messages" key and sends a max_like of 10. It shows each message's ask through the
 * shared AskViewHolder, using a provider that turns a MessageData into its AskData. Rows are
 * spaced by transparent dividers of dp8 height, and an empty list uses the nomore_image_message
 * layout.
 */
package com.taltalor.fragment;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltalor.R;
import com.taltalor.model.AskData;
import com.taltalor.model.MessageData;
import com.taltalor.viewholder.AskViewHolder;
import com.taltalor.viewholder.MyViewHolder;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.Map;

public class MessageAnswerFragment extends AbsTimelineFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.list_message;
    }

    @Override
    protected MyRecyclerAdapter getImageSimpleAdapter() {
        return new MessageAdapter();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        AppCompatActivity parent = (AppCompatActivity) getActivity();
        parent.setSupportActionBar(toolbar);
        parent.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        parent.getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Uses the white back icon, the same one DoneFragment uses.
        toolbar.setNavigationIcon(R.drawable.back_white);

        // Shows the activity's title in the custom toolbar title, because the built-in title is
        // turned off above.
        TextView titleView = (TextView) getView().findViewById(R.id.toolbar_title);
        titleView.setText(getActivity().getTitle());
    }

    public static class MessageAdapter extends MyRecyclerAdapter<MessageData> {

        @Override
        protected RecyclerView.ItemDecoration getItemDecoration() {
            // A transparent divider acts only as a gap, here dp8 tall between rows.
            return new HorizontalDividerItemDecoration.Builder(fragment.getActivity())
                    .size(fragment.getResources().getDimensionPixelSize(R.dimen.dp8))
                    .colorResId(R.color.transparent)
                    .build();
        }

        protected String getApi() {
            return "/v1/user/message/answer";
        }

        @Override
        public int getDataItemViewType(int position) {
            return R.layout.main_timeline_item;
        }

        @Override
        protected String getListKey() {
            return "messages";
        }

        @Override
        public MyViewHolder onCreateNomoreViewHolder(ViewGroup parent, int viewType) {
            return new NomoreViewHolder(fragment.getActivity().getLayoutInflater().inflate(viewType, parent, false), this);
        }

        class NomoreViewHolder extends MyRecyclerAdapter.NomoreViewHolder {

            public NomoreViewHolder(View view, MyRecyclerAdapter adapter) {
                super(view, adapter);
            }

            @Override
            public void onBind(int position) {
                super.onBind(position);
                if (nomore != null && mData.size() == 0) {

                }
            }
        }

        /**
         * Forwarded by the view holder below, so the adapter and its rows agree that rows have an
         * item header.
         */
        public boolean hasItemHeader() {
            return true;
        }

        @Override
        protected Map<String, Object> getExtraParams() {
            Map<String, Object> map = super.getExtraParams();
            // Adds max_like = 10 to the shared request parameters.
            map.put("max_like", 10);
            return map;
        }

        @Override
        protected String getDataName() {
            return "回答";
        }

        @Override
        public MyViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            // The provider lets AskViewHolder, which works on AskData, show MessageData items by
            // returning the ask inside each message.
            return new AskViewHolder(fragment.getActivity().getLayoutInflater().inflate(viewType, parent, false), this, new AskViewHolder.AskDataProvider() {
                @Override
                public AskData getItem(int position) {
                    return MessageAdapter.this.getItem(position).ask;
                }
            }) {
                @Override
                public boolean hasItemHeader() {
                    return MessageAdapter.this.hasItemHeader();
                }
            };
        }

        @Override
        public boolean supportShowMore() {
            return true;
        }

        @Override
        protected int getNoMoreId() {
            return R.layout.nomore_image_message;
        }
    }
}
