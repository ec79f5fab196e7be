/*
 * Shows one question-and-answer item as a RecyclerView row and turns taps on its parts into
 * navigation, image popups or like requests. The constructor looks up the views once and attaches
 * listeners. Each listener fetches the item from the AskDataProvider at click time instead of
 * keeping it, so a recycled holder acts on whatever row it currently shows. onBind fills the views
 * through the MyViewHolder helpers, swaps the like and liked icons, and renders up to two comment
 * previews plus a remaining-count line. Liking changes the local item and redraws the row before
 * posting to the server, and since the server callbacks are empty the local change stands whatever
 * the server answers.
 */
package com.taltalor.viewholder;

import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalor.AskInfoActivity;
import com.taltalor.CreateCommentActivity;
import com.taltalor.MyApp;
import com.taltalor.MyShortTouchListener;
import com.taltalor.OriginalActivity;
import com.taltalor.PopupLoginActivity;
import com.taltalor.R;
import com.taltalor.UserActivity;
import com.taltalor.fragment.AbsEndlessRecyclerFragment;
import com.taltalor.model.AskData;
import com.taltalor.util.Http;
import com.taltalor.util.MyPopup;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AskViewHolder extends MyViewHolder {
    /**
     * Views are looked up by id in the item layout, and many are null-checked before use because a
     * layout may omit them; header, body and answer_image are used without checks, so layouts must
     * provide them.
     */
    public TextView title, answer;
    TextView nickname, time, relay_count, like_count, commentCount, asker_nickname;
    public ImageView answerer_avatar, like, liked;
    ImageView title_image, answer_image;
    public View body;
    View header, comment;
    /**
     * Its fragment is the context passed to every started activity and popup, and its mAdapter
     * receives the row-changed notices after a like or unlike.
     */
    public AbsEndlessRecyclerFragment.MyRecyclerAdapter adapter;
    View commentWrapper, comment_0, comment_1;
    TextView content_0, content_1, comment_more;

    /**
     * Sole source of the row's AskData, asked again on every click and bind by position.
     */
    AskDataProvider askDataProvider;

    /**
     * Returning true makes the constructor wire the header and title image and makes onBind show
     * the header; an override returning false skips both.
     */
    public boolean hasItemHeader() {
        return true;
    }

    public AskViewHolder(View itemView, final AbsEndlessRecyclerFragment.MyRecyclerAdapter adapter, final AskDataProvider askDataProvider) {
        super(itemView);
        this.adapter = adapter;
        this.askDataProvider = askDataProvider;

        asker_nickname = (TextView) itemView.findViewById(R.id.asker_nickname);
        title = (TextView) itemView.findViewById(R.id.title);
        answerer_avatar = (ImageView) itemView.findViewById(R.id.answerer_avatar);
        answer = (TextView) itemView.findViewById(R.id.answer);
        answer_image = (ImageView) itemView.findViewById(R.id.answer_image);
        nickname = (TextView) itemView.findViewById(R.id.nickname);
        time = (TextView) itemView.findViewById(R.id.time);
        relay_count = (TextView) itemView.findViewById(R.id.relay_count);
        like_count = (TextView) itemView.findViewById(R.id.like_count);
        commentCount = (TextView) itemView.findViewById(R.id.commentCount);
        comment = itemView.findViewById(R.id.comment);

        // Opens the comment composer for this row's item.
        if (comment != null) {
            comment.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // NO_POSITION means the holder is no longer bound to an adapter row, so there
                    // is no item to open.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION)
                        CreateCommentActivity.start(adapter.fragment, askDataProvider.getItem(getLayoutPosition()));
                }
            });
        }

        header = itemView.findViewById(R.id.header);
        body = itemView.findViewById(R.id.body);

        title_image = (ImageView) itemView.findViewById(R.id.title_image);
        like = (ImageView) itemView.findViewById(R.id.like);
        liked = (ImageView) itemView.findViewById(R.id.liked);

        // The short-touch listener is attached alongside the click listener, the same pairing used
        // on body.
        if (hasItemHeader()) {
            header.setOnTouchListener(new MyShortTouchListener());
            header.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION)
                        OriginalActivity.start(adapter.fragment, askDataProvider.getItem(getLayoutPosition()));
                }
            });
            // Passes false as the third popup argument, unlike the answer image popup, which uses
            // the two-argument form.
            if (title_image != null)
                title_image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                            String src = askDataProvider.getItem(getLayoutPosition()).titleImage;
                            MyPopup.show(adapter.fragment.getActivity(), src, false);
                        }
                    }
                });
        }

        // Tapping the body opens the full detail screen for the item.
        body.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getAdapterPosition() != RecyclerView.NO_POSITION)
                    AskInfoActivity.start(adapter.fragment, askDataProvider.getItem(getLayoutPosition()));
            }
        });
        body.setOnTouchListener(new MyShortTouchListener());
        answer_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                    String src = askDataProvider.getItem(getLayoutPosition()).answerImage;
                    MyPopup.show(adapter.fragment.getActivity(), src);
                }
            }
        });

        // The avatar and the answerer nickname both open the answerer's profile, while
        // asker_nickname opens the asker's.
        if (answerer_avatar != null)
            answerer_avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        UserActivity.startAnswerer(adapter.fragment, askDataProvider.getItem(getLayoutPosition()));
                    }
                }
            });

        if (nickname != null)
            nickname.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        UserActivity.startAnswerer(adapter.fragment, askDataProvider.getItem(getLayoutPosition()));
                    }
                }
            });

        if (asker_nickname != null)
            asker_nickname.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        UserActivity.startAsker(adapter.fragment, askDataProvider.getItem(getLayoutPosition()));
                    }
                }
            });

        if (like != null)
            like.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Guests get the login prompt, and neither the local item nor the server is
                    // touched.
                    if (MyApp.getInstance().isGuest())
                        PopupLoginActivity.start(adapter.fragment);
                    else if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        //设置本地数据
                        askDataProvider.getItem(getAdapterPosition()).liked = true;
                        // E.g. likeCount 5 becomes 6 with liked true; notifyItemChanged then
                        // rebinds the row, so onBind hides like and shows liked.
                        askDataProvider.getItem(getAdapterPosition()).likeCount++;
                        adapter.fragment.mAdapter.notifyItemChanged(getAdapterPosition());

                        //调用赞服务
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("askId", askDataProvider.getItem(getAdapterPosition())._id);
                        // Both callbacks are empty, so nothing reverts the local count if the
                        // request fails.
                        Http.post(MyApp.getHost() + "/v1/ask/like", params, new Http.Listener() {
                            @Override
                            public void onSuccess(JSONObject jo) {
                            }

                            @Override
                            public void onFailure(int stat, String msg) {
                            }
                        });
                    }
                }

            });

        if (liked != null)
            liked.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (MyApp.getInstance().isGuest())
                        PopupLoginActivity.start(adapter.fragment);
                    else if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        //设置本地数据
                        askDataProvider.getItem(getAdapterPosition()).liked = false;
                        // Mirror of the like path: liked false and e.g. likeCount 6 back to 5,
                        // then the row is redrawn.
                        askDataProvider.getItem(getAdapterPosition()).likeCount--;
                        adapter.fragment.mAdapter.notifyItemChanged(getAdapterPosition());

                        //调用取消赞服务
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("askId", askDataProvider.getItem(getAdapterPosition())._id);
                        // Same request shape as liking, sent to the dislike path with the item's
                        // _id as askId.
                        Http.post(MyApp.getHost() + "/v1/ask/dislike", params, new Http.Listener() {
                            @Override
                            public void onSuccess(JSONObject jo) {
                            }

                            @Override
                            public void onFailure(int stat, String msg) {
                            }
                        });
                    }
                }

            });

        //评论
        commentWrapper = itemView.findViewById(R.id.commentWrapper);
        // The comment preview views get no listeners here and are only filled in onBind.
        comment_0 = itemView.findViewById(R.id.comment_0);
        content_0 = (TextView) itemView.findViewById(R.id.content_0);
        comment_1 = itemView.findViewById(R.id.comment_1);
        content_1 = (TextView) itemView.findViewById(R.id.content_1);
        comment_more = (TextView) itemView.findViewById(R.id.comment_more);

    }

    @Override
    public void onBind(int position) {
        super.onBind(position);
        // Uses the bind position, while the click handlers look items up at click time, so binding
        // and clicks both go through the provider.
        AskData askData = askDataProvider.getItem(position);

        bindView(asker_nickname, askData.askerNickname);
        bindView(title, askData.title);
        bindViewWithBorder(title_image, askData.titleImage, 4, R.drawable.image_loading_bg_4dp);
        // The avatar's corner radius is half its layout width, which gives a circle when the view
        // is square with a fixed size.
        bindViewAutoRadius(answerer_avatar, askData.answererAvatar, R.drawable.avatar_round);
        bindView(answer, askData.answer);
        bindViewWithBorder(answer_image, askData.answerImage, 4, R.drawable.image_loading_bg_4dp);
        bindView(nickname, askData.answererNickname);
        // If answerDate is a Date, bindView formats it with MyPrettyTime, and otherwise its
        // toString is shown.
        bindView(time, askData.answerDate);
        // The counts are shown through toString; a null value shows as an empty string.
        bindView(relay_count, askData.relayCount);
        bindView(like_count, askData.likeCount);
        bindView(commentCount, askData.commentCount);

        if (hasItemHeader()) {
            header.setVisibility(View.VISIBLE);
            if (askData.titleImage == null)
                gone(title_image);
            else
                visible(title_image);
        }

        // Only null hides the answer image; an empty string keeps it visible while the helper
        // loads null.
        if (askData.answerImage == null)
            answer_image.setVisibility(View.GONE);
        else
            answer_image.setVisibility(View.VISIBLE);

        // Both icons are reset before choosing, because a recycled holder may still show the
        // previous item's state.
        visible(like);
        gone(liked);
        if (askData.liked) {
            visible(liked);
            gone(like);
        }

        // The wrapper is hidden when there are no comments, and the two previews below are shown
        // or hidden on their own.
        if (askData.comment.isEmpty())
            gone(commentWrapper);
        else
            visible(commentWrapper);
        if (askData.comment.size() > 0) {
            visible(comment_0);
            String reply_comment_0 = askData.comment.get(0).content;
            // A comment whose replyComment has an _id is a reply, so the reply_to_ string, the
            // target's nickname and a full-width colon go before its content.
            if(askData.comment.get(0).replyComment._id != null)
                reply_comment_0 = MyApp.getInstance().getString(R.string.reply_to_) + " " + askData.comment.get(0).replyComment.nickname + "：" + askData.comment.get(0).content;
            // E.g. nickname "abc" with content "hi" gives "abc：hi"; the span covers 0 to 3, so
            // only the nickname takes the brand color.
            SpannableString spannableString = new SpannableString(askData.comment.get(0).user.nickname + "：" + reply_comment_0);
            spannableString.setSpan(new ForegroundColorSpan(adapter.fragment.getResources().getColor(R.color.brand)), 0, askData.comment.get(0).user.nickname.length(), 0);
            if (content_0 != null)
                content_0.setText(spannableString);
        } else
            gone(comment_0);
        // Same as the first preview, using the second comment when the list has at least two.
        if (askData.comment.size() > 1) {
            visible(comment_1);
            String reply_comment_1 = askData.comment.get(1).content;
            if(askData.comment.get(1).replyComment._id != null)
                reply_comment_1 = MyApp.getInstance().getString(R.string.reply_to_) + " " + askData.comment.get(1).replyComment.nickname + "：" + askData.comment.get(1).content;
            SpannableString spannableString = new SpannableString(askData.comment.get(1).user.nickname + "：" + reply_comment_1);
            spannableString.setSpan(new ForegroundColorSpan(adapter.fragment.getResources().getColor(R.color.brand)), 0, askData.comment.get(1).user.nickname.length(), 0);
            if (content_1 != null)
                content_1.setText(spannableString);
        } else
            gone(comment_1);
        // The count comes from commentCount, not from the list size; e.g. commentCount 5 gives
        // "更多3条评论", the comments beyond the two previews.
        if (askData.commentCount > 2) {
            visible(comment_more);
            bindView(comment_more, "更多" + (askData.commentCount - 2) + "条评论");
        } else
            gone(comment_more);

    }

    /**
     * Supplies the AskData for an adapter position; callers pass both adapter and layout
     * positions.
     */
    public static interface AskDataProvider {
        public AskData getItem(int position);
    }
}
