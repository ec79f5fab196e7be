/*
 * Drives the app under Robolectric against a test server to check the message hub and the like,
 * answer and comment notification screens. Each test seeds accounts and data through `call`, often
 * shifting the server clock back and then forward so one message carries an older time. It then
 * logs in, opens a tab or screen, and asserts on list rows and on the activity each click starts.
 * The `row`, `footer` and `badge` helpers scroll and look up views inside the bound RecyclerView
 * rows, and the assertions are made through them.
 */
package com.taltalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltalor.fragment.AbsEndlessRecyclerFragment;
import com.taltalor.fragment.TodoFragment;
import com.taltalor.model.AskData;
import com.taltalor.model.MessageCommentData;
import com.taltalor.model.MessageData;
import com.taltalor.model.UserData;

import org.json.JSONArray;
import org.junit.Test;

/** Jobs J37-J40: the message hub and the like, answer and comment notifications. */
public class MessageJobsTest extends AppTestBase {

    /** J37: the 消息 tab's entries open who liked my answers, the questions asked to me and the answers to mine. */
    @Test
    public void hubEntriesOpenLikesAsksAndAnswers() throws Exception {
        String friend = signUp("13800000001", "secret1");
        String me = signUp("13800000002", "secret2");
        // mine is the id of my answer to friend's open question, and the like below targets it so
        // it shows on the 收到的赞 screen.
        String mine = answer(friend, "周末做什么？", me, "睡觉");
        call("POST", "/v1/ask/like", "token", friend, "askId", mine);
        // A question directed at me: answererIds holds my user id, not a token, so `id` resolves
        // it first.
        call("POST", "/v1/ask/create", "token", friend, "title", "你养猫吗？", "answererIds", new JSONArray().put(id(me)));
        answer(me, "最想去哪里？", friend, "冰岛");
        logIn(me);
        MainActivity main = start(MainActivity.class, new Intent());
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(7).select();
        // Tab fragments are found by a tag equal to the tab index as a string, so tab 7 is tag
        // "7".
        View hub = main.getFragmentManager().findFragmentByTag("7").getView();
        waitFor("the hub", hub::isShown);
        // The unread badge is the second child of the entry's parent; friend's one answer (冰岛) to
        // my question makes it read "1".
        View badge = ((ViewGroup) hub.findViewById(R.id.answer).getParent()).getChildAt(1);
        waitFor("the unread answers badge", () -> badge.isShown() && "1".equals(text(badge)));

        hub.findViewById(R.id.like).performClick();
        Activity likes = next(main);
        assertTrue(likes instanceof MessageLikeActivity);
        assertEquals("收到的赞", text(likes.findViewById(R.id.toolbar_title)));
        assertEquals("喵0001", text(row(list(likes), 0, R.id.nickname)));

        hub.findViewById(R.id.ask).performClick();
        Activity asks = next(main);
        assertTrue(asks instanceof MessageAskActivity);
        assertTrue(asks.getFragmentManager().findFragmentById(android.R.id.content) instanceof TodoFragment);
        assertEquals("你养猫吗？", text(row(list(asks), 1, R.id.title)));

        hub.findViewById(R.id.answer).performClick();
        Activity answers = next(main);
        assertTrue(answers instanceof MessageAnswerActivity);
        assertEquals("冰岛", text(row(list(answers), 0, R.id.answer)));
    }

    /**
     * J38: from the 待回答 header, who liked my answers; likes already seen wait behind "显示更多",
     * each row's time comes from its message id; a row opens the answer, the avatar the liker.
     */
    @Test
    public void likesShowMoreTimeFromIdAndRowsOpenAnswerAndLiker() throws Exception {
        String b = signUp("13800000001", "secret1");
        String c = signUp("13800000003", "secret3");
        String me = signUp("13800000002", "secret2");
        String first = answer(b, "周末做什么？", me, "睡觉");
        String second = answer(b, "今天吃什么？", me, "火锅");
        // The clock goes back three hours only around this like, so its id carries a time three
        // hours old ("3 hours ago" below); it is moved forward again at once so later calls are
        // current.
        server.shiftClock(-3 * 3600);
        call("POST", "/v1/ask/like", "token", b, "askId", first);
        server.shiftClock(3 * 3600);
        logIn(me);
        MainActivity main = start(MainActivity.class, new Intent());
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(5).select();
        RecyclerView todo = list(main.getFragmentManager().findFragmentByTag("5"));
        waitFor("the header", () -> row(todo, 0, R.id.like) != null);
        // This first visit leaves the like seen: two items are one like row plus the footer, and
        // on the next visit the like waits behind 显示更多.
        row(todo, 0, R.id.like).performClick();
        RecyclerView seen = list(next(main));
        waitFor("the seen like", () -> "没有更多了".equals(footer(seen)));
        assertEquals(2, seen.getAdapter().getItemCount());

        call("POST", "/v1/ask/like", "token", c, "askId", second);
        row(todo, 0, R.id.like).performClick();
        Activity screen = next(main);
        RecyclerView likes = list(screen);
        waitFor("show more", () -> "显示更多".equals(footer(likes)));
        assertEquals("喵0003", text(row(likes, 0, R.id.nickname)));
        assertEquals("火锅", text(row(likes, 0, R.id.answer)));
        // Before show-more, the list holds c's unread like and the footer, so position 1 is the
        // footer row.
        row(likes, 1, 0).findViewById(R.id.showMore).performClick();
        waitFor("the older like", () -> "没有更多了".equals(footer(likes)));
        assertEquals("喵0001", text(row(likes, 1, R.id.nickname)));
        assertEquals("3 hours ago", text(row(likes, 1, R.id.time)));

        // After show-more, position 1 holds b's older like; clicking the row opens that answer,
        // while the avatar opens the liker.
        row(likes, 1, 0).performClick();
        Activity info = next(screen);
        assertEquals(first, ((AskData) info.getIntent().getSerializableExtra("item"))._id);
        waitFor("the answer", () -> shows(info.getWindow().getDecorView(), "睡觉"));
        row(likes, 1, R.id.avatar).performClick();
        Activity liker = next(screen);
        assertEquals(id(b), ((UserData) liker.getIntent().getSerializableExtra("user"))._id);
        waitFor("the liker's profile", () -> shows(liker.getWindow().getDecorView(), "喵0001"));
    }

    /** J39: from the 待回答 header, answers to my open and my directed questions as timeline cards. */
    @Test
    public void answersToMyQuestionsAsTimelineCards() throws Exception {
        String friend = signUp("13800000001", "secret1");
        String me = signUp("13800000002", "secret2");
        answer(me, "最想去哪里？", friend, "冰岛");
        // Directed at friend; friend's answer to it and my open question's answer make the badge
        // read "2".
        String asked = call("POST", "/v1/ask/create", "token", me, "title", "你养猫吗？",
                "answererIds", new JSONArray().put(id(friend))).getString("_id");
        call("POST", "/v1/ask/answer", "token", friend, "askId", asked, "answer", "养了两只");
        logIn(me);
        MainActivity main = start(MainActivity.class, new Intent());
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(5).select();
        RecyclerView todo = list(main.getFragmentManager().findFragmentByTag("5"));
        waitFor("the answer badge", () -> "2".equals(badge(row(todo, 0, R.id.answer))));
        row(todo, 0, R.id.answer).performClick();
        Activity screen = next(main);
        assertEquals("收到的回答", text(screen.findViewById(R.id.toolbar_title)));
        RecyclerView answers = list(screen);
        waitFor("the cards", () -> "没有更多了".equals(footer(answers)));
        // The directed question's answer is the newer one and shows first, above the open
        // question's card.
        assertEquals("你养猫吗？", text(row(answers, 0, R.id.title)));
        assertEquals("养了两只", text(row(answers, 0, R.id.answer)));
        assertEquals("喵0001", text(row(answers, 0, R.id.nickname)));
        assertEquals("最想去哪里？", text(row(answers, 1, R.id.title)));
        assertEquals("冰岛", text(row(answers, 1, R.id.answer)));
        row(answers, 0, R.id.body).performClick();
        Activity info = next(screen);
        assertEquals(asked, ((AskData) info.getIntent().getSerializableExtra("item"))._id);
    }

    /** J40: from the 待回答 header, comments on my answer and replies to my comment; a row opens the answer, a nickname the profile. */
    @Test
    public void commentsOnMyAnswersAndRepliesToMyComments() throws Exception {
        String b = signUp("13800000001", "secret1");
        String c = signUp("13800000003", "secret3");
        String me = signUp("13800000002", "secret2");
        String mine = answer(c, "周末做什么？", me, "睡觉");
        String theirs = answer(me, "今天吃什么？", c, "火锅");
        call("POST", "/v1/ask/comment", "token", b, "askId", mine, "content", "我也想睡");
        String myComment = call("POST", "/v1/ask/comment", "token", me, "askId", theirs, "content", "好吃吗").getString("_id");
        // The reply is back-dated two days; it still sits at row 0 above the later-dated comment,
        // while its time reads "2 days ago".
        server.shiftClock(-2 * 24 * 3600);
        call("POST", "/v1/ask/comment", "token", b, "askId", theirs, "content", "很好吃", "replyCommentId", myComment);
        server.shiftClock(2 * 24 * 3600);
        logIn(me);
        MainActivity main = start(MainActivity.class, new Intent());
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(5).select();
        RecyclerView todo = list(main.getFragmentManager().findFragmentByTag("5"));
        waitFor("the comment badge", () -> "2".equals(badge(row(todo, 0, R.id.comment))));
        row(todo, 0, R.id.comment).performClick();
        Activity screen = next(main);
        RecyclerView comments = list(screen);
        waitFor("the comments", () -> "没有更多了".equals(footer(comments)));
        // Row 0 is the reply to my comment and quotes that comment; row 1 is b's comment on my
        // answer and quotes the answer.
        assertEquals("回复了评论", text(row(comments, 0, R.id.type)));
        assertEquals("好吃吗", text(row(comments, 0, R.id.quote)));
        assertEquals("很好吃", text(row(comments, 0, R.id.content)));
        assertEquals("2 days ago", text(row(comments, 0, R.id.time)));
        assertEquals("喵0001", text(row(comments, 1, R.id.nickname)));
        assertEquals("评论了回答", text(row(comments, 1, R.id.type)));
        assertEquals("睡觉", text(row(comments, 1, R.id.quote)));
        assertEquals("我也想睡", text(row(comments, 1, R.id.content)));

        row(comments, 1, 0).performClick();
        Activity info = next(screen);
        assertEquals(mine, ((AskData) info.getIntent().getSerializableExtra("item"))._id);
        waitFor("the comment on the answer", () -> shows(info.getWindow().getDecorView(), "我也想睡"));
        // The nickname opens b's profile rather than the answer the row opens.
        row(comments, 0, R.id.nickname).performClick();
        Activity profile = next(screen);
        assertEquals(id(b), ((UserData) profile.getIntent().getSerializableExtra("user"))._id);
    }

    /**
     * Show-more paging: an empty list says so; more unread messages than a page load on through the
     * next page and stop at the ones already seen; "显示更多" then goes on to the end.
     */
    @Test
    public void showMoreStopsAtTheSeenMessagesAcrossPages() throws Exception {
        String b = signUp("13800000001", "secret1");
        String me = signUp("13800000002", "secret2");
        logIn(me);
        RecyclerView empty = list(start(MessageLikeActivity.class, new Intent()));
        // With no messages at all, the footer shows the empty-state text instead of 没有更多了.
        waitFor("the empty list", () -> "还没有消息 ╮(╯▽╰)╭".equals(footer(empty)));

        for (int i = 0; i < 14; i++) {
            // Fetching the like messages after three likes leaves 回答0 to 回答2 seen, so 11 of the 14
            // likes stay unread.
            if (i == 3) {
                call("GET", "/v1/user/message/like", "token", me);
            }
            call("POST", "/v1/ask/like", "token", b, "askId", answer(b, "问题" + i, me, "回答" + i));
        }
        RecyclerView likes = list(start(MessageLikeActivity.class, new Intent()));
        waitFor("the unread end", () -> "显示更多".equals(footer(likes)));
        // 11 unread rows plus the footer make 12, newest first: 回答13 at 0 down to 回答3 at 10; 11
        // rows is more than one page, so the load went on to the next page before stopping at the
        // seen likes.
        assertEquals(12, likes.getAdapter().getItemCount());
        assertEquals("回答3", text(row(likes, 10, R.id.answer)));
        row(likes, 11, R.id.showMore).performClick();
        waitFor("the seen likes", () -> "没有更多了".equals(footer(likes)));
        // All 14 likes plus the footer; 回答0, the oldest, sits at 13.
        assertEquals(15, likes.getAdapter().getItemCount());
        assertEquals("回答0", text(row(likes, 13, R.id.answer)));
        // Loading the screen leaves no unread likes behind.
        assertEquals(0, call("GET", "/v1/user/unread", "token", me).getInt("like"));
    }

    /** Time from the id: the first 8 hex digits of a message id are its creation time in seconds. */
    @Test
    public void messageTimeIsReadFromTheId() {
        MessageData like = new MessageData();
        like._id = "5a0000000000000000000001";
        like.init();
        // The first 8 hex digits 0x5a000000 are 1509949440 seconds, times 1000 for milliseconds.
        assertEquals(1509949440000L, like.time.getTime());
        MessageCommentData comment = new MessageCommentData();
        comment._id = "56d6d0000000000000000004";
        comment.init();
        assertEquals(0x56d6d000L * 1000, comment.time.getTime());
        MessageData noId = new MessageData();
        noId.init();
        // With no id, init leaves time null.
        assertNull(noId.time);
    }

    /** The asker asks an open question, the answerer answers it; returns the answer's id. */
    private String answer(String asker, String title, String answerer, String text) throws Exception {
        // The question is open (category 0, no answerers), so any account can answer it.
        String ask = call("POST", "/v1/ask/create", "token", asker, "title", title, "category", 0).getString("_id");
        return call("POST", "/v1/ask/answer", "token", answerer, "askId", ask, "answer", text).getString("_id");
    }

    private String id(String token) throws Exception {
        // The user id comes from the user object that /v1/init returns for the token.
        return call("GET", "/v1/init", "token", token).getJSONObject("user").getString("_id");
    }

    private static RecyclerView list(Activity activity) {
        // Each message screen holds its list fragment in android.R.id.content.
        return list(activity.getFragmentManager().findFragmentById(android.R.id.content));
    }

    private static RecyclerView list(Fragment fragment) {
        // The cast holds only for AbsEndlessRecyclerFragment subclasses; mListView is read
        // straight from the fragment.
        return ((AbsEndlessRecyclerFragment) fragment).mListView;
    }

    /** Scrolls to the row at the position and gives the view with the id in it (the row itself for 0). */
    private static View row(RecyclerView list, int position, int id) {
        // Scrolling first lets the position be laid out and bound, else
        // findViewHolderForAdapterPosition gives null.
        list.scrollToPosition(position);
        RecyclerView.ViewHolder[] holder = new RecyclerView.ViewHolder[1];
        // The one-element array lets the lambda store the holder; the wait ends only when the
        // holder is bound and, for a non-zero id, holds that view, where id 0 asks for the row
        // itself.
        waitFor("row " + position, () -> (holder[0] = list.findViewHolderForAdapterPosition(position)) != null
                && (id == 0 || holder[0].itemView.findViewById(id) != null));
        return id == 0 ? holder[0].itemView : holder[0].itemView.findViewById(id);
    }

    /** Scrolls to the list's last row and gives its shown text when it is the end-of-list footer, else null. */
    private static String footer(RecyclerView list) {
        // Only the last position is checked; if it is not bound yet the result is null and the
        // callers' waitFor retries.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1);
        // The views are tried in this order and the first visible one gives the text, so a hidden
        // view in the footer layout is skipped.
        for (int id : new int[]{R.id.empty, R.id.nomore, R.id.showMore}) {
            View v = holder == null ? null : holder.itemView.findViewById(id);
            if (v != null && v.getVisibility() == View.VISIBLE) {
                return text(v);
            }
        }
        return null;
    }

    /** The text of the badge laid over the view, null when hidden. */
    private static String badge(View target) {
        // As at 173, the badge is the target's parent's second child; a hidden badge gives null.
        View badge = ((ViewGroup) target.getParent()).getChildAt(1);
        return badge.getVisibility() == View.VISIBLE ? text(badge) : null;
    }

    private static String text(View view) {
        // The view must be a TextView, else the cast throws.
        return ((TextView) view).getText().toString();
    }
}
