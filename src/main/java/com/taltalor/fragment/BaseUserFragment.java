/*
 * Shows a user's profile and featured answers as one non-endless page from "/v1/user/info", sent
 * with the user's id and mIsAdmin. The whole response is parsed into a UserData held in mTempUser,
 * and afterLoading then promotes it to mUser and redraws the first row. If the loaded user is the
 * logged-in one and the host is UserActivity, the page switches to UserSelfActivity and finishes
 * instead of showing rows. Each answer row's like button updates the ask and the profile counts
 * locally and posts the like to the server.
 */
package com.taltalor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltalor.MyApp;
import com.taltalor.PopupLoginActivity;
import com.taltalor.R;
import com.taltalor.UserActivity;
import com.taltalor.UserSelfActivity;
import com.taltalor.model.AskData;
import com.taltalor.model.UserData;
import com.taltalor.util.Http;
import com.taltalor.viewholder.AskViewHolder;
import com.taltalor.viewholder.MyViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 其他用户主页/自己的个人首页 Fragment
 */
public class BaseUserFragment extends AbsTimelineFragment {

    protected UserData mUser = new UserData();
    protected boolean mIsAdmin;
    protected UserData mTempUser;

    /**
     * Parallel with to: the key at each index binds to the view id at the same index, so both
     * arrays must keep the same length and order.
     */
    String[] from = {"askerAvatar", "title", "answer", "answerImageThumb", "likeCount"};

    protected String[] getFrom() {
        return from;
    }

    int[] to = {R.id.asker_avatar, R.id.title, R.id.answer, R.id.answer_image, R.id.like_count};

    protected int[] getTo() {
        return to;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.user;
    }

    @Override
    protected MyRecyclerAdapter getImageSimpleAdapter() {
        return new BaseUserRecyclerAdapter(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.back);

        TextView titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(getActivity().getTitle());

        // Creates a fresh holder of the last position's view type and binds it directly, outside
        // the list's own layout pass; the position is getItemCount() - 1.
        mAdapter.bindViewHolder(mAdapter.createViewHolder(mListView, mAdapter.getItemViewType(mAdapter.getItemCount() - 1)), mAdapter.getItemCount() - 1);
        // Seeds mTempUser with the current user, so it is non-null from here on, even before the
        // first response.
        mTempUser = mUser;
    }

    public static class BaseUserRecyclerAdapter extends AskAdapter {

        BaseUserFragment fragment;

        public BaseUserRecyclerAdapter(BaseUserFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected boolean isEndless() {
            return false;
        }

        @Override
        protected String getListKey() {
            // Rows are read from the response's "featuredAsks" array, the same response that holds
            // the profile fields parsed below.
            return "featuredAsks";
        }

        @Override
        protected String getDataName() {
            return "回答";
        }

        @Override
        protected String getApi() {
            return "/v1/user/info";
        }

        @Override
        protected Map<String, Object> getExtraParams() {
            Map<String, Object> params = super.getExtraParams();
            params.put("userId", fragment.mUser.userId);
            params.put("is_admin", fragment.mIsAdmin);
            return params;
        }

        @Override
        protected ArrayList<AskData> getNewData(JSONObject response, Boolean isUp) {
            // Stays null, and is returned as null, when the activity is gone or finishing or when
            // the page redirects to the self page.
            ArrayList<AskData> newData = null;
            if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                fragment.mTempUser = MyApp.getGson().fromJson(response.toString(), UserData.class);
                fragment.mTempUser.init();
                // TextUtils.equals treats two nulls as equal. A match only redirects inside
                // UserActivity, so the same user shown in another host loads normally.
                if (TextUtils.equals(fragment.mTempUser.userId, MyApp.getInstance().getUserData().userId) && fragment.getActivity() instanceof UserActivity) {
                    fragment.startActivity(new Intent(fragment.getActivity(), UserSelfActivity.class));
                    fragment.getActivity().finish();
                } else {
                    newData = super.getNewData(response, isUp);
                }
            }
            return newData;
        }

        @Override
        public MyViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            // The view type is used as the layout resource to inflate. The provider and
            // hasItemHeader both call back into this adapter, so the holder reads the adapter's
            // current item at a given index.
            return new BaseUserViewHolder(fragment.getActivity().getLayoutInflater().inflate(
                    viewType, parent, false), this, new AskViewHolder.AskDataProvider() {
                @Override
                public AskData getItem(int index) {
                    return BaseUserRecyclerAdapter.this.getItem(index);
                }
            }) {
                @Override
                public boolean hasItemHeader() {
                    return BaseUserRecyclerAdapter.this.hasItemHeader();
                }
            };
        }

        @Override
        public MyViewHolder onCreateNomoreViewHolder(ViewGroup parent, int viewType) {
            return new NomoreViewHolder(fragment.getActivity().getLayoutInflater().inflate(
                    viewType, parent, false), this);
        }

        @Override
        protected void afterLoading() {
            super.afterLoading();
            // mTempUser is replaced each time a response is parsed, so after a load the profile
            // comes from the latest response; row 0 is redrawn to show it.
            if (fragment.mTempUser != null) {
                fragment.mUser = fragment.mTempUser;
                notifyItemChanged(0);
            }
        }

        class NomoreViewHolder extends AbsEndlessRecyclerFragment.MyRecyclerAdapter.NomoreViewHolder {
            public NomoreViewHolder(View itemView, MyRecyclerAdapter adapter) {
                super(itemView, adapter);
            }

            @Override
            public void onBind(int position) {
                super.onBind(position);
                if (nomore != null) {
                    int stats_answer = fragment.mUser.stats_answer;
                    if (mData.size() == stats_answer) {
                    }
                }

            }
        }

        public class BaseUserViewHolder extends AskViewHolder {

            BaseUserViewHolder(View itemView, AbsEndlessRecyclerFragment.MyRecyclerAdapter adapter, AskDataProvider askDataProvider) {
                super(itemView, adapter, askDataProvider);
                like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Guests are sent to the login popup and nothing is changed locally.
                        if (MyApp.getInstance().isGuest()) {
                            PopupLoginActivity.start(fragment);
                        } else {
                            // NO_POSITION means the holder is no longer bound to an adapter position.
                            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                                // The like is applied locally first. The current user goes to the
                                // front of the like list, the ask is marked liked, its count and
                                // the profile's stats_beliked each rise by one, and the whole list
                                // is redrawn.
                                final AskData askData = BaseUserRecyclerAdapter.this.getItem(getAdapterPosition());
                                ArrayList<UserData> likeData = askData.like;
                                likeData.add(0, MyApp.getInstance().getUserData());
                                askData.liked = true;
                                askData.likeCount++;

                                fragment.mUser.stats_beliked ++;
                                fragment.mAdapter.notifyDataSetChanged();

                                final Map<String, Object> params = new HashMap<>();
                                params.put("askId", askData._id);
                                // Both callbacks are empty, so the local changes above stay as
                                // they are whatever the server replies.
                                Http.post(MyApp.getHost() + "/v1/ask/like", params, new Http.Listener() {
                                    @Override
                                    public void onSuccess(JSONObject response) {

                                    }

                                    @Override
                                    public void onFailure(int statusCode, String error_msg) {

                                    }
                                });
                            }
                        }
                    }
                });
            }

        }
    }
}
