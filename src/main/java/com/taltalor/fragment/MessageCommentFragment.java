/*
 * Lists comment notifications. Each row shows who wrote the comment, whether it was on an answer
 * or a reply to another comment, the quoted text, the comment itself and its time. The adapter
 * calls the comment message endpoint, reads the "messages" key, and separates rows with 1-pixel
 * transparent dividers. Tapping a row opens the ask's info page and tapping the nickname opens the
 * writer's page, and both look up the item by its adapter position at tap time.
 */
package com.taltalor.fragment;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltalor.AskInfoActivity;
import com.taltalor.R;
import com.taltalor.UserActivity;
import com.taltalor.model.MessageCommentData;
import com.taltalor.viewholder.MyViewHolder;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

public class MessageCommentFragment extends AbsTimelineFragment {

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
        toolbar.setNavigationIcon(R.drawable.back_white);

        TextView titleView = (TextView) getView().findViewById(R.id.toolbar_title);
        titleView.setText(getActivity().getTitle());
    }

    public static class MessageAdapter extends MyRecyclerAdapter<MessageCommentData> {

        @Override
        protected RecyclerView.ItemDecoration getItemDecoration() {
            // The size is given in pixels, so rows are separated by an invisible 1-pixel gap.
            return new HorizontalDividerItemDecoration.Builder(fragment.getActivity())
                    .size(1)
                    .colorResId(R.color.transparent)
                    .build();
        }

        protected String getApi() {
            return "/v1/user/message/comment";
        }

        @Override
        public int getDataItemViewType(int position) {
            return R.layout.main_comment_message_item;
        }

        @Override
        protected String getListKey() {
            return "messages";
        }

        @Override
        protected String getDataName() {
            return "消息";
        }

        @Override
        public MyViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(fragment.getActivity().getLayoutInflater().inflate(viewType, parent, false));
        }

        public class ViewHolder extends MyViewHolder {
            TextView nickname;
            TextView type;
            TextView quote;
            TextView content;
            TextView time;

            ViewHolder(View view) {
                super(view);

                // Opens the ask the comment belongs to. NO_POSITION means no current position, so
                // the tap is ignored.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                            AskInfoActivity.start(fragment, getItem(getAdapterPosition()).ask);
                        }
                    }
                });

                nickname = (TextView) itemView.findViewById(R.id.nickname);
                // The nickname has its own listener, so a tap on it opens the writer's page
                // instead of the ask.
                nickname.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                            UserActivity.start(fragment, getItem(getAdapterPosition()).comment.user);
                        }
                    }
                });
                type = (TextView) itemView.findViewById(R.id.type);
                quote = (TextView) itemView.findViewById(R.id.quote);
                content = (TextView) itemView.findViewById(R.id.content);
                time = (TextView) itemView.findViewById(R.id.time);
            }

            @Override
            public void onBind(int position) {
                super.onBind(position);

                MessageCommentData data = getItem(position);

                bindView(nickname, data.comment.user.nickname);
                // A null replyComment._id marks a comment made directly on an answer, and the
                // quote then shows the ask's answer. Otherwise it is a reply, and the quote shows
                // the replied comment's text. replyComment itself is always dereferenced here, so
                // it must not be null.
                bindView(type, data.comment.replyComment._id == null ? "评论了回答" : "回复了评论");
                if (data.comment.replyComment._id == null) {
                    bindView(quote, data.ask.answer);
                } else {
                    bindView(quote, data.comment.replyComment.content);
                }
                bindView(content, data.comment.content);
                // The time is shown as the string the server sent.
                bindView(time, data.time);
            }
        }

        @Override
        public boolean supportShowMore() {
            return true;
        }

        @Override
        protected int getNoMoreId() {
            // Layout used when the list has no more items, the same one used for answer messages.
            return R.layout.nomore_image_message;
        }
    }
}
