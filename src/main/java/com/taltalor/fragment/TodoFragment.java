package com.taltalor.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.taltalor.AnswerActivity;
import com.taltalor.MainActivity;
import com.taltalor.MessageAnswerActivity;
import com.taltalor.MessageCommentActivity;
import com.taltalor.MessageLikeActivity;
import com.taltalor.MyApp;
import com.taltalor.MyTouchListener;
import com.taltalor.R;
import com.taltalor.model.AskData;
import com.taltalor.util.Http;
import com.taltalor.util.Report;
import com.taltalor.viewholder.AbsSquareViewHolder;
import com.taltalor.viewholder.MyViewHolder;
import com.readystatesoftware.viewbadger.BadgeView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the list and the last-tapped ask; its adapter is a static nested class that reaches back to
 * it through a fragment field.
 */
public class TodoFragment extends AbsEndlessRecyclerFragment {
    /**
     * The ask whose row was last tapped, kept so that a later activity result can remove it; it
     * stays null until a row is tapped.
     */
    private AskData mItem;

    @Override
    protected MyRecyclerAdapter getImageSimpleAdapter() {
        return new TodoAdapter(this);
    }

    /**
     * The index must be read before the item is removed; it is then shifted by the header count to
     * get the adapter position, so with one header row an item at data index 3 is removed from
     * position 4.
     */
    private void removeLocal(AskData item) {
        int index = mAdapter.mData.indexOf(item);

        mAdapter.mData.remove(item);

        mAdapter.notifyItemRemoved(mAdapter.getHeaderCount() + index);
    }

    /**
     * Removes the row at once, then posts the ask's id, wrapped in an askIds array, to the delete
     * endpoint; both callbacks are empty, so the list does not wait for or react to the server's
     * answer.
     */
    private void remove(AskData item) {
        removeLocal(item);

        Map<String, Object> map = new HashMap<>();
        JSONArray askIds = new JSONArray();
        askIds.put(item._id);
        map.put("askIds", askIds);
        JSONObject params = new JSONObject(map);
        Http.postJSONObject(MyApp.getHost() + "/v1/ask/delete", params, new Http.Listener() {
            @Override
            public void onSuccess(JSONObject response) {
            }

            @Override
            public void onFailure(int errorCode, String error) {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1 with result code 1 removes the stored ask, and only locally; any
        // other code, or a null mItem, changes nothing.
        if (requestCode == 1 && mItem != null) {
            if (resultCode == 1) {
                removeLocal(mItem);
            }
        }
    }

    /**
     * Rebinding position 0 makes the header read the unread counts again; before the adapter
     * exists the call does nothing.
     */
    public void updateUnread() {
        if (mAdapter != null) {
            mAdapter.notifyItemChanged(0);
        }
    }

    public static class TodoAdapter extends AbsSquareFragment.SquareAdapter {
        /**
         * Dialog entries in order; the long-press handler maps position 0 to delete and position 1
         * to report, so reordering this array changes what each entry does.
         */
        CharSequence[] items = {"删除", "举报"};
        TodoFragment fragment;

        public TodoAdapter(TodoFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected RecyclerView.ItemDecoration getItemDecoration() {
            // Rows are separated by a divider of size 1 in the list background colour.
            return new HorizontalDividerItemDecoration.Builder(fragment.getActivity())
                    .colorResId(R.color.list_bg)
                    .size(1)
                    .build();
        }

        @Override
        public int getBackgroundColorId() {
            return R.color.list_bg;
        }

        @Override
        protected String getApi() {
            return "/v1/user/asks/todo";
        }

        @Override
        public int getDataItemViewType(int position) {
            return R.layout.main_todo_item;
        }

        @Override
        public MyViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(fragment.getActivity().getLayoutInflater().inflate(viewType, parent, false), this);
        }

        @Override
        public int getHeaderItemViewType() {
            return R.layout.message_header;
        }

        @Override
        public MyViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
            return new HeaderViewHolder(fragment.getActivity().getLayoutInflater().inflate(viewType, parent, false), this);
        }

        @Override
        public MyViewHolder onCreateNomoreViewHolder(ViewGroup parent, int viewType) {
            return new NomoreViewHolder(fragment.getActivity().getLayoutInflater().inflate(viewType, parent, false), this);
        }

        /**
         * Row clicks at adapter level do nothing; rows open the answer screen through their own
         * background listener instead.
         */
        @Override
        public void onClick(int index) {
        }

        class NomoreViewHolder extends MyRecyclerAdapter.NomoreViewHolder {

            public NomoreViewHolder(View view, MyRecyclerAdapter adapter) {
                super(view, adapter);
            }

            @Override
            public void onBind(int position) {
                super.onBind(position);
                if (nomore != null) {

                }
            }
        }

        public static class HeaderViewHolder extends MyViewHolder {
            View like;
            View answer;
            View comment;

            BadgeView like_count;
            BadgeView answer_count;
            BadgeView comment_count;

            MyRecyclerAdapter adapter;

            /**
             * Each entry opens its message screen through the adapter's fragment and gets a red
             * badge of text size 11, placed with margins taken from the dp16 and dp20 dimensions.
             */
            public HeaderViewHolder(View view, final MyRecyclerAdapter adapter) {
                super(view);
                this.adapter = adapter;

                like = view.findViewById(R.id.like);
                like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MessageLikeActivity.start(adapter.fragment);
                    }
                });
                answer = view.findViewById(R.id.answer);
                answer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MessageAnswerActivity.start(adapter.fragment);
                    }
                });
                comment = view.findViewById(R.id.comment);
                comment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MessageCommentActivity.start(adapter.fragment);
                    }
                });

                // badge position 2: top right
                like_count = new BadgeView(adapter.fragment.getActivity(), like);
                like_count.setTextSize(11);
                like_count.setBadgeMargin(adapter.fragment.getResources().getDimensionPixelSize(R.dimen.dp16), adapter.fragment.getResources().getDimensionPixelSize(R.dimen.dp20));
                like_count.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
                like_count.setBadgeBackgroundColor(Color.RED);

                answer_count = new BadgeView(adapter.fragment.getActivity(), answer);
                answer_count.setTextSize(11);
                answer_count.setBadgeMargin(adapter.fragment.getResources().getDimensionPixelSize(R.dimen.dp16), adapter.fragment.getResources().getDimensionPixelSize(R.dimen.dp20));
                answer_count.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
                answer_count.setBadgeBackgroundColor(Color.RED);

                comment_count = new BadgeView(adapter.fragment.getActivity(), comment);
                comment_count.setTextSize(11);
                comment_count.setBadgeMargin(adapter.fragment.getResources().getDimensionPixelSize(R.dimen.dp16), adapter.fragment.getResources().getDimensionPixelSize(R.dimen.dp20));
                comment_count.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
                comment_count.setBadgeBackgroundColor(Color.RED);
            }

            @Override
            public void onBind(int position) {
                super.onBind(position);

                // Counts come from the MainActivity instance at bind time: a count of 5 shows "5",
                // while 0 or less hides the badge, so a count change appears only after a rebind.
                if (MainActivity.getInstance().messageLikeCount > 0) {
                    like_count.setText("" + MainActivity.getInstance().messageLikeCount);
                    like_count.show();
                } else {
                    like_count.hide();
                }

                if (MainActivity.getInstance().messageAnswerCount > 0) {
                    answer_count.setText("" + MainActivity.getInstance().messageAnswerCount);
                    answer_count.show();
                } else {
                    answer_count.hide();
                }

                if (MainActivity.getInstance().messageCommentCount > 0) {
                    comment_count.setText("" + MainActivity.getInstance().messageCommentCount);
                    comment_count.show();
                } else {
                    comment_count.hide();
                }
            }
        }

        /**
         * Row holder for one pending ask; it wires the tap and the long press on the row
         * background.
         */
        class ViewHolder extends AbsSquareViewHolder {
            View background;
            View menu;
            PopupMenu popupMenu;
            PopupMenu popupMenuAvatar;

            ViewHolder(View view, final MyRecyclerAdapter adapter) {
                super(view, adapter);

                background = view.findViewById(R.id.background);
                background.setOnTouchListener(new MyTouchListener());
                background.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clicks on a holder that has no adapter position, such as a row being
                        // removed, are ignored.
                        if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                            // The ask is stored on the fragment before the answer screen starts,
                            // so onActivityResult can remove it afterwards.
                            TodoAdapter.this.fragment.mItem = ViewHolder.this.getItem(getAdapterPosition());
                            AnswerActivity.startTodo(TodoAdapter.this.fragment, TodoAdapter.this.fragment.mItem, view);
                        }
                    }
                });
                background.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                            // The item is captured when the dialog opens, so the chosen action
                            // applies to that ask even if rows move before the choice is made.
                            final AskData item = getItem(getAdapterPosition());
                            new AlertDialog.Builder(TodoAdapter.this.fragment.getActivity())
                                    .setItems(items, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            switch (which) {
                                                case 0:
                                                    TodoAdapter.this.fragment.remove(item);
                                                    break;
                                                case 1:
                                                    Report.showAsker(TodoAdapter.this.fragment.getActivity(), item);
                                                    break;
                                            }
                                        }
                                    })
                                    .show();
                        }

                        // Returning true consumes the long press, so a normal click does not
                        // follow it.
                        return true;
                    }
                });

                menu = view.findViewById(R.id.menu);
                popupMenu = new PopupMenu(TodoAdapter.this.fragment.getActivity(), menu);
                popupMenu.inflate(R.menu.popup_remove_report);

                popupMenuAvatar = new PopupMenu(TodoAdapter.this.fragment.getActivity(), asker_avatar, Gravity.RIGHT);
                popupMenuAvatar.inflate(R.menu.popup_ask);
            }

            @Override
            public void onBind(int position) {
                super.onBind(position);

                AskData item = getItem(position);
                // The time view shows only for asks that have an answerer; otherwise it is removed
                // from the layout.
                if (item.hasAnswerer) {
                    time.setVisibility(View.VISIBLE);
                } else {
                    time.setVisibility(View.GONE);
                }
            }

            @Override
            public AskData getItem(int index) {
                // The item always comes from this holder's current adapter position; the index
                // argument is not used.
                return TodoAdapter.this.getItem(getAdapterPosition());
            }

            @Override
            public void onClick(int index) {
                // Clicks are passed to the adapter, whose onClick does nothing.
                TodoAdapter.this.onClick(index);
            }
        }
    }
}
