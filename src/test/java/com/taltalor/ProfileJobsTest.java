/*
 * Robolectric tests for the profile, love, time-machine, user-info, profile-editing and
 * relationship screens, run against the test server through call() and through the app's own
 * screens. scene() builds the data every test starts from: two users, the second logged in as me,
 * with questions and answers placed now and three days back by moving the server clock. Small
 * static helpers find a screen's list fragment, wait for a row's view holder, read text and press
 * the confirm button, so each test reads as a series of taps and checks. The love tests first move
 * the server clock to noon, so that the 22:00 change falls a known ten hours later.
 */
package com.taltalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalor.fragment.AbsEndlessRecyclerFragment;
import com.taltalor.model.UserData;
import com.taltalor.util.MyPrettyTime;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs J27-J35: profiles, loves, the time machines, user info, editing my profile, relationships. */
public class ProfileJobsTest extends AppTestBase {
    /**
     * One day in seconds, the unit server.shiftClock is given here; for example -3 * DAY moves the
     * clock three days back.
     */
    static final long DAY = 24 * 3600;
    /**
     * Set by scene(): me is the user logged in on the app and other is 小白, whose record is passed
     * to screens as the "user" extra.
     */
    String meToken, otherToken;
    UserData me, other;

    /**
     * Me (logged in) and 小白. 小白 answered my directed question now and another three days ago,
     * asked an open question now (which I answered) and another three days ago.
     */
    void scene() throws Exception {
        // Sign-up order fixes the default nicknames the tests expect: my account ends in 0002, so
        // my header reads 喵0002.
        otherToken = signUp("13800000001", "secret1");
        meToken = signUp("13800000002", "secret2");
        call("POST", "/v1/user/info/nickname", "token", otherToken, "nickname", "小白");
        call("POST", "/v1/user/info/description", "token", otherToken, "description", "喵~");
        me = logIn(meToken);
        // The other user's record is fetched from the server and init() is run on it before any
        // screen is given it.
        other = MyApp.getGson().fromJson(call("GET", "/v1/user/info", "token", otherToken).toString(), UserData.class);
        other.init();
        // The clock goes back three days for the older question pair and forward again to now.
        // That gives every time-machine list rows of two ages, so stepping back one day drops
        // today's rows and keeps the older ones.
        server.shiftClock(-3 * DAY);
        directed("三天前的问题", "三天前的回答");
        call("POST", "/v1/ask/create", "token", otherToken, "title", "三天前的公开问题");
        server.shiftClock(3 * DAY);
        directed("你最喜欢什么猫？", "橘猫");
        String askId = call("POST", "/v1/ask/create", "token", otherToken, "title", "今天吃什么？").getString("_id");
        call("POST", "/v1/ask/answer", "token", meToken, "askId", askId, "answer", "小鱼干");
    }

    /**
     * Asks a question aimed only at the other user, by sending their id as a JSON array in
     * answererIds, then answers it with their token. other must already be set, so this is only
     * called after the user info fetch in scene().
     */
    void directed(String title, String answer) throws Exception {
        String askId = call("POST", "/v1/ask/create", "token", meToken, "title", title,
                "answererIds", new JSONArray().put(other.userId).toString()).getString("_id");
        call("POST", "/v1/ask/answer", "token", otherToken, "askId", askId, "answer", answer);
    }

    static AbsEndlessRecyclerFragment list(Activity a, int id) {
        // The list fragment is looked up by container id: android.R.id.content for the plain list
        // screens, R.id.between_fragment for between.
        return (AbsEndlessRecyclerFragment) a.getFragmentManager().findFragmentById(id);
    }

    static View row(AbsEndlessRecyclerFragment f, int position) {
        // Waits until the RecyclerView has bound a holder at that position, since binding comes
        // after the data loads. In these lists position 0 is the header, so data rows start at 1.
        waitFor("row " + position, () -> f.mListView.findViewHolderForAdapterPosition(position) != null);
        return f.mListView.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the positive button's listener posted before
        // control returns to the test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String nextName(Activity a) {
        // Takes the next started activity off the queue and gives its short class name, such as
        // ".AskedActivity"; if nothing was started it throws a NullPointerException.
        return shadowOf(a).getNextStartedActivity().getComponent().getShortClassName();
    }

    UserActivity openOther() {
        UserActivity a = start(UserActivity.class, new Intent(MyApp.getInstance(), UserActivity.class).putExtra("user", other));
        // Two featured answers are expected: the two directed questions the other user answered in
        // scene().
        waitFor("featured answers", () -> list(a, android.R.id.content).mAdapter.mData.size() == 2);
        return a;
    }

    /** The launcher to MainActivity, logged in as me, on the 关注度 tab. */
    MainActivity mainOnRelationships() throws Exception {
        // Tab 6 is the 关注度 (relationships) tab; its fragment is later found by the tag "6".
        MainActivity main = (MainActivity) Start.reachMain();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(6).select();
        return main;
    }

    @Test
    public void j27OtherProfileShowsStatsLovesOnceAndOpensItsScreens() throws Exception {
        scene();
        UserActivity a = openOther();
        View header = row(list(a, android.R.id.content), 0);
        assertEquals("小白", text(header, R.id.nickname));
        assertEquals("喵~", text(header, R.id.description));
        // stats_ask reads 2 for the two open questions the other user asked.
        assertEquals("2", text(header, R.id.stats_ask));
        assertEquals("橘猫", text(row(list(a, android.R.id.content), 1), R.id.answer));

        header.findViewById(R.id.btn_love).performClick();
        confirm();
        waitFor("love sent", () -> "示爱成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(call("GET", "/v1/user/unread", "token", meToken).getBoolean("hasLovePoint"));
        // Shown dialogs are reset so the check below proves the second tap opens none; with no
        // point left it only toasts the time the point comes back.
        ShadowDialog.reset();
        header.findViewById(R.id.btn_love).performClick();
        assertEquals("22:00重新获得示爱机会", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() == null);

        header.findViewById(R.id.asks_asked).performClick();
        assertEquals(".AskedActivity", nextName(a));
        header.findViewById(R.id.asks_done).performClick();
        assertEquals(".DoneActivity", nextName(a));
        header.findViewById(R.id.btn_ask).performClick();
        assertEquals(".AskActivity", nextName(a));
        header.findViewById(R.id.user_info).performClick();
        assertEquals(".UserInfoActivity", nextName(a));
        shadowOf(a).clickMenuItem(R.id.action_between);
        assertEquals(".BetweenActivity", nextName(a));

        // Opening UserActivity with my own record forwards to UserSelfActivity and finishes
        // itself.
        UserActivity mine = start(UserActivity.class, new Intent(MyApp.getInstance(), UserActivity.class).putExtra("user", me));
        assertEquals(".UserSelfActivity", nextName(mine));
        assertTrue(mine.isFinishing());
    }

    @Test
    public void j28MyProfileShowsLovedBadgeFromMainAndJ29WhoLovedMe() throws Exception {
        // Starting at noon server time, the love is sent at noon and the app is opened at 22:01,
        // ten hours and a minute later.
        server.shiftClock(untilNoon());
        scene();
        call("POST", "/v1/user/love", "token", otherToken, "userId", me.userId);
        server.shiftClock(10 * 3600 + 60);
        MainActivity main = mainOnRelationships();
        waitFor("unread love", () -> main.beLovedUnread);
        AbsEndlessRecyclerFragment relationships = (AbsEndlessRecyclerFragment) main.getFragmentManager().findFragmentByTag("6");
        View meHeader = row(relationships, 0);
        assertEquals("喵0002", text(meHeader, R.id.nickname));
        // the BadgeView wraps the me view: its sibling is the badge
        TextView badge = (TextView) ((ViewGroup) meHeader.findViewById(R.id.me).getParent()).getChildAt(1);
        // The badge counts one unread love and is visible.
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());

        meHeader.findViewById(R.id.me).performClick();
        Activity self = next(main);
        assertTrue(self instanceof UserSelfActivity);
        AbsEndlessRecyclerFragment f = list(self, android.R.id.content);
        waitFor("my answers", () -> f.mAdapter.mData.size() == 1);
        View header = row(f, 0);
        assertEquals("喵0002", text(header, R.id.nickname));
        // While the love is unread the header shows the loved icon. Tapping it clears the main
        // screen's unread flag, swaps in the plain icon and starts the love popup checked next.
        assertEquals(R.drawable.loved, loveIcon(header));
        header.findViewById(R.id.btn_love).performClick();
        assertFalse(main.beLovedUnread);
        assertEquals(R.drawable.love, loveIcon(header));

        Activity love = next(self);
        assertTrue(love instanceof PopupLoveActivity);
        // The popup lists one lover, the other user; its card counts today's loves and the running
        // total.
        waitFor("lovers", () -> ((ViewGroup) love.findViewById(R.id.list)).getChildCount() == 1);
        assertEquals("今天1只喵向你示爱", text(love.findViewById(R.id.card), R.id.title));
        assertEquals("累计被示爱 1 次", text(love.findViewById(R.id.card), R.id.text));
        assertEquals("分享", text(love.findViewById(R.id.card), R.id.share));
        love.findViewById(R.id.share).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ((ViewGroup) love.findViewById(R.id.list)).getChildAt(0).performClick();
        Intent toLover = shadowOf(love).getNextStartedActivity();
        assertEquals(other.userId, ((UserData) toLover.getSerializableExtra("user")).userId);
        // Once the popup has been viewed, the server no longer reports beLoved for me.
        assertFalse(call("GET", "/v1/user/unread", "token", meToken).getBoolean("beLoved"));
    }

    static int loveIcon(View header) {
        // Reads the resource id that the left compound drawable of text_love was created from,
        // through Robolectric's drawable shadow, so it can be compared with R.drawable values.
        return shadowOf(((TextView) header.findViewById(R.id.text_love)).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    /** Seconds to the next noon GMT+8 (the server's zone): the love tests start there, so 22:00 is 10 hours later. */
    static long untilNoon() {
        // For example, at 09:30 GMT+8 noon is still ahead today, giving 9000 s; at 15:00 it has
        // passed, so the next day's noon is used, giving 75600 s. Exactly 12:00:00 counts as
        // passed and gives a full day.
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("GMT+8"));
        ZonedDateTime noon = now.withHour(12).withMinute(0).withSecond(0);
        return Duration.between(now, noon.isAfter(now) ? noon : noon.plusDays(1)).getSeconds();
    }

    /** Steps the time machine one day back and forth, checking rows and the "n/total" title. */
    static void stepOneDay(Activity a, int id, int now, int dayBack) {
        // The back label is zero-padded to three digits. Increase steps one day back and decrease
        // steps forward again. Both the row count and the total after "/" in the title are awaited
        // after each step; for the asked list that means 2 rows and "/2", then 1 and "/1".
        AbsEndlessRecyclerFragment f = list(a, id);
        View bar = a.findViewById(R.id.back);
        waitFor("rows now", () -> f.mAdapter.mData.size() == now);
        assertEquals("倒退 000 天", ((TextView) bar).getText().toString());
        waitFor("title", () -> text(a.getWindow().getDecorView(), R.id.title).endsWith("/" + now));
        a.findViewById(R.id.increase).performClick();
        assertEquals("倒退 001 天", ((TextView) bar).getText().toString());
        waitFor("rows a day back", () -> f.mAdapter.mData.size() == dayBack);
        waitFor("title", () -> text(a.getWindow().getDecorView(), R.id.title).endsWith("/" + dayBack));
        a.findViewById(R.id.decrease).performClick();
        waitFor("rows now again", () -> f.mAdapter.mData.size() == now);
    }

    @Test
    public void j30AskedTimeMachineStepsBackADay() throws Exception {
        scene();
        UserActivity user = openOther();
        row(list(user, android.R.id.content), 0).findViewById(R.id.asks_asked).performClick();
        Activity asked = next(user);
        // The other user asked two open questions, only one of them three days ago.
        stepOneDay(asked, android.R.id.content, 2, 1);
        // Back on today, position 1 holds the three-day-old open question.
        assertEquals("三天前的公开问题", text(row(list(asked, android.R.id.content), 1), R.id.title));
    }

    @Test
    public void j31DoneTimeMachineStepsBackADay() throws Exception {
        scene();
        UserActivity user = openOther();
        row(list(user, android.R.id.content), 0).findViewById(R.id.asks_done).performClick();
        Activity done = next(user);
        // Done lists the other user's two directed answers: two now, one a day back.
        stepOneDay(done, android.R.id.content, 2, 1);
    }

    @Test
    public void j32BetweenShowsOurQuestionsAndAnswers() throws Exception {
        scene();
        UserActivity user = openOther();
        shadowOf(user).clickMenuItem(R.id.action_between);
        Activity between = next(user);
        // Between has its own fragment id and lists what we share: three rows now and one a day
        // back, as set up in scene().
        stepOneDay(between, R.id.between_fragment, 3, 1);
    }

    @Test
    public void j33UserInfoShowsAgeNicknameSignatureAndLargeAvatar() throws Exception {
        scene();
        // Two days pass after sign-up, so the age reads 2 天; ageFromBornSeconds checks parseAge on
        // its own.
        server.shiftClock(2 * DAY);
        UserActivity user = openOther();
        row(list(user, android.R.id.content), 0).findViewById(R.id.user_info).performClick();
        Activity info = next(user);
        assertEquals("2 天", text(info.getWindow().getDecorView(), R.id.age));
        assertEquals("小白", text(info.getWindow().getDecorView(), R.id.nickname));
        assertEquals("喵~", text(info.getWindow().getDecorView(), R.id.description));
        info.findViewById(R.id.avatar).performClick();
        assertEquals(".PopupActivity", nextName(info));
    }

    @Test
    public void j34EditMyAvatarNicknameAndSignature() throws Exception {
        scene();
        SelfInfoActivity edit = start(SelfInfoActivity.class, new Intent(MyApp.getInstance(), SelfInfoActivity.class));
        View page = edit.getWindow().getDecorView();

        // avatar: pick, crop square, upload, shown
        edit.findViewById(R.id.avatar).performClick();
        // The avatar tap starts the popup for a result. The test launches that popup itself and
        // later hands its result back to the edit screen.
        ShadowActivity.IntentForResult popupRequest = shadowOf(edit).getNextStartedActivityForResult();
        Activity popup = Start.launch(popupRequest.intent);
        popup.findViewById(R.id.upload).performClick();
        confirm();
        ShadowActivity.IntentForResult pick = shadowOf(popup).getNextStartedActivityForResult();
        assertEquals(1, pick.requestCode);
        // An 80x60 PNG comes back on request code 1, the same chooser code the picture tests use.
        shadowOf(popup).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image("picked.png", 80, 60)));
        ShadowActivity.IntentForResult crop = shadowOf(popup).getNextStartedActivityForResult();
        assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.intent.getComponent().getClassName());
        // The crop asks for a 1:1 aspect. If aspect_y were missing, getIntExtra would give the
        // default 0 and the integer division would throw.
        assertEquals(1, crop.intent.getIntExtra("aspect_x", 0) / crop.intent.getIntExtra("aspect_y", 0));
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Instead of running the crop screen, the test writes a 60x60 square to the output Uri the
        // crop was given and returns that Uri, standing in for the crop's result.
        writeImage(new File(cropped.getPath()), 60, 60);
        shadowOf(popup).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        assertTrue(popup.isFinishing());
        shadowOf(edit).receiveResult(popupRequest.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        // The upload is asynchronous and is awaited through the avatar field of the app's user
        // data. After it, the server must report the same avatarId and serve the large image under
        // the host's /img/ path, built from user id, avatar id and "lg".
        waitFor("avatar uploaded", () -> MyApp.getInstance().getUserData().avatar != null);
        String avatarId = MyApp.getInstance().getUserData().avatarId;
        assertEquals(avatarId, call("GET", "/v1/user/info", "token", meToken).getString("avatarId"));
        HttpURLConnection img = (HttpURLConnection) new URL(server.host() + "/img/" + me.userId + avatarId + "lg").openConnection();
        assertEquals(200, img.getResponseCode());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        ImageView shown = (ImageView) page.findViewById(R.id.avatar);
        // The shown avatar is checked by drawable class name: a PicassoDrawable means Picasso has
        // loaded it into the view.
        waitFor("avatar shown", () -> shown.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));

        // nickname
        page.findViewById(R.id.nickname).performClick();
        editAndSubmit(edit, R.id.nickname, "新昵称");
        assertEquals("新昵称", text(page, R.id.nickname));
        assertEquals("新昵称", call("GET", "/v1/user/info", "token", meToken).getString("nickname"));

        // signature: more than 140 characters is refused
        page.findViewById(R.id.description).performClick();
        // 141 copies of 喵, made by replacing the NUL chars of a fresh array; that is one more than
        // the 140 limit.
        String tooLong = new String(new char[141]).replace('\0', '喵');
        ShadowActivity.IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
        Activity description = Start.launch(request.intent);
        ((EditText) description.findViewById(R.id.description)).setText(tooLong);
        // Submitting too much text toasts and keeps the editor open; only valid text finishes it.
        description.onOptionsItemSelected(new RoboMenuItem(R.id.submit));
        assertEquals("最多140字", ShadowToast.getTextOfLatestToast());
        assertFalse(description.isFinishing());
        ((EditText) description.findViewById(R.id.description)).setText("新签名");
        description.onOptionsItemSelected(new RoboMenuItem(R.id.submit));
        waitFor("signature saved", description::isFinishing);
        shadowOf(edit).receiveResult(request.intent, shadowOf(description).getResultCode(), shadowOf(description).getResultIntent());
        assertEquals("新签名", text(page, R.id.description));
        assertEquals("新签名", call("GET", "/v1/user/info", "token", meToken).getString("description"));
    }

    /** Opens the edit screen the self-info page asked for, submits the text and returns the result to it. */
    static void editAndSubmit(Activity edit, int field, String value) {
        // Must be called right after the tap that started the editor, since it takes the next
        // activity that edit started for a result. It relays the editor's result code and intent
        // back to edit so the page shows the new value.
        ShadowActivity.IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
        Activity editor = Start.launch(request.intent);
        ((EditText) editor.findViewById(field)).setText(value);
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.submit));
        waitFor("saved", editor::isFinishing);
        shadowOf(edit).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    static Uri image(String name, int w, int h) throws Exception {
        // Uses a fixed name in the cache dir, so a second call with the same name overwrites the
        // file.
        File file = new File(MyApp.getInstance().getCacheDir(), name);
        writeImage(file, w, h);
        return Uri.fromFile(file);
    }

    static void writeImage(File file, int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffff8800);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bitmap is saved as PNG, which is lossless and ignores the quality value.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void j35RelationshipsWithWeightsResetAndRules() throws Exception {
        scene();
        MainActivity main = mainOnRelationships();
        AbsEndlessRecyclerFragment f = (AbsEndlessRecyclerFragment) main.getFragmentManager().findFragmentByTag("6");
        // One relationship exists, with the other user. Row 0 is my header, so that user is at
        // position 1.
        waitFor("relationships", () -> f.mAdapter.mData.size() == 1);
        View row = row(f, 1);
        assertEquals("小白", text(row, R.id.nickname));
        assertEquals("10", text(row, R.id.weight));

        row.findViewById(R.id.avatar).performClick();
        assertEquals(".UserActivity", nextName(main));
        row.findViewById(R.id.menu).performClick();
        RecyclerView.ViewHolder holder = f.mListView.findViewHolderForAdapterPosition(1);
        // The row's PopupMenu sits in the private field popupMenu of its view holder. Reflection
        // reaches it so the reset item can be run without showing the menu.
        java.lang.reflect.Field field = holder.getClass().getDeclaredField("popupMenu");
        field.setAccessible(true);
        ((PopupMenu) field.get(holder)).getMenu().performIdentifierAction(R.id.popup_reset, 0);
        // The confirm title shows the old and the new weight.
        assertEquals("清零 10 → 0 关注度", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.alertTitle));
        confirm();
        // Confirming removes the row from the adapter at once; the server is then polled until its
        // relationship list is empty.
        assertEquals(0, f.mAdapter.mData.size());
        waitFor("weight reset", () -> {
            try {
                return call("GET", "/v1/user/relationships", "token", meToken).getJSONArray("relationships").length() == 0;
            } catch (Exception e) {
                // call throws checked exceptions, which the waitFor condition cannot pass on, so
                // they are rethrown unchecked.
                throw new IllegalStateException(e);
            }
        });

        // The header row still offers the rule link after the list is empty.
        row(f, 1).findViewById(R.id.rule).performClick();
        Activity rule = next(main);
        assertTrue(rule instanceof RelationshipRuleActivity);
        assertEquals("关注度规则", rule.getTitle().toString());
    }

    // ---- the rules these jobs rest on

    @Test
    public void dayStepperStaysWithin0And999AndRepeatsWhileHeld() throws Exception {
        scene();
        UserActivity user = openOther();
        row(list(user, android.R.id.content), 0).findViewById(R.id.asks_done).performClick();
        Activity done = next(user);
        AbsEndlessRecyclerFragment f = list(done, android.R.id.content);
        TextView back = (TextView) done.findViewById(R.id.back);
        waitFor("rows now", () -> f.mAdapter.mData.size() == 2);
        done.findViewById(R.id.decrease).performClick();
        // Decrease at zero stays at 000, the lower bound.
        assertEquals("倒退 000 天", back.getText().toString());
        // The tap reloads the list 500 ms later. While that reload, or the page load after it, shows
        // a spinner, each frame moves the looper clock on by 15 ms, which would lengthen the hold.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        SwipeRefreshLayout swipe = done.findViewById(R.id.swipe_refresh);
        waitFor("the list to settle", () -> !swipe.isRefreshing() && noBackgroundLoad()
                && f.mAdapter.mData.size() == 2);
        settle(300);
        View increase = done.findViewById(R.id.increase);
        // Holding increase for one second of looper time, without lifting, moves two days where a
        // tap moves one, because the held button repeats.
        increase.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        increase.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals("倒退 002 天", back.getText().toString());
        // A thousand taps starting from 2 would reach 1002, but the label stops at 999. Nothing is
        // that old, so the list empties and the title ends "/0".
        for (int i = 0; i < 1000; i++) increase.performClick();
        assertEquals("倒退 999 天", back.getText().toString());
        waitFor("nothing 999 days back", () -> f.mAdapter.mData.isEmpty());
        waitFor("title", () -> text(done.getWindow().getDecorView(), R.id.title).endsWith("/0"));
    }

    @Test
    public void loveIsOncePerLoveDayAndComesBackAt22() throws Exception {
        server.shiftClock(untilNoon());
        scene();
        View header = row(list(openOther(), android.R.id.content), 0);
        header.findViewById(R.id.btn_love).performClick();
        confirm();
        waitFor("love sent", () -> "示爱成功".equals(ShadowToast.getTextOfLatestToast()));
        // Before 22:00 the loved user's beLoved flag is still false; after the clock moves past
        // 22:00 it turns true.
        assertFalse(call("GET", "/v1/user/unread", "token", otherToken).getBoolean("beLoved"));

        // a fresh start of the app holds a love point until the server says otherwise
        MyApp.getInstance().hasLovePoint = true;
        // With the local flag forced on, the app tries to love again and the server refuses. The
        // refusal toast names 22:00, and reaching main resets the local flag to false.
        header.findViewById(R.id.btn_love).performClick();
        confirm();
        waitFor("refused", () -> ShadowToast.getTextOfLatestToast().startsWith("示爱失败 TヘT\n"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("22:00"));
        MainActivity main = (MainActivity) Start.reachMain();
        waitFor("no love point today", () -> !MyApp.getInstance().hasLovePoint);

        // Ten hours and a minute after noon is 22:01, just past the time the love point returns.
        server.shiftClock(10 * 3600 + 60);
        assertTrue(call("GET", "/v1/user/unread", "token", otherToken).getBoolean("beLoved"));
        // updateUnread is called directly to fetch the state again, and that brings the love point
        // back.
        main.updateUnread();
        waitFor("love point back at 22:00", () -> MyApp.getInstance().hasLovePoint);
        header.findViewById(R.id.btn_love).performClick();
        confirm();
        waitFor("loved again", () -> "示爱成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void ageFromBornSeconds() {
        // As asserted: null gives "-", under a minute gives 刚出生, and whole days round down, so
        // 172799 s, one second short of two days, still reads 1 天.
        assertEquals("-", MyPrettyTime.parseAge(null));
        assertEquals("刚出生", MyPrettyTime.parseAge(59.0));
        assertEquals("1 小时", MyPrettyTime.parseAge(3600.0));
        assertEquals("1 天", MyPrettyTime.parseAge(86400.0));
        assertEquals("1 天", MyPrettyTime.parseAge(172799.0));
        assertEquals("100 天", MyPrettyTime.parseAge(8640000.0));
    }
}
