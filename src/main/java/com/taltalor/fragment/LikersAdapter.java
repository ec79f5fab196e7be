/*
 * Adapter for a row of liker avatars, which can be capped to a set number of items. It keeps the
 * list it is given, getItemCount applies the cap, and setCompletelyVisibleItemCount tells
 * RecyclerView which range appeared or vanished. Each holder binds one avatar and opens that
 * user's page when tapped.
 */
package com.taltalor.fragment;

import android.app.Fragment;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.taltalor.MyApp;
import com.taltalor.R;
import com.taltalor.UserActivity;
import com.taltalor.model.UserData;
import com.taltalor.viewholder.MyViewHolder;

import java.util.ArrayList;

public class LikersAdapter extends RecyclerView.Adapter<LikersAdapter.ViewHolder> {

    /**
     * Cap on the number of items shown; 0 means no cap.
     */
    int mCompletelyVisibleItemCount;
    ArrayList<UserData> like;
    public RecyclerView recyclerView;
    /**
     * Fragment used to start the user page when an avatar is tapped.
     */
    Fragment fragment;

    public LikersAdapter(Fragment fragment, RecyclerView recyclerView, ArrayList<UserData> like) {
        this.fragment = fragment;
        this.recyclerView = recyclerView;
        this.like = like;
    }

    public ArrayList<UserData> getData() {
        return like;
    }

    /**
     * Tells the view how the shown items changed. With 10 likers shown and a count of 6, the 4
     * items from position 6 are removed; a count that shows more inserts the rest.
     */
    public void setCompletelyVisibleItemCount(int count) {
        int oldCount = getItemCount();
        mCompletelyVisibleItemCount = count;
        if (getItemCount() < oldCount) {
            notifyItemRangeRemoved(getItemCount(), oldCount - getItemCount());
        } else {
            // Also runs when the count does not change, which notifies an empty range of 0 items.
            notifyItemRangeInserted(oldCount, getItemCount() - oldCount);
        }
    }

    @Override
    public int getItemCount() {
        // With 10 likers, a cap of 0 or 12 shows all 10 and a cap of 6 shows 6.
        return mCompletelyVisibleItemCount == 0 || mCompletelyVisibleItemCount >= like.size() ? like.size() : mCompletelyVisibleItemCount;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates through the application's inflater instead of the parent's context.
        return new ViewHolder(((LayoutInflater) MyApp.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.liker, parent, false), this);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.onBind(position);
    }

    public static class ViewHolder extends MyViewHolder {
        ImageView avatar;
        LikersAdapter adapter;

        /**
         * Keeps the adapter so that taps and binds can reach its list and its fragment.
         */
        public ViewHolder(View itemView, LikersAdapter adapter) {
            super(itemView);

            this.adapter = adapter;

            avatar = (ImageView) itemView.findViewById(R.id.avatar);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION means the holder has no current position, such as during a
                    // removal, so the tap is ignored.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        UserActivity.start(adapter.fragment, adapter.like.get(getAdapterPosition()));
                    }
                }
            });
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);

            // Positions past the end of the list leave the avatar unbound.
            if (position < adapter.like.size()) {
                bindViewAutoRadius(avatar, adapter.like.get(position).avatar, R.drawable.avatar_round);
            }
        }
    }
}
