/*
 * Shows one question as a header row, followed by a paginated list of its answers loaded from the
 * original-answers endpoint. The question arrives as a serialized AskData in the activity intent
 * and is then refetched by id, replacing the shared mItem and redrawing position 0. Each page
 * response carries a relay count, which goes into mRelayCount, into the activity result for the
 * caller, into the header's counter and into the title. The title switches to a position counter
 * once the header is scrolled off. Admin users also get a menu for changing the question's
 * category on the server.
 */
package com.taltalor.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltalor.AnswerActivity;
import com.taltalor.MyApp;
import com.taltalor.R;
import com.taltalor.model.AskData;
import com.taltalor.model.StatusData;
import com.taltalor.util.CategoryUtil;
import com.taltalor.util.Http;
import com.taltalor.util.MyToast;
import com.taltalor.util.Report;
import com.taltalor.viewholder.AbsSquareViewHolder;
import com.taltalor.viewholder.MyViewHolder;
import com.yqritc.recyclerviewflexibledivider.FlexibleDividerDecoration;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OriginalFragment extends AbsTimelineFragment {

    /**
     * The question being shown. The header holder reads it through getItem, and getAskInfo swaps
     * it for the server copy.
     */
    private AskData mItem;

    /**
     * Starts as the count from the intent item, then is overwritten by the relayCount of every
     * page response.
     */
    private int mRelayCount;

    /**
     * One result intent is reused, so every page load updates the same "count" extra returned to
     * the caller.
     */
    private Intent mIntent = new Intent();

    @Override
    protected int getLayoutId() {
        return R.layout.original;
    }

    @Override
    protected MyRecyclerAdapter getImageSimpleAdapter() {
        return new OriginalRecyclerAdapter(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity must be started with an AskData under "item". Without it, mItem is null and
        // the next line throws.
        mItem = (AskData) getActivity().getIntent().getSerializableExtra("item");
        mRelayCount = mItem.relayCount;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.back_white);

        // The title depends on the visible range, so it is recomputed on every scroll step.
        mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                updateTitle();
            }
        });

        // Creates a holder for the last adapter position and binds it outside the RecyclerView.
        // The holder is thrown away, so only the side effects of binding count.
        mAdapter.bindViewHolder(mAdapter.createViewHolder(mListView,
                mAdapter.getItemViewType(mAdapter.getItemCount() - 1)), mAdapter.getItemCount() - 1);

        // Runs after the list and adapter exist, so the success callback can notify position 0.
        getAskInfo();
    }

    /**
     * On success the whole mItem is replaced and init is called on it. Only the header row is
     * redrawn, and a failure keeps the copy that came with the intent.
     */
    protected void getAskInfo() {
        Map<String, Object> params = new HashMap<>();
        params.put("_id", mItem._id);
        Http.get(MyApp.getHost() + "/v1/ask/question/info", params, new Http.Listener() {
            @Override
            public void onSuccess(JSONObject response) {
                mItem = MyApp.getGson().fromJson(response.toString(), AskData.class);
                mItem.init();
                if (mAdapter != null) {
                    mAdapter.notifyItemChanged(0);
                }
            }

            @Override
            public void onFailure(int errorCode, String error) {
                // nothing really
            }
        });
    }

    private void updateTitle() {
        // Also called from the load callback, which can run after the fragment is detached, hence
        // the activity check.
        if (getActivity() != null) {
            // A first visible position above 0 means the header is off screen. Then the title
            // counts answers. For example, last visible position 5 with 12 relays gives "4/12 - "
            // plus the question title, because the header takes position 0.
            if (mLinearLayoutManager instanceof LinearLayoutManager &&
                    ((LinearLayoutManager) mLinearLayoutManager)
                            .findFirstVisibleItemPosition() > 0) {
                getActivity().setTitle(
                        ((LinearLayoutManager) mLinearLayoutManager)
                                .findLastVisibleItemPosition() - 1
                                + "/" + mRelayCount + " - " + mItem.title);
            } else {
                getActivity().setTitle("问题详情");
            }
            ((TextView) getView().findViewById(R.id.toolbar_title)).setText(getActivity().getTitle());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result code 1 for request 1 reloads the list; other results are ignored.
        if (requestCode == 1 && resultCode == 1) {
            refresh();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.action_original, menu);

        // The category group is made visible only for admin users; otherwise it keeps whatever
        // visibility the menu resource gives it.
        if (MyApp.getInstance().getUserData().isAdmin) {
            menu.setGroupVisible(R.id.group_category, true);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_report:
                Report.showAsker(getActivity(), mItem);
                return true;
            case R.id.action_category:
                showCategoryPopup();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showCategoryPopup() {
        // A negative category is shown as uncategorized. Any other value indexes CategoryUtil's
        // array, so it must be below that array's length.
        new AlertDialog.Builder(getActivity())
                .setTitle("当前分类：" + (mItem.category < 0 ? "未分类" : CategoryUtil.getCategories()[mItem.category]))
                .setItems(CategoryUtil.getCategories(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        // The tapped index is posted as the new category for this question's id.
                        Map<String, Object> params = new HashMap<>();
                        params.put("askId", mItem._id);
                        params.put("category", which);
                        Http.post(MyApp.getHost() + "/v1/ask/category", params, new Http.Listener() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                mItem.category = which;
                                // The response arrives asynchronously, so the toast is shown only
                                // if the activity still exists and is not finishing.
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    MyToast.show(getActivity(), "移动到分类：" + CategoryUtil.getCategories()[which]);
                                }
                            }

                            @Override
                            public void onFailure(int errorCode, String error) {
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    MyToast.show(getActivity(), "移动失败");
                                }
                            }
                        });
                    }
                }).show();
    }

    /**
     * Also acts as the divider's drawable provider, so the header row can get a different divider
     * from the answer rows.
     */
    public static class OriginalRecyclerAdapter extends TimelineRecyclerAdapter
            implements FlexibleDividerDecoration.DrawableProvider {

        /**
         * Held directly because the holders and callbacks below read and write the fragment's
         * mItem, mRelayCount, mIntent and mListView.
         */
        OriginalFragment fragment;

        OriginalRecyclerAdapter(OriginalFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public int getBackgroundColorId() {
            return R.color.white;
        }

        @Override
        protected RecyclerView.ItemDecoration getItemDecoration() {
            return new HorizontalDividerItemDecoration.Builder(fragment.getActivity()).drawableProvider(this).build();
        }

        @Override
        public boolean hasItemHeader() {
            return false;
        }

        @Override
        protected String getDataName() {
            return "回答";
        }

        @Override
        protected String getApi() {
            return "/v1/ask/original/answers";
        }

        @Override
        protected Map<String, Object> getExtraParams() {
            Map<String, Object> params = super.getExtraParams();
            // Answers are requested for originalAskId when the question has one, else for its own
            // _id. If both are empty, the parameter is left out.
            if (!TextUtils.isEmpty(fragment.mItem.originalAskId)) {
                params.put("originalAskId", "" + fragment.mItem.originalAskId);
            } else if (!TextUtils.isEmpty(fragment.mItem._id)) {
                params.put("originalAskId", "" + fragment.mItem._id);
            }
            return params;
        }

        @Override
        protected void afterLoading() {
            super.afterLoading();
            // getAskInfo may have replaced mItem with a copy whose relayCount differs, so the
            // latest page's count is written back.
            fragment.mItem.relayCount = fragment.mRelayCount;
            // findViewHolderForAdapterPosition returns null when the header is not laid out. Then
            // only the item field is updated, and the next bind shows it.
            HeaderViewHolder viewHolder = (HeaderViewHolder) fragment.mListView
                    .findViewHolderForAdapterPosition(0);
            if (viewHolder != null) {
                viewHolder.relay_count.setText("" + fragment.mRelayCount);
            }
            fragment.updateTitle();
        }

        @Override
        protected ArrayList<StatusData> getNewData(JSONObject response, Boolean isUp) {
            // optInt gives 0 when the key is absent. The count is stored before the base class
            // parses the page, and it is published as result code 1 with the "count" extra.
            fragment.mRelayCount = response.optInt("relayCount");
            fragment.mIntent.putExtra("count", fragment.mRelayCount);
            // The page can arrive after the fragment left its activity; there is no result to set then.
            Activity activity = fragment.getActivity();
            if (activity != null) {
                activity.setResult(1, fragment.mIntent);
            }
            return super.getNewData(response, isUp);
        }

        @Override
        public Drawable drawableProvider(int position, RecyclerView parent) {
            // Position 0 is the header, which gets an empty ColorDrawable as its divider, so no
            // line is drawn beneath it.
            return position == 0 ? new ColorDrawable() : fragment.getResources().getDrawable(R.drawable.list_divider);
        }

        @Override
        public int getDataItemViewType(int position) {
            return R.layout.original_item;
        }

        @Override
        public int getHeaderItemViewType() {
            return R.layout.original_header;
        }

        @Override
        public MyViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
            // The header holder is given this adapter so that AbsSquareViewHolder can reach it.
            return new HeaderViewHolder(fragment.getActivity().getLayoutInflater()
                    .inflate(viewType, parent, false), this);
        }

        class HeaderViewHolder extends AbsSquareViewHolder {

            View btn_answer;

            HeaderViewHolder(View view, MyRecyclerAdapter adapter) {
                super(view, adapter);

                btn_answer = view.findViewById(R.id.btn_answer);
                btn_answer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the answer screen for the current question, with the tapped view
                        // passed along.
                        AnswerActivity.startDone(fragment, fragment.mItem, v);
                    }
                });
                // A long press copies the title as plain text and shows it in a toast. Returning
                // true stops a normal click from also firing.
                title.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                            ClipboardManager clipboard = (ClipboardManager) fragment.getActivity()
                                    .getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("taltalor", getItem(getAdapterPosition()).title);
                            clipboard.setPrimaryClip(clip);
                            MyToast.show(fragment.getActivity(), "已复制：\n\n" + getItem(getAdapterPosition()).title);
                        }
                        return true;
                    }
                });
            }

            @Override
            public void onBind(int position) {
                super.onBind(position);

                AskData ask = getItem(position);

                // The title image is shown only when the question has one; otherwise it is removed
                // from layout with GONE.
                if (ask.titleImage != null) {
                    title_image.setVisibility(View.VISIBLE);
                } else {
                    title_image.setVisibility(View.GONE);
                }
            }

            @Override
            public void onClick(int i) {

            }

            /**
             * The index is ignored: the header always shows fragment.mItem, so it reflects the
             * server copy after getAskInfo replaces it.
             */
            @Override
            public AskData getItem(int i) {
                return fragment.mItem;
            }
        }
    }
}
