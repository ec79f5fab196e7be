/*
 * Base view holder for a question card in a list that loads more on scroll. The constructor finds
 * the card's views and wires clicks: the row opens the question, the avatar or nickname opens the
 * asker's profile, and the title image opens a popup. Subclasses supply getItem, so the same
 * binding and clicks work for any source of AskData. onBind fills the views from that item and
 * shows or hides the optional parts.
 */
package com.taltalor.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalor.OriginalActivity;
import com.taltalor.R;
import com.taltalor.UserActivity;
import com.taltalor.fragment.AbsEndlessRecyclerFragment;
import com.taltalor.model.AskData;
import com.taltalor.util.MyPopup;

public abstract class AbsSquareViewHolder extends MyViewHolder {

    /**
     * The adapter's fragment is the launch point for every activity and popup opened from this
     * card.
     */
    public AbsEndlessRecyclerFragment.MyRecyclerAdapter adapter;
    View answers;
    public ImageView title_image;
    public ImageView asker_avatar;
    public TextView title;
    public TextView asker_nickname;
    public TextView time;
    public TextView relay_count;

    public AbsSquareViewHolder(View view, final AbsEndlessRecyclerFragment.MyRecyclerAdapter adapter) {
        super(view);

        this.adapter = adapter;
        relay_count = (TextView) view.findViewById(R.id.relay_count);
        asker_avatar = (ImageView) view.findViewById(R.id.asker_avatar);
        title = (TextView) view.findViewById(R.id.title);
        title_image = (ImageView) view.findViewById(R.id.title_image);
        asker_nickname = (TextView) view.findViewById(R.id.asker_nickname);
        time = (TextView) view.findViewById(R.id.time);

        // A container shown only when the question has relays.
        answers = view.findViewById(R.id.answers);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AbsSquareViewHolder.this.onClick(getAdapterPosition());
            }
        });
        // Views missing from a layout are null, so each listener is attached only when its view
        // exists.
        if (asker_avatar != null) {
            asker_avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NO_POSITION means the holder no longer maps to an item, such as during
                    // removal; anonymous questions have no askerId and open no profile.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION &&
                            getItem(getAdapterPosition()).askerId != null) {
                        UserActivity.startAsker(adapter.fragment, getItem(getAdapterPosition()));
                    }
                }
            });
        }
        if (asker_nickname != null) {
            asker_nickname.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION &&
                            getItem(getAdapterPosition()).askerId != null) {
                        UserActivity.startAsker(adapter.fragment, getItem(getAdapterPosition()));
                    }
                }
            });
        }
        if (title_image != null) {
            title_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        MyPopup.show(adapter.fragment.getActivity(), getItem(getAdapterPosition()).titleImage);
                    }
                }
            });
        }
    }

    /**
     * Returns the AskData at an adapter position; every click and bind reads the item through this
     * method.
     */
    public abstract AskData getItem(int position);

    @Override
    public void onBind(int position) {
        super.onBind(position);

        AskData item = getItem(position);

        bindView(relay_count, item.relayCount);
        bindViewAutoRadius(asker_avatar, item.askerAvatar, R.drawable.avatar_round);
        bindView(title, item.title);
        bindViewWithBorder(title_image, item.titleImage, 4, R.drawable.image_loading_bg_4dp);
        bindView(asker_nickname, item.askerNickname);
        bindView(time, item.askDate);

        // Runs after bindViewAutoRadius so that the anonymous placeholder replaces the bound
        // avatar.
        if (item.askerId == null) {
            asker_avatar.setImageResource(R.drawable.avatar_anonymous);
        }

        // A relayCount of 0 hides answers; any other count shows it.
        if (item.relayCount == 0) {
            gone(answers);
        } else {
            visible(answers);
        }

        if (getItem(position).titleImage == null) {
            gone(title_image);
        } else {
            visible(title_image);
        }
    }

    /**
     * Row click target; it is public, so subclasses can override what a tap opens.
     */
    public void onClick(int index) {
        if (getAdapterPosition() != RecyclerView.NO_POSITION) {
            OriginalActivity.start(adapter.fragment, getItem(index));
        }
    }
}
