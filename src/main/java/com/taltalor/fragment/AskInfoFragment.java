/*
 * Shows one ask in detail: a header row with the ask and its likers, then a paged list of its
 * comments, and a bottom bar to like the ask or write a comment. The ask comes in as the "item"
 * extra of the activity's intent. Its embedded comments seed the list in onViewCreated, and
 * getAskInfo then refetches it and replaces mItem before the header and counters are refreshed.
 * The header, comment rows and menu handlers all read the fragment's mItem at use time, so each
 * sees the newest copy. Returning from the comment screen restarts comment paging and refetches
 * the ask.
 */
package com.taltalor.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltalor.CreateCommentActivity;
import com.taltalor.LikeActivity;
import com.taltalor.MyApp;
import com.taltalor.PopupLoginActivity;
import com.taltalor.R;
import com.taltalor.RequestCode;
import com.taltalor.UserActivity;
import com.taltalor.model.AskData;
import com.taltalor.model.CommentData;
import com.taltalor.model.UserData;
import com.taltalor.util.Delete;
import com.taltalor.util.Http;
import com.taltalor.util.MyPrettyTime;
import com.taltalor.util.MyToast;
import com.taltalor.util.Report;
import com.taltalor.util.Share;
import com.taltalor.viewholder.AskViewHolder;
import com.taltalor.viewholder.MyViewHolder;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.media.UMImage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class AskInfoFragment extends AbsEndlessRecyclerFragment {
    /**
     * Bottom bar views, found in onViewCreated; updateLike and updateComment skip their work while
     * these are null.
     */
    View likeWrapper;
    TextView like;
    TextView comment;

    @Override
    public int getPrimaryColor() {
        // White once onViewCreated sets it, 0 before that.
        return mMutedColor;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ask_info;
    }

    @Override
    protected MyRecyclerAdapter getImageSimpleAdapter() {
        return new CommentAdapter(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be present: onViewCreated, the options menu and the comment adapter's parameters
        // all dereference mItem.
        mItem = (AskData) getActivity().getIntent().getSerializableExtra("item");
    }

    protected int mMutedColor;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fills the list with the comments bundled in the ask so they appear before any page
        // loads; mItem.comment must be non-null.
        for (CommentData item : mItem.comment) {
            mAdapter.mData.add(item);
        }
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.back);
        ((TextView) getView().findViewById(R.id.toolbar_title)).setText(getActivity().getTitle());
        // Backs getPrimaryColor.
        mMutedColor = getResources().getColor(R.color.white);

        // Creates and binds a holder for the last adapter position directly, outside the list's
        // own layout; the holder is neither kept nor attached.
        mAdapter.bindViewHolder(mAdapter.createViewHolder(mListView, mAdapter.getItemViewType(mAdapter.getItemCount() - 1)), mAdapter.getItemCount() - 1);

        likeWrapper = view.findViewById(R.id.likeWrapper);
        like = (TextView) view.findViewById(R.id.like);
        comment = (TextView) view.findViewById(R.id.comment);

        likeWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guests are sent to the login popup instead of liking.
                if (MyApp.getInstance().isGuest()) {
                    PopupLoginActivity.start(AskInfoFragment.this);
                } else {
                    // Reads the field once, so the whole toggle works on one object even if
                    // getAskInfo later replaces the field.
                    final AskData mItem = AskInfoFragment.this.mItem;
                    // The UI changes first and the request is sent after, so the toggle shows at
                    // once.
                    if (mItem.liked == true) {
                        mItem.liked = false;
                        mItem.likeCount--;
                        // Removes only the first liker whose id matches the current user, then
                        // stops.
                        Iterator<UserData> iterator = mItem.like.iterator();
                        while (iterator.hasNext()) {
                            UserData userData = iterator.next();
                            if (TextUtils.equals(userData.userId, MyApp.getInstance().getUserData().userId)) {
                                iterator.remove();
                                break;
                            }
                        }
                        // Position 0 is the header row, which shows the likers.
                        mAdapter.notifyItemChanged(0);
                        updateLike();
                        Map<String, Object> params = new HashMap();
                        params.put("askId", mItem._id);
                        Http.post(MyApp.getHost() + "/v1/ask/dislike", params, new Http.Listener() {
                            @Override
                            public void onSuccess(JSONObject response) {

                            }

                            @Override
                            public void onFailure(int errorCode, String error) {

                            }
                        });
                    } else {
                        mItem.liked = true;
                        mItem.likeCount++;
                        // Puts the current user first among the likers shown in the header.
                        mItem.like.add(0, MyApp.getInstance().getUserData());
                        mAdapter.notifyItemChanged(0);
                        updateLike();
                        Map<String, Object> params = new HashMap();
                        params.put("askId", mItem._id);
                        Http.post(MyApp.getHost() + "/v1/ask/like", params, new Http.Listener() {
                            @Override
                            public void onSuccess(JSONObject response) {

                            }

                            @Override
                            public void onFailure(int errorCode, String error) {

                            }
                        });
                    }
                }
            }
        });

        view.findViewById(R.id.commentWrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateCommentActivity.start(AskInfoFragment.this, mItem);
            }
        });

        // Refetches the ask so the counts and likers follow the server's copy.
        getAskInfo();

    }

    /**
     * The liked flag picks the icon. A count above 0 is shown as a number, e.g. 3 shows "3", and 0
     * or less shows empty text.
     */
    void updateLike() {
        if (like != null && mItem != null) {
            if (mItem.liked) {
                like.setCompoundDrawablesWithIntrinsicBounds(R.drawable.liked, 0, 0, 0);
            } else {
                like.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like, 0, 0, 0);
            }
            if (mItem.likeCount > 0) {
                like.setText(mItem.likeCount + "");
            } else {
                like.setText("");
            }
        }
    }

    /**
     * Works like updateLike for the comment count: empty text unless the count is above 0.
     */
    void updateComment() {
        if (comment != null && mItem != null)
            if (mItem.commentCount > 0) {
                comment.setText(mItem.commentCount + "");
            } else {
                comment.setText("");
            }
    }

    /**
     * Fetches the ask by id with up to 10 likers. On success it replaces mItem with the parsed
     * copy, so every later reader of fragment.mItem sees the new data. Failures are ignored and
     * the old copy stays.
     */
    protected void getAskInfo() {
        Map<String, Object> params = new HashMap();
        params.put("_id", mItem._id);
        params.put("max_like", 10);
        Http.get(MyApp.getHost() + "/v1/ask/info", params, new Http.Listener() {
            @Override
            public void onSuccess(JSONObject response) {
                mItem = MyApp.getGson().fromJson(response.toString(), AskData.class);
                // Runs init on the parsed object before the header and counters read it.
                mItem.init();
                // Refreshes the header row and both counters only once the adapter exists.
                if (mAdapter != null) {
                    mAdapter.notifyItemChanged(0);
                    updateLike();
                    updateComment();
                }
            }

            @Override
            public void onFailure(int errorCode, String error) {

            }
        });
    }

    /**
     * Pages the ask's comments from the ask comment endpoint under "comments". A header row for
     * the ask is built from fragment.mItem.
     */
    public static class CommentAdapter extends AbsEndlessRecyclerFragment.MyRecyclerAdapter<CommentData> {
        AskInfoFragment fragment;

        public CommentAdapter(AskInfoFragment fragment) {
            this.fragment = fragment;
        }

        public static class ViewHolder extends MyViewHolder {
            CommentAdapter adapter;
            public ViewHolder(View view, CommentAdapter adapter) {
                super(view);
                this.adapter = adapter;
                content = (TextView) view.findViewById(R.id.content);
                // Needed so the ClickableSpans set in onBind receive taps.
                content.setMovementMethod(LinkMovementMethod.getInstance());
            }

            @Override
            public void onBind(int position) {
                super.onBind(position);
                final CommentData item = adapter.getItem(position);
                String prefixedContent = item.content;
                // A reply has a replyComment with an id, and its text is prefixed with the
                // reply-to label and the replied user's nickname; replyComment itself must be
                // non-null.
                if (item.replyComment._id != null) {
                    prefixedContent = MyApp.getInstance().getString(R.string.reply_to_) + " " + item.replyComment.nickname + "：" + item.content;
                }
                String prettyTime = MyPrettyTime.formatPretty(item.createTime);
                // The text is the nickname, a full-width colon, the content, three spaces, then
                // the relative time.
                SpannableString s = new SpannableString(item.user.nickname + "：" + prefixedContent + "   " + prettyTime);
                s.setSpan(new NicknameSpan() {
                    @Override
                    public void onClick(View widget) {
                        UserActivity.start(adapter.fragment, item.user);
                    }
                }, 0, item.user.nickname.length(), 0);
                // Start of the time tail: nickname, colon and content, plus one space. E.g. with
                // nickname "Ann" (3) and content "hi" (2), start is 7 in "Ann：hi   1m", so the
                // tail covers the last two spaces and "1m".
                int start = item.user.nickname.length() + 2 + prefixedContent.length();
                int end = s.length();
                // From the colon to the end, a tap opens the comment screen replying to this
                // comment; the nickname part opens the user instead.
                s.setSpan(new ReplySpan() {
                    @Override
                    public void onClick(View widget) {
                        CreateCommentActivity.start(adapter.fragment, adapter.fragment.mItem, item);
                    }
                }, item.user.nickname.length(), end, 0);
                // The time tail is drawn in the tertiary text color at 90% size.
                s.setSpan(new ForegroundColorSpan(adapter.fragment.getResources().getColor(R.color.text_thirdary)), start, end, 0);
                s.setSpan(new RelativeSizeSpan(0.9f), start, end, 0);
                if (content != null) {
                    content.setText(s);
                }
            }

            TextView content;

            /**
             * Nickname is drawn in the brand color with no underline.
             */
            abstract class NicknameSpan extends ClickableSpan {
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                    ds.setColor(adapter.fragment.getResources().getColor(R.color.brand));
                }
            }

            /**
             * Reply area uses the secondary text color with no underline.
             */
            abstract class ReplySpan extends ClickableSpan {
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                    ds.setColor(adapter.fragment.getResources().getColor(R.color.text_secondary));
                }
            }
        }

        @Override
        public int getBackgroundColorId() {
            return R.color.white;
        }

        @Override
        protected String getListKey() {
            return "comments";
        }

        @Override
        protected String getDataName() {
            return "评论";
        }

        @Override
        protected String getApi() {
            return "/v1/ask/comment";
        }

        @Override
        protected Map<String, Object> getExtraParams() {
            Map<String, Object> params = super.getExtraParams();
            // Scopes each comment page to this ask, read from fragment.mItem at request time.
            params.put("askId", fragment.mItem._id);
            return params;
        }

        /**
         * Layout ids serve as view types and are inflated directly by the create methods.
         */
        public int getHeaderItemViewType() {
            return R.layout.ask_info_header;
        }

        public int getDataItemViewType(int position) {
            return R.layout.comment_item;
        }

        @Override
        public MyViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
            return new HeaderViewHolder(fragment.getActivity().getLayoutInflater().inflate(viewType, parent, false), this, new AskViewHolder.AskDataProvider() {
                @Override
                public AskData getItem(int index) {
                    // Ignores the index and returns the fragment's current ask, so the header
                    // follows each replacement of mItem.
                    return fragment.mItem;
                }
            });
        }

        @Override
        public MyViewHolder onCreateDataViewHolder(ViewGroup parent, final int viewType) {
            return new ViewHolder(fragment.getActivity().getLayoutInflater().inflate(viewType, parent, false), this) {
            };
        }

        class HeaderViewHolder extends AskViewHolder {
            View title_image_indicator;
            HeaderViewHolder(View view, MyRecyclerAdapter adapter, AskDataProvider askDataProvider) {
                super(view, adapter, askDataProvider);
                title_image_indicator = view.findViewById(R.id.title_image_indicator);
                // Removes the body's click and touch listeners, so the body does not react to taps
                // on this screen.
                body.setOnClickListener(null);
                body.setOnTouchListener(null);
                // A long press on the answer copies it to the clipboard and shows what was copied;
                // returning true consumes the press.
                answer.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        ClipboardManager clipboard = (ClipboardManager) fragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("taltalor", fragment.mItem.answer + "");
                        clipboard.setPrimaryClip(clip);
                        MyToast.show(fragment.getActivity(), "已复制：\n\n" + fragment.mItem.answer);
                        return true;
                    }
                });
                likeButton = view.findViewById(R.id.likeButton);
                // Opens the full liker list for the current ask.
                likeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LikeActivity.start(fragment, fragment.mItem);
                    }
                });
                likers = (RecyclerView) view.findViewById(R.id.likers);
                // Horizontal row that never scrolls, so likers that do not fit are clipped.
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(adapter.fragment.getActivity(), LinearLayoutManager.HORIZONTAL, false) {

                    @Override
                    public boolean canScrollHorizontally() {
                        return false;
                    }

                    @Override
                    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                        super.onLayoutChildren(recycler, state);
                        int first = findFirstVisibleItemPosition();
                        int firstCompletely = findFirstCompletelyVisibleItemPosition();
                        int last = findLastVisibleItemPosition();
                        int lastCompletely = findLastCompletelyVisibleItemPosition();
                        // When the row clips some likers, tell the adapter how many fit completely
                        if (last > lastCompletely || first < firstCompletely) {
                            // Number of fully visible likers, e.g. first 0 and last completely
                            // visible 5 gives 6.
                            final int length = lastCompletely - firstCompletely + 1;
                            // Posted so the adapter changes after this layout pass, not during it.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    likersAdapter.setCompletelyVisibleItemCount(length);
                                }
                            });
                        }
                    }
                };
                likers.setLayoutManager(linearLayoutManager);
            }

            /**
             * Replaced on every bind and read by the layout manager callback above.
             */
            public LikersAdapter likersAdapter;
            View likeButton;
            RecyclerView likers;

            @Override
            public void onBind(int position) {
                super.onBind(position);

                // A new adapter on each bind picks up the likers of the current mItem, e.g. after
                // getAskInfo replaces it.
                likersAdapter = new LikersAdapter(adapter.fragment, likers, fragment.mItem.like);
                likers.setAdapter(likersAdapter);
                likersAdapter.notifyDataSetChanged();

                AskData mItem = fragment.mItem;
                // The indicator shows only when the ask has a title image.
                if (mItem.titleImage == null) {
                    gone(title_image_indicator);
                } else {
                    visible(title_image_indicator);
                }
            }
        }
    }

    /**
     * Current ask: taken from the intent first, then replaced by each successful getAskInfo.
     */
    private AskData mItem;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the share API so a share started from the menu can complete.
        UMShareAPI.get(MyApp.getInstance()).onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // After a comment is posted, comment paging starts over and the ask is refetched for
            // new counts.
            if (requestCode == RequestCode.CREATE_COMMENT.ordinal()) {
                mAdapter.restartAppending();
                getAskInfo();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The ask's answerer gets the self menu, and everyone else gets the standard one.
        if (TextUtils.equals(mItem.answererId, MyApp.getInstance().getUserData().userId)) {
            inflater.inflate(R.menu.action_ask_info_self, menu);
        }else{
            inflater.inflate(R.menu.action_ask_info, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_share:
                // Scrolls to the top so the captured image starts with the header.
                mListView.scrollToPosition(0);
                View content = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
                // Draws the content view at its measured size into a bitmap that is first filled
                // with the list background, so transparent parts of the views show that color.
                Bitmap b = Bitmap.createBitmap(content.getMeasuredWidth(), content.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                c.drawColor(getResources().getColor(R.color.list_bg));
                content.draw(c);
                UMImage image = new UMImage(getActivity(), b);
                // Shares the captured screen image.
                Share.show(getActivity(), "分享", "来自 好奇喵-卖萌问(gou)答(da)~", "http://share.example", image);
                break;
            case R.id.action_report:
                Report.show(getActivity(), mItem);
                break;
            case R.id.delete:
                Delete.show(getActivity(), mItem);
                break;
            default:
                // Other items go to the base class, and its return value is passed on.
                result =  super.onOptionsItemSelected(item);
        }
        return result;
    }
}
