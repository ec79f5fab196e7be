/*
 * Robolectric tests drive the app's settings, sharing, push, SMS-code, hint and analytics
 * behaviour against the test server reached through call(), usually signing users up and logging
 * one in before starting a screen. Helpers near the end stand in for outside events: push() and
 * sms() send the broadcasts the app's receivers take, shareTo() and confirm() act on the newest
 * dialog, and click() taps a preference row. Work that reaches the server or a receiver is
 * followed by waitFor() or settle(), so assertions only run once the asynchronous result has
 * landed.
 */
package com.taltalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalor.model.AskData;
import com.taltalor.model.UserData;
import com.taltalor.util.HintUtil;
import com.taltalor.util.Logout;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs J41-J49: settings with Weibo and Renren binding, sharing, push, SMS code, hints, analytics. */
public class SettingsShareJobsTest extends AppTestBase {

    /**
     * Summary a bound-able preference shows when no account is linked; binding replaces it with
     * "@" plus a name, and unbinding must restore it exactly.
     */
    private static final String UNBOUND = "未绑定 ╮(╯▽╰)╭";

    /** J41-J42: from the 关注度 tab's settings item, bind Weibo and Renren, then unbind both. */
    @Test
    public void settingsBindAndUnbindWeiboAndRenren() throws Exception {
        // The friend binds Weibo first with token "w1", so the later binding by the logged-in user
        // has someone to find among Weibo friends.
        String friend = signUp("13800000001", "secret1");
        call("POST", "/v1/upload/info/weibo", "token", friend, "weiboToken", "w1");
        logIn(signUp("13800000002", "secret2"));
        SettingsActivity settings = openSettings();
        Preference weibo = pref(settings, "weibo"), renren = pref(settings, "renren");
        assertEquals(UNBOUND, weibo.getSummary());
        assertEquals(UNBOUND, renren.getSummary());

        click(settings, "weibo");
        // Binding runs asynchronously, so the test waits for the summary to switch to the bound
        // name rather than asserting right after the click.
        waitFor("weibo bound", () -> "@喵0002".equals(String.valueOf(weibo.getSummary())));
        assertTrue(weibo.isEnabled());
        // Binding also merges the SNS friend into the following list, whose first entry must now
        // be the friend.
        UserData merged = MyApp.getInstance().getFollowing().get(0);
        assertEquals("喵0001", merged.nickname);
        // snsFriends() rebinds the friend, and its "following" must hold exactly one user: the one
        // who just bound.
        assertEquals(1, snsFriends(friend, "weibo").length());
        click(settings, "renren");
        waitFor("renren bound", () -> "@喵0002".equals(String.valueOf(renren.getSummary())));
        assertEquals(1, snsFriends(friend, "renren").length());

        // a turn of the phone keeps the page, and unbinding still tells the page's caller
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, new Intent()).setup().recreate().get();
        assertEquals("@喵0002", pref(again, "weibo").getSummary());
        // The Renren name loads asynchronously after the rebuild and the row stays disabled until
        // then, so enabled is the signal that the summary is final.
        waitFor("renren name", () -> pref(again, "renren").isEnabled());
        assertEquals("@人人用户", pref(again, "renren").getSummary());

        click(again, "weibo");
        // Unbinding asks for confirmation first; without confirm() the summaries would stay bound.
        confirm();
        click(again, "renren");
        confirm();
        assertEquals(UNBOUND, pref(again, "weibo").getSummary());
        assertEquals(UNBOUND, pref(again, "renren").getSummary());
        // Unbinding sets RESULT_OK so the caller of the settings screen knows the bindings
        // changed.
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        // The unbind requests finish in the background, so the server is given 300 ms before it is
        // queried.
        settle(300);
        assertEquals(0, snsFriends(friend, "weibo").length());
        assertEquals(0, snsFriends(friend, "renren").length());
        // A settings screen opened afresh from MainActivity must read the unbound state too, not
        // just the instance that did the unbinding.
        SettingsActivity third = openSettings();
        assertEquals(UNBOUND, pref(third, "weibo").getSummary());
        assertEquals(UNBOUND, pref(third, "renren").getSummary());
    }

    /** J43: the answer's share menu offers four targets; sharing to one shows the result. */
    @Test
    public void shareAnswerScreenshotAndLoveCard() throws Exception {
        String friend = signUp("13800000001", "secret1");
        AskData answer = answer(friend, "今天吃什么", "火锅");
        UserData me = logIn(signUp("13800000002", "secret2"));
        AskInfoActivity info = start(AskInfoActivity.class, new Intent().putExtra("item", answer));
        waitFor("the answer", () -> shows(info.getWindow().getDecorView(), "火锅"));
        // The share menu item opens the chooser dialog that shareTo() then reads as the newest
        // dialog.
        shadowOf(info).clickMenuItem(R.id.action_share);
        shareTo("微博");

        call("POST", "/v1/user/love", "token", friend, "userId", me.userId);
        // Moves the test server's clock forward 86400 seconds, one full day, before the love popup
        // loads its data.
        server.shiftClock(24 * 3600);
        PopupLoveActivity love = start(PopupLoveActivity.class, new Intent());
        TextView share = (TextView) love.findViewById(R.id.share);
        // The share button reads "分享" only after the lover has loaded, so tapping earlier could
        // reach an empty card.
        waitFor("the lover", () -> "分享".equals(share.getText().toString()));
        share.performClick();
        shareTo("QQ");
    }

    /** Picks a target in the share chooser, checking its four rows, and waits for the result toast. */
    private static void shareTo(String target) {
        // Relies on the chooser being the most recently shown dialog, so this must run right after
        // the share action.
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = chooser.getListView();
        assertEquals(4, rows.getCount());
        List<String> targets = Arrays.asList("QQ", "微信", "微信朋友圈", "微博");
        for (int r = 0; r < 4; r++) {
            assertEquals(targets.get(r), rows.getItemAtPosition(r).toString());
        }
        // Row index comes from the fixed order above, for example "微博" gives 3 and "QQ" gives 0.
        int i = targets.indexOf(target);
        // Clearing earlier toasts keeps a previous "分享成功" from satisfying the wait below.
        ShadowToast.reset();
        rows.performItemClick(rows.getChildAt(i), i, i);
        waitFor("share result", () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** J44: a push posts a notification that opens WelcomeActivity, which leads to the answer it names. */
    @Test
    public void pushOpensTheAnswerItNames() throws Exception {
        AskData answer = answer(signUp("13800000001", "secret1"), "今天吃什么", "火锅");
        logIn(signUp("13800000002", "secret2"));
        push(0, answer._id, "喵0001 回答了问题");
        // The shadow records every notification posted, so the test can read the one the push
        // produced.
        ShadowNotificationManager notes = shadowOf((NotificationManager) MyApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE));
        Notification note = notes.getAllNotifications().get(0);
        assertEquals("喵0001 回答了问题", note.extras.getString(Notification.EXTRA_TITLE));
        // The notification's content intent is replayed through WelcomeActivity, and the screen
        // after MainActivity must be the answer.
        Activity info = next(throughWelcome(shadowOf(note.contentIntent).getSavedIntent()));
        assertTrue(info instanceof AskInfoActivity);
        waitFor("the answer", () -> shows(info.getWindow().getDecorView(), "火锅"));
    }

    /** J44 rules: type 1 opens 待回答, type 2 who loved me; clear() and logout drop what push kept. */
    @Test
    public void pushTypesAndClear() throws Exception {
        logIn(signUp("13800000002", "secret2"));
        MainActivity todo = start(MainActivity.class, new Intent().putExtra("type", 1));
        // Intent extra "type" 1 makes MainActivity select tab position 5 on start.
        assertEquals(5, ((TabLayout) todo.findViewById(R.id.tabs)).getSelectedTabPosition());
        MainActivity loved = start(MainActivity.class, new Intent().putExtra("type", 2));
        // Type 2 makes MainActivity start PopupLoveActivity straight away.
        assertEquals(PopupLoveActivity.class.getName(), shadowOf(loved).getNextStartedActivity().getComponent().getClassName());

        ShadowNotificationManager notes = shadowOf((NotificationManager) MyApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE));
        push(1, null, "a");
        push(2, null, "b");
        assertEquals(2, notes.size());
        MyPushMessageReceiver.clear();
        // clear() must cancel both notifications posted above.
        assertEquals(0, notes.size());
        push(1, null, "c");
        assertEquals("c", notes.getNotification(0).extras.getString(Notification.EXTRA_TITLE));
        Logout.logout();
        assertEquals(0, notes.size());
        push(1, null, "d");
        assertEquals(0, notes.size());
    }

    private static void push(int type, String id, String title) {
        // setPackage keeps the broadcast inside the app's own package so only its receiver gets
        // it.
        MyApp.getInstance().sendBroadcast(new Intent("com.taltalor.PUSH").setPackage(MyApp.getInstance().getPackageName())
                .putExtra("type", type).putExtra("_id", id).putExtra("title", title).putExtra("text", "点开看看"));
        // Receivers run after the broadcast is queued, so a short settle lets the notification
        // appear before assertions.
        settle(50);
    }

    /** J45: on the reset screen the code in the incoming SMS fills the code field and moves on. */
    @Test
    public void smsCodeFillsTheResetScreen() throws Exception {
        signUp("13800000003", "secret3");
        ResetPasswordActivity reset = start(ResetPasswordActivity.class, new Intent());
        ((EditText) reset.findViewById(R.id.phone)).setText("13800000003");
        reset.findViewById(R.id.btn_code).performClick();
        // The countdown view turning visible marks that the code request succeeded and an SMS was
        // sent.
        waitFor("code sent", () -> reset.findViewById(R.id.time).getVisibility() == View.VISIBLE);
        String sms = server.lastSms("13800000003");
        // Takes the first six digits after the leading non-digits, for example "验证码123456，有效"
        // gives "123456".
        String code = sms.replaceAll("\\D*(\\d{6}).*", "$1");
        sms(sms);
        assertEquals(code, ((EditText) reset.findViewById(R.id.code)).getText().toString());
        // peek waits without consuming; getNextStartedActivity then takes the same intent for
        // checking.
        waitFor("step 2", () -> shadowOf(reset).peekNextStartedActivity() != null);
        Intent step2 = shadowOf(reset).getNextStartedActivity();
        assertEquals(ResetPasswordActivity2.class.getName(), step2.getComponent().getClassName());
        assertEquals(code, step2.getStringExtra("code"));
        assertEquals("13800000003", step2.getStringExtra("phone"));
    }

    /** J45 rules: only a message with the code word counts, its first 6-digit run is taken, and only while resumed. */
    @Test
    public void smsCodeRules() throws Exception {
        // setup() leaves the activity resumed, the only state in which an incoming code is
        // accepted.
        ActivityController<ResetPasswordActivity> controller = Robolectric.buildActivity(ResetPasswordActivity.class).setup();
        EditText code = (EditText) controller.get().findViewById(R.id.code);
        // No "验证码" in the text, so the six digits are ignored and the field stays empty.
        sms("您的订单号是123456");
        assertEquals("", code.getText().toString());
        sms("验证码20分钟内有效：6543210，勿告诉他人 111111");
        // The "20" run is too short, and of "6543210" only the first six digits count, giving
        // "654321"; the later "111111" is never used.
        assertEquals("654321", code.getText().toString());
        // While paused the screen ignores codes, so "222222" below leaves the field unchanged.
        controller.pause();
        sms("验证码 222222");
        assertEquals("654321", code.getText().toString());
        controller.resume();
        sms("验证码 333333");
        assertEquals("333333", code.getText().toString());
    }

    /** An SMS arriving as the system delivers it: a GSM SMS-DELIVER PDU with a UCS-2 body. */
    private static void sms(String body) throws Exception {
        // UTF-16BE spends two bytes per character, so "验证码 222222", ten characters, becomes a
        // 20-byte body.
        byte[] text = body.getBytes("UTF-16BE");
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // Fixed header bytes written ahead of the body length and body.
        pdu.write(new byte[]{0, 4, 8, (byte) 0x81, 0x01, (byte) 0x96, 0, 0, 0, 8, 0x52, 0x10, 0x20, 0x21, 0x43, 0x65, 0});
        // write(int) keeps only the low 8 bits, so the length byte equals the body's byte count
        // only while that stays under 256.
        pdu.write(text.length);
        pdu.write(text);
        // The receiver reads the PDU from the "pdus" array and decodes it with the "3gpp" format.
        MyApp.getInstance().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp"));
        settle(50);
    }

    /** An answer by the given user to a new open question, as the app receives it. */
    private AskData answer(String token, String title, String text) throws Exception {
        JSONObject json = call("POST", "/v1/ask/answer", "token", token, "title", title, "answer", text);
        // Parsed with the app's own Gson and then init() is called, so the item matches what the
        // app itself would hold.
        AskData item = MyApp.getGson().fromJson(json.toString(), AskData.class);
        item.init();
        return item;
    }

    /** J48: the first start shows what's new, the app hint and the new likes; the next start none of them. */
    @Test
    public void whatsNewHintAndLikesShowOnce() throws Exception {
        String friend = signUp("13800000001", "secret1");
        String mine = signUp("13800000002", "secret2");
        // The friend likes the user's answer before login, so the first launch has one new like to
        // show.
        call("POST", "/v1/ask/like", "token", friend, "askId", answer(mine, "今天吃什么", "火锅")._id);
        logIn(mine);
        throughWelcome(MyApp.getInstance().getPackageManager().getLaunchIntentForPackage("com.taltalor"));
        // The likes dialog is the third and last to appear and is complete only once it names the
        // liker.
        waitFor("likes", () -> ShadowDialog.getShownDialogs().size() == 3
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "喵0001"));
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertTrue(shows(shown.get(0).getWindow().getDecorView(), "好奇喵 1.0"));
        assertTrue(shows(shown.get(1).getWindow().getDecorView(), "人人都有“萌”的一面"));
        assertTrue(shows(shown.get(2).getWindow().getDecorView(), "火锅"));
        // Reset so the second launch counts only dialogs it shows itself.
        ShadowDialog.reset();
        throughWelcome(MyApp.getInstance().getPackageManager().getLaunchIntentForPackage("com.taltalor"));
        settle(500);
        // After 500 ms the second launch must have shown none of the three dialogs.
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    /** J48 rules: each of the eight hints shows its own text once, under a key of its own. */
    @Test
    public void eachHintShowsOnce() {
        RelationshipRuleActivity activity = start(RelationshipRuleActivity.class, new Intent());
        for (int key = 0; key < HintUtil.KEYS.length; key++) {
            // show() returns false when it shows a hint's dialog the first time, and that dialog
            // must carry the key's text at TEXTS[key][1].
            assertFalse(HintUtil.show(activity, key));
            assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), HintUtil.TEXTS[key][1]));
        }
        for (int key = 0; key < HintUtil.KEYS.length; key++) {
            // A second call for each key returns true and adds no dialog, which the total count
            // below confirms.
            assertTrue(HintUtil.show(activity, key));
        }
        assertEquals(HintUtil.KEYS.length, ShadowDialog.getShownDialogs().size());
    }

    /**
     * J49: screens of every kind call the served analytics library, which reads the manifest's key
     * and neither crashes nor stalls offline.
     */
    @Test
    public void analyticsDoNoHarmOffline() throws Exception {
        // Debug mode makes the library log, so its complaints can be searched below.
        MobclickAgent.setDebugMode(true);
        logIn(signUp("13800000002", "secret2"));
        throughWelcome(MyApp.getInstance().getPackageManager().getLaunchIntentForPackage("com.taltalor"));
        for (Class<? extends Activity> screen : Arrays.asList(MainActivity.class, SettingsActivity.class,
                AskActivity.class, PopupLoveActivity.class, PopupLoginActivity.class, PopupCreateActivity.class)) {
            long started = System.currentTimeMillis();
            // Each screen is set up, paused and resumed so the library's lifecycle calls run at
            // least twice.
            ActivityController<? extends Activity> shown = Robolectric.buildActivity(screen).setup().pause().resume();
            shown.get().finish();
            shown.pause().stop().destroy();
            // Each screen's full lifecycle must finish within 10000 ms, so an offline library that
            // blocks would fail here.
            assertTrue(screen.getSimpleName(), System.currentTimeMillis() - started < 10000);
        }
        MobclickAgent.setDebugMode(false);
        for (ShadowLog.LogItem line : ShadowLog.getLogs()) {
            // No logged line may mention UMENG_APPKEY, the manifest key the library must find.
            assertFalse(line.msg, String.valueOf(line.msg).contains("UMENG_APPKEY"));
        }
    }

    /** Starts WelcomeActivity with the intent and returns the MainActivity it goes on to. */
    private static MainActivity throughWelcome(Intent intent) {
        Activity welcome = Start.launch(intent);
        // WelcomeActivity starts its successor asynchronously, so the test waits until one has
        // been started.
        waitFor("main", () -> shadowOf(welcome).peekNextStartedActivity() != null);
        // Casting fails with ClassCastException if Welcome went anywhere other than MainActivity.
        return (MainActivity) next(welcome);
    }

    /** The users another user finds among their SNS friends by binding again. */
    private JSONArray snsFriends(String token, String sns) throws Exception {
        // Rebinding with token "again" makes the server return, under "following", whoever the
        // user now finds through that network.
        return call("POST", "/v1/upload/info/" + sns, "token", token, sns + "Token", "again").getJSONArray("following");
    }

    private SettingsActivity openSettings() {
        MainActivity main = start(MainActivity.class, new Intent());
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(6).select();
        settle(100);
        shadowOf(main).clickMenuItem(R.id.settings);
        return (SettingsActivity) next(main);
    }

    private static PreferenceFragment sns(SettingsActivity settings) {
        // The preferences live in the fragment with id settings_fragment, and both pref() and
        // click() read through it.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_fragment);
    }

    private static Preference pref(SettingsActivity settings, String key) {
        return sns(settings).findPreference(key);
    }

    /** Taps a preference's row in the settings list. */
    private static void click(SettingsActivity settings, String key) {
        ListView list = (ListView) sns(settings).getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by identity with the Preference object, so the tap lands on the
            // exact row for that key.
            if (list.getItemAtPosition(i) == pref(settings, key)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        settle(50);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(50);
    }
}
