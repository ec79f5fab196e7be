/*
 * Exercises browsing under Robolectric: MainActivity's tabs 0 to 4 (world, square, categories,
 * friends' questions, friends' timeline), the ask-set banner, the water square screen and the
 * daily-question popup. Each test builds questions and answers over HTTP with call(), logs in,
 * starts MainActivity as WelcomeActivity would, and selects the wanted tab. It then waits for the
 * list to load and checks the rows and the Intents their taps start. A loaded list ends in a row
 * showing R.id.nomore, so tests wait for that row; an empty list shows R.id.empty instead.
 */
package com.taltalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalor.fragment.AbsEndlessRecyclerFragment;
import com.taltalor.model.AskData;
import com.taltalor.model.AskSetData;
import com.taltalor.model.UserData;
import com.taltalor.util.MyPopup;
import com.taltalor.util.MyPrettyTime;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eazegraph.lib.charts.PieChart;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * J9-J15: hot answers, question squares, categories, friends' questions and timeline, ask sets,
 * daily question. A tall screen shows the world header and the rows below it together.
 */
@Config(qualifiers = "h1500dp")
public class BrowseJobsTest extends AppTestBase {

    /**
     * World row 0 is the header, with three hot-question slots, the ask-set banner and the square
     * button; answers start at row 1. With two questions, the third slot stays invisible. The
     * order of the two in their slots isn't checked, hence the set comparison. After a refresh,
     * the newest answer is at row 1 and the older one moves to row 2.
     */
    @Test
    public void j9WorldTabShowsHotAnswersBannerHotQuestionsAndRefreshes() throws Exception {
        String asker = signUp("13800000001", "secret1");
        String cat = ask(asker, "你最喜欢的猫是什么？", 0);
        String water = ask(asker, "今天吃什么？", 1);
        call("POST", "/v1/ask/answer", "token", signUp("13800000002", "secret2"), "originalAskId", cat, "answer", "橘猫！");
        logIn(signUp("13800000003", "secret3"));

        MainActivity main = main(0);
        RecyclerView world = list(main, 0);
        waitFor("the hot answer and questions", () -> "橘猫！".equals(text(row(world, 1, R.id.answer)))
                && row(world, 0, R.id.hotAsk1).getVisibility() == View.VISIBLE);
        View header = row(world, 0, 0);
        assertEquals(new HashSet<>(Arrays.asList("你最喜欢的猫是什么？", "今天吃什么？")), new HashSet<>(Arrays.asList(
                text(header.findViewById(R.id.hotAsk0).findViewById(R.id.title)),
                text(header.findViewById(R.id.hotAsk1).findViewById(R.id.title)))));
        assertEquals(View.INVISIBLE, header.findViewById(R.id.hotAsk2).getVisibility());
        header.findViewById(R.id.hotAsk0).performClick();
        // The tapped slot's Intent carries the AskData of the question that slot shows.
        assertEquals(text(header.findViewById(R.id.hotAsk0).findViewById(R.id.title)),
                ((AskData) shadowOf(main).getNextStartedActivity().getSerializableExtra("item")).title);
        waitFor("the end of the list", () -> visible(row(world, 2, R.id.nomore)));
        // banner() taps every page; the page titled 每日一问 opens DailyAskSetActivity.
        assertEquals(DailyAskSetActivity.class.getName(), banner(main, header).get("每日一问").getComponent().getClassName());

        header.findViewById(R.id.square).performClick();
        assertEquals(SquareWaterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        call("POST", "/v1/ask/answer", "token", signUp("13800000004", "secret4"), "originalAskId", water, "answer", "火锅");
        // The refresh is started on the adapter directly, not by a swipe.
        fragment(main, 0).mAdapter.onRefresh();
        waitFor("the new answer on top", () -> "火锅".equals(text(row(world, 1, R.id.answer))));
        assertEquals("橘猫！", text(row(world, 2, R.id.answer)));
    }

    /**
     * Only the category-0 question is on the square: row 2 is already the end, so the category-1
     * question isn't listed. An answer added while the page is open makes the page set result code
     * 1. After returnResult, the row shows the relay count 1 and its answers block becomes
     * visible. A question created through the category popup comes back through two results and
     * lands on top.
     */
    @Test
    public void j10SquareUpdatesRelayCountAndRefreshesAfterCreate() throws Exception {
        String asker = signUp("13800000001", "secret1");
        String cat = ask(asker, "你最喜欢的猫是什么？", 0);
        ask(asker, "今天吃什么？", 1);
        logIn(signUp("13800000003", "secret3"));

        MainActivity main = main(1);
        RecyclerView square = list(main, 1);
        waitFor("the question and the end", () -> visible(row(square, 2, R.id.nomore)));
        assertEquals("你最喜欢的猫是什么？", text(row(square, 1, R.id.title)));
        // With no relays yet, the answers block is gone, not merely hidden.
        assertEquals(View.GONE, row(square, 1, R.id.answers).getVisibility());

        call("POST", "/v1/ask/answer", "token", signUp("13800000002", "secret2"), "originalAskId", cat, "answer", "橘猫！");
        row(square, 1, 0).performClick();
        Activity page = next(main);
        // Waits until the page has set result code 1 before finishing it by hand.
        waitFor("the relay count result", () -> shadowOf(page).getResultCode() == 1);
        page.finish();
        returnResult(main, page);
        waitFor("the relay count", () -> "1".equals(text(row(square, 1, R.id.relay_count))));
        assertTrue(visible(row(square, 1, R.id.answers)));

        shadowOf(main).clickMenuItem(R.id.create);
        Activity popup = next(main);
        ListView categories = (ListView) popup.findViewById(R.id.list);
        // The popup lists seven categories; item 0 is category 0.
        waitFor("the categories", () -> categories.getChildCount() == 7);
        categories.performItemClick(categories.getChildAt(0), 0, 0);
        Activity asking = next(popup);
        ((EditText) asking.findViewById(R.id.title)).setText("周末去哪儿？");
        shadowOf(asking).clickMenuItem(R.id.done);
        // Results travel back in reverse start order: first the ask screen's to the popup, then
        // the popup's to main.
        returnResult(popup, asking);
        returnResult(main, popup);
        waitFor("the new question on top", () -> "周末去哪儿？".equals(text(row(square, 1, R.id.title))));
        assertEquals("你最喜欢的猫是什么？", text(row(square, 2, R.id.title)));
    }

    /**
     * The categories tab starts on category 0 with no header row, so its single question ends at
     * row 1. A drawer entry reloads the list for that category and sets the toolbar's subtitle and
     * colour. An empty category gives one row with the empty state and no end marker. The water
     * square opened from the world header lists only the category-1 question.
     */
    @Test
    public void j11CategoryDrawerSwitchesTheSquareAndWaterScreenShowsWater() throws Exception {
        String asker = signUp("13800000001", "secret1");
        ask(asker, "所有人都来答", 0);
        ask(asker, "灌水一下", 1);
        ask(asker, "上班累吗？", 3);
        logIn(signUp("13800000003", "secret3"));

        MainActivity main = main(2);
        RecyclerView water = list(main, 2);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        waitFor("category 0", () -> visible(row(water, 1, R.id.nomore)));
        assertEquals("所有人都来答", text(row(water, 0, R.id.title)));
        assertEquals("问所有人", toolbar.getSubtitle());

        main.findViewById(R.id.category_3).performClick();
        waitFor("category 3", () -> "上班累吗？".equals(text(row(water, 0, R.id.title))));
        // One question plus the end row.
        assertEquals(2, water.getAdapter().getItemCount());
        assertEquals("问上班族", toolbar.getSubtitle());
        assertEquals(main.getResources().getColor(R.color.peter_river), ((ColorDrawable) toolbar.getBackground()).getColor());
        main.findViewById(R.id.category_4).performClick(); // 问爱生活的人 has no questions
        waitFor("the empty state", () -> visible(row(water, 0, R.id.empty)));
        assertEquals(1, water.getAdapter().getItemCount());
        assertFalse(visible(row(water, 0, R.id.nomore)));

        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).select();
        RecyclerView world = list(main, 0);
        waitFor("the world header", () -> row(world, 0, R.id.square) != null);
        row(world, 0, R.id.square).performClick();
        Activity screen = next(main);
        // Tab -1 means the screen's own fragment, found under square_water when none is in the
        // content view.
        RecyclerView waterOnly = list(screen, -1);
        waitFor("the water square", () -> visible(row(waterOnly, 1, R.id.nomore)));
        assertEquals("灌水一下", text(row(waterOnly, 0, R.id.title)));
        assertEquals("灌水", screen.getTitle());
    }

    @Test
    public void j12FriendsQuestionsComeFromMyRelationships() throws Exception {
        String friend = signUp("13800000001", "secret1");
        String me = signUp("13800000003", "secret3");
        String old = ask(friend, "你最喜欢的猫是什么？", 0);
        call("POST", "/v1/ask/answer", "token", me, "originalAskId", old, "answer", "橘猫！");
        ask(friend, "周末去哪儿？", 1);
        ask(signUp("13800000002", "secret2"), "陌生人的问题", 0);
        logIn(me);

        MainActivity main = main(3);
        RecyclerView friends = list(main, 3);
        waitFor("the friends' questions", () -> visible(row(friends, 2, R.id.nomore)));
        assertEquals("周末去哪儿？", text(row(friends, 0, R.id.title)));
        assertEquals("你最喜欢的猫是什么？", text(row(friends, 1, R.id.title)));
        assertEquals("1", text(row(friends, 1, R.id.relay_count)));
    }

    /**
     * The timeline holds answers only, newest first, both the friend's and mine, plus the end row.
     * Each row has three tap targets: the header opens the question, the body opens the answer and
     * the nickname opens the author's profile, each with its data as the extra.
     */
    @Test
    public void j13FriendsTimelineRowsOpenQuestionAnswerAndProfile() throws Exception {
        String friend = signUp("13800000001", "secret1");
        String me = signUp("13800000003", "secret3");
        String outside = ask(signUp("13800000002", "secret2"), "周末去哪儿？", 0);
        String mine = ask(friend, "你最喜欢的猫是什么？", 0);
        call("POST", "/v1/ask/answer", "token", me, "originalAskId", mine, "answer", "橘猫！");
        call("POST", "/v1/ask/answer", "token", friend, "originalAskId", outside, "answer", "去爬山");
        JSONObject friendUser = call("GET", "/v1/init", "token", friend).getJSONObject("user");
        String friendId = friendUser.getString("_id");
        UserData self = logIn(me);

        MainActivity main = main(4);
        RecyclerView timeline = list(main, 4);
        waitFor("the timeline", () -> visible(row(timeline, 2, R.id.nomore)));
        // only answers: the friend's open question 你最喜欢的猫是什么？ is no row of its own
        assertEquals(3, timeline.getAdapter().getItemCount());
        assertEquals("去爬山", text(row(timeline, 0, R.id.answer)));
        assertEquals(friendUser.getString("nickname"), text(row(timeline, 0, R.id.nickname)));
        assertEquals("周末去哪儿？", text(row(timeline, 0, R.id.title)));
        assertEquals("橘猫！", text(row(timeline, 1, R.id.answer)));
        assertEquals(self.nickname, text(row(timeline, 1, R.id.nickname)));

        row(timeline, 0, R.id.header).performClick();
        Intent question = shadowOf(main).getNextStartedActivity();
        assertEquals(OriginalActivity.class.getName(), question.getComponent().getClassName());
        assertEquals("周末去哪儿？", ((AskData) question.getSerializableExtra("item")).title);
        row(timeline, 0, R.id.body).performClick();
        Intent answer = shadowOf(main).getNextStartedActivity();
        assertEquals(AskInfoActivity.class.getName(), answer.getComponent().getClassName());
        assertEquals("去爬山", ((AskData) answer.getSerializableExtra("item")).answer);
        row(timeline, 0, R.id.nickname).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(friendId, ((UserData) profile.getSerializableExtra("user")).userId);
    }

    /**
     * Both ask sets are reached from the square banner, which is waited for until the pager has
     * more than one page. The set titled 问学生 lists the two category-2 questions newest first. The
     * daily set shows one question, the first one asked, along with today's date in MyPrettyTime's
     * daily formats.
     */
    @Test
    public void j14AskSetsFromTheBannerListTheirQuestions() throws Exception {
        String asker = signUp("13800000001", "secret1");
        ask(asker, "你学什么专业？", 2);
        ask(asker, "考试难吗？", 2);
        logIn(signUp("13800000003", "secret3"));

        MainActivity main = main(1);
        RecyclerView square = list(main, 1);
        waitFor("the banner", () -> row(square, 0, R.id.view_pager) != null
                && ((ViewGroup) row(square, 0, R.id.view_pager)).getChildCount() > 1);
        Map<String, Intent> sets = banner(main, row(square, 0, 0));

        // Start.launch runs the captured Intent so the set screen actually opens.
        Activity set = Start.launch(sets.get("问学生"));
        assertTrue(set instanceof AskSetActivity);
        RecyclerView asks = list(set, -1);
        waitFor("the set's questions", () -> visible(row(asks, 2, R.id.nomore)));
        assertEquals("问学生", text(set.findViewById(R.id.toolbar_title)));
        assertEquals("考试难吗？", text(row(asks, 0, R.id.title)));
        assertEquals("你学什么专业？", text(row(asks, 1, R.id.title)));

        Activity daily = Start.launch(sets.get("每日一问"));
        assertTrue(daily instanceof DailyAskSetActivity);
        RecyclerView dailies = list(daily, -1);
        waitFor("the daily question", () -> visible(row(dailies, 1, R.id.nomore)));
        assertEquals("你学什么专业？", text(row(dailies, 0, R.id.title)));
        assertEquals(MyPrettyTime.formatDaily(new Date()), text(daily.findViewById(R.id.date)));
        assertEquals(MyPrettyTime.formatDailyDay(new Date()), text(daily.findViewById(R.id.day)));
    }

    /**
     * The daily menu item shows the popup with the first question asked, its relay count, an
     * HH:MM:SS countdown and a two-slice pie; once shown, the item is hidden on the next menu
     * rebuild. Tapping the front opens the question page with an item that has a title but no _id,
     * and tapping the front's parent closes the popup. The second half checks that a popup closed
     * early opens no further window later.
     */
    @Test
    public void j15DailyPopupShowsTitleCountdownAndOpensTheQuestion() throws Exception {
        String asker = signUp("13800000001", "secret1");
        String today = ask(asker, "今天你笑了吗？", 0);
        ask(asker, "第二个问题", 0);
        call("POST", "/v1/ask/answer", "token", signUp("13800000002", "secret2"), "originalAskId", today, "answer", "笑了");
        logIn(signUp("13800000003", "secret3"));

        MainActivity main = main(1);
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.daily).isVisible());
        shadowOf(main).clickMenuItem(R.id.daily);
        View popup = popup(main);
        waitFor("the daily question", () -> "今天你笑了吗？".equals(text(popup.findViewById(R.id.title))));
        assertEquals("1", text(popup.findViewById(R.id.relay_count)));
        // Two digits each for hours, minutes and seconds, after the fixed prefix.
        assertTrue(text(popup.findViewById(R.id.countdown)).matches("还剩 \\d\\d:\\d\\d:\\d\\d"));
        PieChart pie = popup.findViewById(R.id.piechart);
        assertEquals(2, pie.getData().size());
        assertFalse(pie.isDrawValueInPie()); // the time left is the countdown text, not seconds in the pie
        main.invalidateOptionsMenu();
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.daily).isVisible());

        popup.findViewById(R.id.front).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(OriginalActivity.class.getName(), intent.getComponent().getClassName());
        AskData item = (AskData) intent.getSerializableExtra("item");
        assertEquals("今天你笑了吗？", item.title);
        assertNull(item._id);
        ((View) popup.findViewById(R.id.front).getParent()).performClick();

        // closed before the question came, a second before midnight: no countdown runs on to reopen it
        server.shiftClock(call("GET", "/v1/ask/daily").getLong("countdown") - 1);
        // The window count before the popup, to compare with once pending work has run.
        int windows = windows(main).getViews().size();
        MyPopup.showDaily(main);
        ((View) popup(main).findViewById(R.id.front).getParent()).performClick();
        // Lets pending work run, so that a reopened popup would already have added its window.
        settle(3000);
        assertEquals(windows, windows(main).getViews().size());
    }

    // ---- helpers

    private String ask(String token, String title, int category) throws Exception {
        // Creates an open question in that category and returns its id.
        return call("POST", "/v1/ask/create", "token", token, "title", title, "category", category).getString("_id");
    }

    /** MainActivity as WelcomeActivity starts it (logged in or not), showing the given tab. */
    static MainActivity main(int tab) {
        MainActivity main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("type", -1));
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(tab).select();
        return main;
    }

    static AbsEndlessRecyclerFragment fragment(Activity activity, int tab) {
        // Tab fragments are tagged with their index as text; a negative tab means the fragment in
        // the content view.
        return (AbsEndlessRecyclerFragment) (tab < 0 ? activity.getFragmentManager().findFragmentById(android.R.id.content)
                : activity.getFragmentManager().findFragmentByTag("" + tab));
    }

    /** The list of a MainActivity tab, or (tab -1) of the screen's only fragment. */
    static RecyclerView list(Activity activity, int tab) {
        AbsEndlessRecyclerFragment f = fragment(activity, tab);
        // Screens that lay the fragment out as square_water have no fragment in the content view.
        if (f == null) {
            f = (AbsEndlessRecyclerFragment) activity.getFragmentManager().findFragmentById(R.id.square_water);
        }
        return f.mListView;
    }

    static View row(RecyclerView list, int position, int id) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Null while the row isn't laid out; an id of 0 means the whole row.
        return holder == null ? null : id == 0 ? holder.itemView : holder.itemView.findViewById(id);
    }

    static String text(View view) {
        return view == null ? null : ((TextView) view).getText().toString();
    }

    static boolean visible(View view) {
        // isShown is also false when an ancestor is hidden or the view is detached, so a hidden
        // end marker doesn't count.
        return view != null && view.isShown();
    }

    /** Lets the child close and hands its result back to the activity that started it. */
    static void returnResult(Activity parent, Activity child) {
        // The child must finish first so that its result code and Intent are final.
        waitFor("the screen to close", child::isFinishing);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Taps each page of a header's ask-set banner; the screen each opens, by the set's title. */
    private static Map<String, Intent> banner(Activity main, View header) {
        ViewGroup pager = (ViewGroup) header.findViewById(R.id.view_pager);
        Map<String, Intent> opened = new HashMap<>();
        // Each page tap starts one Intent, which is taken off at once so that the next tap's
        // Intent is read next; pages with the same set title would overwrite each other.
        for (int i = 0; i < pager.getChildCount(); i++) {
            pager.getChildAt(i).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            opened.put(((AskSetData) intent.getSerializableExtra("askSetData")).title, intent);
        }
        return opened;
    }

    /** The view of the popup window shown last over the activity. */
    private static View popup(Activity activity) {
        ShadowWindowManagerImpl windows = windows(activity);
        // The last view in the shadow's list is taken as the newest popup.
        return windows.getViews().get(windows.getViews().size() - 1);
    }

    private static ShadowWindowManagerImpl windows(Activity activity) {
        // Casts the activity's window manager shadow so that its added views can be counted and
        // read.
        return (ShadowWindowManagerImpl) shadowOf((WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE));
    }
}
