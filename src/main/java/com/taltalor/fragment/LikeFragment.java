/*
 * Lists the users who liked one ask, which arrives as the "askData" intent extra. The adapter
 * calls the like endpoint with that ask's id, reads the users under the "likers" key, and binds
 * each one to a row with an avatar and a nickname. Tapping the avatar opens the user's page, and
 * tapping the front of the row starts AskActivity with the user and the avatar view. The toolbar
 * shows a back icon and the activity's title.
 */
package com.taltalor.fragment;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalor.AskActivity;
import com.taltalor.R;
import com.taltalor.UserActivity;
import com.taltalor.model.AskData;
import com.taltalor.model.UserData;
import com.taltalor.viewholder.MyViewHolder;

import java.util.Map;

public class LikeFragment extends AbsSquareFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.like;
    }

    /**
     * Holds the ask whose likers are listed; only its _id is sent in requests.
     */
    protected AskData askData = new AskData();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Replaces the default with the intent extra before super.onCreate runs; getExtraParams
        // later reads _id from it.
        askData = (AskData) getActivity().getIntent().getSerializableExtra("askData");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected MyRecyclerAdapter getImageSimpleAdapter() {
        return new LikeAdapter(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        AppCompatActivity parent = (AppCompatActivity) getActivity();
        parent.setSupportActionBar(toolbar);
        parent.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        parent.getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.back);

        // Looks up the title inside the toolbar and shows the activity's title there, because the
        // built-in toolbar title is turned off above.
        TextView titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(getActivity().getTitle());
    }

    /**
     * Binds UserData items from the like endpoint to avatar-and-nickname rows.
     */
    public static class LikeAdapter extends MyRecyclerAdapter<UserData> {
        LikeFragment fragment;

        public LikeAdapter(LikeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public int getBackgroundColorId() {
            return R.color.white;
        }

        @Override
        protected String getListKey() {
            return "likers";
        }

        @Override
        protected String getDataName() {
            return "赞";
        }

        @Override
        protected String getApi() {
            return "/v1/ask/like";
        }

        @Override
        protected Map<String, Object> getExtraParams() {
            Map<String, Object> map = super.getExtraParams();
            // Adds the ask id to the shared parameters so the server returns likers for that one
            // ask.
            map.put("askId", fragment.askData._id);
            return map;
        }

        @Override
        public int getDataItemViewType(int position) {
            // Every row uses one view type, and that type is the layout id itself, so
            // onCreateDataViewHolder can inflate viewType directly.
            return R.layout.ask_like_item;
        }

        @Override
        public MyViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(fragment.getActivity().getLayoutInflater().inflate(viewType, parent, false));
        }

        class ViewHolder extends MyViewHolder {
            ImageView avatar;
            TextView nickname;
            View front;

            ViewHolder(View view) {
                super(view);

                avatar = (ImageView) view.findViewById(R.id.avatar);
                nickname = (TextView) view.findViewById(R.id.nickname);
                front = view.findViewById(R.id.front);
            }

            @Override
            public void onBind(int position) {
                super.onBind(position);

                // The user is captured when the row is bound, so both click listeners act on the
                // item the row showed at bind time.
                final UserData user = getItem(position);

                bindViewAutoRadius(avatar, user.avatar, R.drawable.avatar_round);
                bindView(nickname, user.nickname);

                front.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the row front passes the avatar view along with the user, so
                        // AskActivity gets the image that was tapped.
                        AskActivity.start(fragment, user, avatar);
                    }
                });
                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserActivity.start(fragment, user);
                    }
                });
            }
        }
    }
}
