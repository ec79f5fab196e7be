/*
 * Shows the signed-in user's relationship list in a recycler adapter that is not endless, with a
 * header row for the user and a footer row that opens the rules screen. refresh() stamps
 * lastRefreshTime, and onResume reloads the list once more than an hour has passed since that
 * stamp. Each row opens the ask screen, or the user screen from its avatar, or a popup whose reset
 * item asks for confirmation before calling remove(). remove() drops the row locally and then
 * posts a delete request. The header badge follows MainActivity's beLovedUnread flag and is
 * redrawn through updateUnread(), which rebinds adapter position 0.
 */
package com.taltalor.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalor.AskActivity;
import com.taltalor.MainActivity;
import com.taltalor.MyApp;
import com.taltalor.MyShortTouchListener;
import com.taltalor.R;
import com.taltalor.RelationshipRuleActivity;
import com.taltalor.SettingsActivity;
import com.taltalor.UserActivity;
import com.taltalor.UserSelfActivity;
import com.taltalor.model.RelationshipData;
import com.taltalor.util.Http;
import com.taltalor.viewholder.MyViewHolder;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.readystatesoftware.viewbadger.BadgeView;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RelationshipFragment extends com.taltalor.fragment.AbsEndlessRecyclerFragment {

    /**
     * Only the settings item gets its own action here, and false is returned for every item, so
     * the selection is never reported as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.settings:
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                break;
        }
        return false;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.main_relationship;
    }

    @Override
    public int getPrimaryColorId() {
        return R.color.peter_river;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The rows' content does not change the RecyclerView's own size, so the list can skip
        // relayout of itself when items are added or removed.
        mListView.setHasFixedSize(true);
    }


    @Override
    public boolean refresh() {
        // The time is stamped before delegating, so onResume's one-hour check counts from the most
        // recent call of this method.
        lastRefreshTime = System.currentTimeMillis();
        return super.refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUnread();

        // Reload the list if it is more than an hour old
        if (System.currentTimeMillis() - lastRefreshTime > 60 * 60 * 1000) {
            // The threshold is 3,600,000 ms. Because lastRefreshTime starts at construction time,
            // resuming 59 minutes after creation or the last refresh only updates the badge, and
            // resuming at 61 minutes reloads.
            refresh();
        }
    }

    /**
     * Rebinds position 0, taken to be the header, so HeaderViewHolder.onBind reads beLovedUnread
     * again and shows or hides the badge. It does nothing while the adapter has not been created.
     */
    public void updateUnread() {
        if (mAdapter != null) {
            mAdapter.notifyItemChanged(0);
        }
    }

    /**
     * The index is read before removal because notifyItemRemoved needs the item's old adapter
     * position, which is the data index shifted by the header rows. With one header and a user at
     * data index 2, adapter position 3 is removed. The delete request runs after the row is
     * already gone, and both callbacks are empty, so the local list does not depend on the
     * server's answer.
     */
    private void remove(RelationshipData user) {
        int index = mAdapter.mData.indexOf(user);
        mAdapter.mData.remove(user);

        mAdapter.notifyItemRemoved(mAdapter.getHeaderCount() + index);

        Map<String, Object> params = new HashMap<>();
        params.put("targetId", user.userId);
        Http.post(MyApp.getHost() + "/v1/relationship/delete",
                params, new Http.Listener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                    }

                    @Override
                    public void onFailure(int errorCode, String error) {
                    }
                });
    }

    /**
     * Set when the fragment object is built, so the first onResume after creation never triggers a
     * reload by itself.
     */
    private long lastRefreshTime = System.currentTimeMillis();

    @Override
    protected AbsEndlessRecyclerFragment.MyRecyclerAdapter getImageSimpleAdapter() {
        // The anonymous adapter supplies the row, header and footer holders, plus the endpoint,
        // list key and layouts that its base class consumes.
        return new MyRecyclerAdapter<RelationshipData>() {
            // Row holder for one RelationshipData. All listeners are wired once in the constructor
            // and look up the current item by adapter position when clicked, so recycled holders
            // always act on whatever row they show now.
            class ViewHolder extends MyViewHolder {

                ImageView avatar;
                TextView weight;
                TextView nickname;

                View front;
                View menu;
                PopupMenu popupMenu;


                ViewHolder(View view) {
                    super(view);

                    avatar = (ImageView) view.findViewById(R.id.avatar);
                    weight = (TextView) view.findViewById(R.id.weight);
                    nickname = (TextView) view.findViewById(R.id.nickname);

                    front = view.findViewById(R.id.front);
                    menu = view.findViewById(R.id.menu);
                    // One PopupMenu is built per holder, anchored to the menu button. Its item
                    // listener is replaced on every menu click so it captures the row's item at
                    // that moment.
                    popupMenu = new PopupMenu(getActivity(), menu, Gravity.RIGHT);
                    popupMenu.inflate(R.menu.popup_reset);

                    front.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // NO_POSITION is seen when the holder has been removed or is not yet
                            // laid out. Clicks in that state are ignored.
                            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                                // The avatar ImageView is passed along with the item so the ask
                                // screen receives this row's avatar view.
                                AskActivity.start(RelationshipFragment.this, getItem(getAdapterPosition()), avatar);
                            }
                        }
                    });
                    front.setOnTouchListener(new MyShortTouchListener());

                    menu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                                // The item is captured as a final local. The confirm callback then
                                // removes this exact object even if positions shift while the
                                // popup or dialog is open.
                                final RelationshipData item = getItem(getAdapterPosition());

                                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem menuItem) {
                                        switch (menuItem.getItemId()) {
                                            case R.id.popup_reset:
                                                // Render the current avatar into a small icon for the dialog
                                                Drawable drawable = avatar.getDrawable();
                                                // The avatar drawable is drawn at its intrinsic size
                                                // into an ARGB_8888 bitmap, then scaled to a dp32
                                                // square without filtering, for use as the dialog
                                                // icon.
                                                Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                                                Canvas canvas = new Canvas(bitmap);
                                                drawable.draw(canvas);
                                                Bitmap thumb = Bitmap.createScaledBitmap(bitmap, getResources().getDimensionPixelSize(R.dimen.dp32), getResources().getDimensionPixelSize(R.dimen.dp32), false);

                                                // The title shows the row's current weight going to
                                                // zero. A weight of 12 gives "清零 12 → 0 关注度". The
                                                // negative button has a null listener, so it only
                                                // closes the dialog.
                                                new AlertDialog.Builder(getActivity())
                                                        .setIcon(new BitmapDrawable(getResources(), thumb))
                                                        .setTitle("清零 " + item.weight + " → 0 关注度")
                                                        .setMessage("好友问题、回答里将不再推送Ta的问答。" + "\n*如有互动，关注度会从0开始正常增长。")
                                                        .setNegativeButton("取消", null)
                                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                // Confirming the dialog is the only path in this
                                                                // file that removes a relationship.
                                                                RelationshipFragment.this.remove(item);
                                                            }
                                                        })
                                                        .show();
                                                break;
                                        }
                                        return false;
                                    }
                                });
                                popupMenu.show();
                            }
                        }
                    });

                    // Tapping the avatar opens that user's page, while a tap anywhere else on the
                    // front view opens the ask screen.
                    avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                                UserActivity.start(RelationshipFragment.this, getItem(getAdapterPosition()));
                            }
                        }
                    });
                }

                @Override
                public void onBind(int position) {
                    super.onBind(position);
                    RelationshipData user = getItem(position);
                    bindViewAutoRadius(avatar, user.avatar, R.drawable.avatar_round);
                    bindView(weight, user.weight);
                    bindView(nickname, user.nickname);
                }
            }

            // The header is drawn from the app's current user and not from the list data, so it
            // changes only when it is rebound, for example by updateUnread().
            class HeaderViewHolder extends MyViewHolder {
                View me;

                ImageView avatar;
                TextView nickname;
                BadgeView me_count;

                public HeaderViewHolder(View itemView) {
                    super(itemView);

                    me = itemView.findViewById(R.id.me);

                    avatar = (ImageView) itemView.findViewById(R.id.avatar);
                    nickname = (TextView) itemView.findViewById(R.id.nickname);

                    me.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UserSelfActivity.start(RelationshipFragment.this);
                        }
                    });
                    // The badge is attached to the me view and styled once here. onBind only sets
                    // its text and toggles its visibility.
                    me_count = new BadgeView(getActivity(), me);
                    me_count.setTextSize(11);
                    me_count.setBadgeMargin(getResources().getDimensionPixelSize(R.dimen.dp16),getResources().getDimensionPixelSize(R.dimen.dp28));
                    me_count.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
                    me_count.setBadgeBackgroundColor(Color.RED);
                }

                @Override
                public void onBind(int position) {
                    super.onBind(position);

                    // Without an avatar URL, the bundled square avatar is loaded with the same 3dp
                    // rounding and placeholder as the URL branch, so both branches look alike.
                    if (TextUtils.isEmpty(MyApp.getInstance().getUserData().avatar)) {
                        Picasso.with(getActivity())
                                .load(R.drawable.avatar_square)
                                .placeholder(R.drawable.image_loading_bg_3dp)
                                .fit()
                                .centerCrop()
                                .transform(new RoundedTransformationBuilder().cornerRadiusDp(3).build())
                                .into(avatar);
                    } else {
                        bindView(avatar, MyApp.getInstance().getUserData().avatar, 3, R.drawable.image_loading_bg_3dp);
                    }
                    bindView(nickname, MyApp.getInstance().getUserData().nickname);

                    // The badge shows a fixed "1" whenever beLovedUnread is set, not a count.
                    if(MainActivity.getInstance().beLovedUnread){
                        me_count.setText("1");
                        me_count.show();
                    }else {
                        me_count.hide();
                    }
                }
            }

            // The footer holder adds a link to the rules screen on top of the base no-more holder.
            class NomoreViewHolder extends MyRecyclerAdapter.NomoreViewHolder {

                View rule;

                public NomoreViewHolder(View itemView, MyRecyclerAdapter adapter) {
                    super(itemView, adapter);
                    rule = itemView.findViewById(R.id.rule);
                    rule.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RelationshipRuleActivity.start(RelationshipFragment.this);
                        }
                    });
                }
            }


            // There is only one row type. The layout ID doubles as the view type, which is why
            // onCreateDataViewHolder inflates viewType directly.
            @Override
            public int getDataItemViewType(int pos) {
                return R.layout.main_relationship_item;
            }

            @Override
            public MyViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
                return new ViewHolder(getActivity().getLayoutInflater().inflate(viewType, parent, false));
            }

            // The header uses the same convention: its layout ID is the view type that
            // onCreateHeaderViewHolder inflates.
            @Override
            public int getHeaderItemViewType() {
                return R.layout.me_header;
            }

            @Override
            public MyViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
                return new HeaderViewHolder(fragment.getActivity().getLayoutInflater().inflate(viewType, parent, false));
            }

            @Override
            public MyViewHolder onCreateNomoreViewHolder(final ViewGroup parent, int viewType) {
                return new NomoreViewHolder(fragment.getActivity().getLayoutInflater().inflate(viewType, parent, false), this);
            }

            @Override
            protected String getDataName() {
                return "好友";
            }

            @Override
            protected String getApi() {
                // This endpoint pairs with the "relationships" key from getListKey below.
                return "/v1/user/relationships";
            }

            @Override
            protected String getListKey() {
                return "relationships";
            }

            @Override
            protected boolean isEndless() {
                // Unlike the search list, this adapter reports itself as not endless.
                return false;
            }

            @Override
            protected int getNoMoreId() {
                // The layout returned here is the one onCreateNomoreViewHolder receives as
                // viewType, so it must contain the rule view.
                return R.layout.nomore_relationship;
            }

            @Override
            public int getBackgroundColorId() {
                return R.color.list_bg;
            }
        };
    }

}
