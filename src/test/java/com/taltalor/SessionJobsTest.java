package com.taltalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renn.rennsdk.RennClient;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sun.net.httpserver.HttpServer;
import com.taltalor.server.Server;
import com.taltalor.util.CategoryUtil;
import com.taltalor.util.Http;
import com.taltalor.util.WeiboAccessTokenKeeper;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs J1-J8: launch, main shell, guest login popup, login, sign-up, password reset, forced logout. */
public class SessionJobsTest extends AppTestBase {

    /**
     * The restart must carry both flags, giving a new task with the old one cleared. Tests mask an
     * intent's flags with this value, so other flags may be set as well.
     */
    private static final int RESTART = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    /** J1: with a stored token the welcome pages show, /v1/init stores the user, image host and following, MainActivity opens. */
    @Test
    public void launchWithStoredTokenInitsAndOpensMain() throws Exception {
        String friend = signUp("13800000001", "secret1");
        // The friend's id is read from /v1/init so that my account can follow them.
        String friendId = call("GET", "/v1/init", "token", friend).getJSONObject("user").getString("_id");
        String token = signUp("13800000002", "secret2");
        call("POST", "/v1/follow/create", "token", token, "userIds", "[\"" + friendId + "\"]");
        MyApp.getInstance().setToken(token);
        // A wrong image host is set first, so the test shows that init replaces it with the
        // server's host.
        MyApp.setImageHost("http://old.example/img/");

        Activity welcome = Start.launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        // The launch intent opens the welcome screen with six pages.
        assertEquals(6, ((ViewPager) welcome.findViewById(R.id.viewpager)).getAdapter().getCount());
        MainActivity main = follow(welcome);

        assertEquals(server.host() + "/img/", MyApp.getImageHost());
        assertEquals("喵0001", MyApp.getInstance().getFollowing().get(0).nickname);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(6).select();
        // The 关注度 header shows my nickname only after init and the list load, hence the wait.
        View relationships = tab(main, 6).getView();
        waitFor("my nickname in the 关注度 header", () -> {
            TextView nickname = (TextView) relationships.findViewById(R.id.nickname);
            return nickname != null && "喵0002".equals(nickname.getText().toString());
        });
    }

    /** J1: a guest who leaves the welcome pages within their first second is not taken on to MainActivity. */
    @Test
    public void guestWhoLeavesTheWelcomeStaysOut() {
        // A guest has no token. After backing out and idling two seconds of looper time, nothing
        // may have been started, so the later start of MainActivity is dropped once the screen is
        // left.
        Activity welcome = start(WelcomeActivity.class, new Intent());
        welcome.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    /** J2: tabs, action bar colour per tab and category, the create and settings items, the unread badge. */
    @Test
    public void mainShellTabsCategoryMenusAndBadges() throws Exception {
        String token = signUp("13800000002", "secret2");
        // Three questions go in categories 0, 3 and 1, and only the first gets an answer, from a
        // third user. The answer badge on tab 5 is expected to count it as 1.
        String askId = call("POST", "/v1/ask/create", "token", token, "title", "今天吃什么", "category", 0).getString("_id");
        call("POST", "/v1/ask/answer", "token", signUp("13800000003", "secret3"), "askId", askId, "answer", "面条");
        call("POST", "/v1/ask/create", "token", token, "title", "上班累吗", "category", 3);
        call("POST", "/v1/ask/create", "token", token, "title", "灌水一下", "category", 1);
        logIn(token);
        MainActivity main = (MainActivity) Start.reachMain();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // Tab 1 is the one selected at start.
        assertEquals(1, tabs.getSelectedTabPosition());
        assertTrue(tab(main, 1).isVisible());

        tabs.getTabAt(2).select();
        settle(100);
        assertTrue(tab(main, 2).isVisible() && tab(main, 1).isHidden());
        // Tab 2 lists by category and starts on category 0. Its subtitle and toolbar colour come
        // from CategoryUtil, and tapping category_3 switches both and reloads the list.
        assertEquals(CategoryUtil.getCategories()[0], toolbar.getSubtitle());
        RecyclerView water = (RecyclerView) tab(main, 2).getView().findViewById(R.id.main_list);
        waitFor("the category 0 question", () -> "今天吃什么".equals(title(water)));
        main.getFragmentManager().findFragmentById(R.id.category).getView().findViewById(R.id.category_3).performClick();
        assertEquals(CategoryUtil.getCategories()[3], toolbar.getSubtitle());
        assertEquals(main.getResources().getColor(CategoryUtil.getCategoryColorIds()[3]), color(toolbar));
        waitFor("the category 3 question", () -> "上班累吗".equals(title(water)));
        assertEquals(2, water.getAdapter().getItemCount());

        tabs.getTabAt(1).select();
        settle(100);
        shadowOf(main).clickMenuItem(R.id.create);
        assertEquals(PopupCreateActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tabs.getTabAt(6).select();
        settle(100);
        // Tab 6 has a fixed colour and no subtitle.
        assertEquals(main.getResources().getColor(R.color.peter_river), color(toolbar));
        assertNull(toolbar.getSubtitle());
        shadowOf(main).clickMenuItem(R.id.settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        tabs.getTabAt(5).select();
        View todo = tab(main, 5).getView();
        waitFor("the answer badge", () -> {
            View answer = todo.findViewById(R.id.answer);
            // The badge is the second child of the answer view's parent, the same layout the
            // profile badge uses.
            TextView badge = answer == null ? null : (TextView) ((ViewGroup) answer.getParent()).getChildAt(1);
            return badge != null && badge.isShown() && "1".equals(badge.getText().toString());
        });
    }

    /** J3: a guest's create opens the login popup; its links open login and sign-up; QQ signs in and restarts logged in. */
    @Test
    public void guestCreateOpensLoginPopupAndQqSignsIn() throws Exception {
        MainActivity guest = (MainActivity) Start.reachMain();
        shadowOf(guest).clickMenuItem(R.id.create);
        Activity create = next(guest);
        ListView categories = (ListView) create.findViewById(R.id.list);
        // As a guest, picking any category opens the login popup instead of the question screen.
        categories.performItemClick(categories.getChildAt(0), 0, 0);
        Activity popup = next(create);
        assertTrue(popup instanceof PopupLoginActivity);

        popup.findViewById(R.id.phone_login).performClick();
        assertTrue(next(popup) instanceof LoginActivity);
        popup.findViewById(R.id.phone_signup).performClick();
        assertTrue(next(popup) instanceof SignupActivity);
        // The QQ button signs in and restarts the app; the new user's nickname starts with QQ用户.
        popup.findViewById(R.id.qq_login).performClick();
        follow(popup);
        assertFalse(MyApp.getInstance().isGuest());
        assertTrue(MyApp.getInstance().getUserData().nickname.startsWith("QQ用户"));
    }

    /** J4: empty and short usernames are refused on the field, a wrong password shows the server's error, then login restarts logged in. */
    @Test
    public void loginShowsErrorsOnFieldsThenLogsIn() throws Exception {
        signUp("13800000004", "secret4");
        Activity popup = start(PopupLoginActivity.class, new Intent());
        popup.findViewById(R.id.phone_login).performClick();
        Activity login = next(popup);

        login.findViewById(R.id.login).performClick();
        // Empty and three-letter usernames get an error on the username field before any request
        // is sent.
        assertEquals("请输入用户名(*¯︶¯*)", error(login, R.id.username));
        type(login, R.id.username, "abc");
        login.findViewById(R.id.login).performClick();
        assertEquals("用户名至少4位", error(login, R.id.username));

        type(login, R.id.username, "13800000004");
        type(login, R.id.password, "secret5");
        login.findViewById(R.id.login).performClick();
        // A wrong password shows the server's message on the password field, and the login button
        // is shown again so the user can retry.
        waitFor("wrong password", () -> "密码错误".equals(error(login, R.id.password)));
        assertTrue(login.findViewById(R.id.login).isShown());

        type(login, R.id.password, "secret4");
        login.findViewById(R.id.login).performClick();
        follow(login);
        // After login the username is kept as the last one used.
        assertEquals("13800000004", MyApp.getInstance().getLastLoginUsername());
        assertEquals("喵0004", MyApp.getInstance().getUserData().nickname);
    }

    /** J5: phone, SMS code and password sign a new user up, who is then logged in. */
    @Test
    public void signupWithSmsCodeLogsInTheNewUser() throws Exception {
        Activity popup = start(PopupLoginActivity.class, new Intent());
        popup.findViewById(R.id.phone_signup).performClick();
        Activity signup = next(popup);
        type(signup, R.id.phone, "13800000005");
        signup.findViewById(R.id.btn_code).performClick();
        waitFor("code sent", () -> "验证码短信已发送".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(signup.findViewById(R.id.time).isShown());

        // The code is read from the SMS the server recorded for this phone.
        type(signup, R.id.code, code("13800000005"));
        type(signup, R.id.password, "secret5");
        signup.findViewById(R.id.signup).performClick();
        follow(signup);
        assertEquals("喵0005", MyApp.getInstance().getUserData().nickname);
        assertTrue(call("POST", "/v1/login", "username", "13800000005", "password", "secret5").has("token"));
    }

    /** J6-J7: from login's "forgot", a code, then the new password twice (a mismatch caught), then login with it. */
    @Test
    public void resetPasswordThenLogInWithTheNewOne() throws Exception {
        signUp("13800000006", "oldpass");
        Activity login = start(LoginActivity.class, new Intent());
        ((ViewGroup) login.findViewById(R.id.login).getParent()).getChildAt(0).performClick();
        // The forgot link is the first child of the login button's parent.
        Activity reset = next(login);
        type(reset, R.id.phone, "13800000006");
        reset.findViewById(R.id.btn_code).performClick();
        // Sending a code shows a dialog, which is dismissed so the flow can go on.
        dialog(reset).dismiss();

        type(reset, R.id.code, code("13800000006"));
        reset.findViewById(R.id.next).performClick();
        // Step 2 starts only after the server accepts the code.
        waitFor("step 2", () -> shadowOf(reset).peekNextStartedActivity() != null);
        Activity reset2 = next(reset);
        type(reset2, R.id.password, "newpass");
        type(reset2, R.id.password2, "newpas");
        reset2.findViewById(R.id.reset).performClick();
        // The mismatch is caught on the second field before any request is sent.
        assertEquals("两次输入的密码不一样", error(reset2, R.id.password2));
        type(reset2, R.id.password2, "newpass");
        reset2.findViewById(R.id.reset).performClick();
        waitFor("back at login", () -> shadowOf(reset2).peekNextStartedActivity() != null);
        assertEquals("密码修改成功，请用新密码登陆", ShadowToast.getTextOfLatestToast());

        Activity again = next(reset2);
        assertTrue(again instanceof LoginActivity);
        type(again, R.id.username, "13800000006");
        type(again, R.id.password, "newpass");
        again.findViewById(R.id.login).performClick();
        follow(again);
        assertEquals("喵0006", MyApp.getInstance().getUserData().nickname);
        // The old password now fails with errorCode 20105.
        assertEquals(20105, call("POST", "/v1/login", "username", "13800000006", "password", "oldpass").getInt("errorCode"));
    }

    /** J8: the session is ended on another phone; back in the app, the next request logs out and restarts WelcomeActivity. */
    @Test
    public void rejectedTokenLogsOutAndRestartsWelcome() throws Exception {
        logIn(signUp("13800000008", "secret8"));
        // A Weibo token with a user name and a Renren login are stored, so the test can see that
        // logout clears both.
        WeiboAccessTokenKeeper.writeAccessToken(MyApp.getInstance(), new Oauth2AccessToken(), "微博喵");
        RennClient renren = RennClient.getInstance(MyApp.getInstance());
        renren.setLoginListener(new RennClient.LoginListener() {
            public void onLoginSuccess() {
            }

            public void onLoginCanceled() {
            }
        });
        renren.login(null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().visible();
        settle(300);

        // Resetting the password from outside the app ends this session, and the test relies on
        // the app's token being rejected from then on.
        call("POST", "/v1/reset_password/code", "phone", "13800000008");
        call("POST", "/v1/reset_password", "phone", "13800000008", "password", "other8",
                "code", code("13800000008"));
        // Bringing main back to the front sends a request; its rejection logs out and restarts the
        // app.
        main.pause().stop().restart().start().resume();
        waitFor("the restart", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(RESTART, restart.getFlags() & RESTART);
        assertTrue(MyApp.getInstance().isGuest());
        assertNull(MyApp.getInstance().getUserData().userId);
        // Logout leaves the stored Weibo user name empty and the Renren client logged out.
        assertEquals("", WeiboAccessTokenKeeper.readUserName(MyApp.getInstance()));
        assertFalse(RennClient.getInstance(MyApp.getInstance()).isLogin());
    }

    /** J1 rules: a rejected token is cleared with the server's message; a network failure offers retry, cancel (clears the token) and exit; a kept token is sent again at the next launch. */
    @Test
    public void launchClearsRejectedTokenAndOffersRetryCancelExit() throws Exception {
        // A made-up token is rejected: the server's message is toasted, the app falls back to
        // guest, and WelcomeActivity restarts itself once and starts nothing more.
        MyApp.getInstance().setToken("stale");
        Activity rejected = start(WelcomeActivity.class, new Intent());
        waitFor("the server's message", () -> "登录已过期，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(MyApp.getInstance().isGuest());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(rejected).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(rejected).getNextStartedActivity());

        String token = signUp("13800000011", "secret1");
        MyApp.getInstance().setToken(token);
        MyApp.getInstance().setHost("http://127.0.0.1:1");
        Activity offline = start(WelcomeActivity.class, new Intent());
        AlertDialog dialog = dialog(offline);
        assertEquals("出错了，请重试", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        MyApp.getInstance().setHost(server.host());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        follow(offline);
        // The nickname is changed on the server after login, and reaching main again picks it up;
        // this shows the kept token is sent again at launch.
        call("POST", "/v1/user/info/nickname", "token", token, "nickname", "改名喵");
        Start.reachMain();
        assertEquals("改名喵", MyApp.getInstance().getUserData().nickname);

        // With the host unreachable again, the negative button finishes the welcome screen, while
        // neutral cancels, returning to guest but leaving the screen open.
        MyApp.getInstance().setHost("http://127.0.0.1:1");
        Activity exit = start(WelcomeActivity.class, new Intent());
        press(dialog(exit), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(exit.isFinishing());
        Activity cancel = start(WelcomeActivity.class, new Intent());
        press(dialog(cancel), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(MyApp.getInstance().isGuest());
        assertFalse(cancel.isFinishing());
    }

    /** J4 rules: the username is checked before the password, each rule in order; an unknown user shows on the username; a long press logs in on the dev host. */
    @Test
    public void loginChecksInOrderAndLongPressUsesDevHost() throws Exception {
        Activity login = start(LoginActivity.class, new Intent());
        // Each row holds username, password, the expected username error and the expected password
        // error. Rows with a username fault expect no password error, which shows the username is
        // checked first; a null third column only skips the username check.
        String[][] cases = {{"a234567890123456789012", "", "用户名最多20位", null}, {"ab-cd", "", "用户名含有非法字符", null},
                {"13800000012", "", null, "请输入密码(*¯︶¯*)"}, {"13800000012", "12345", null, "密码至少6位"},
                {"13800000012", "123456789012345678901", null, "密码最多20位"}, {"13800000012", "密码密码密码", null, "密码含有非法字符"}};
        for (String[] c : cases) {
            type(login, R.id.username, c[0]);
            type(login, R.id.password, c[1]);
            login.findViewById(R.id.login).performClick();
            assertEquals(c[3], error(login, R.id.password));
            if (c[2] != null) {
                assertEquals(c[2], error(login, R.id.username));
            }
        }
        type(login, R.id.password, "secret2");
        login.findViewById(R.id.login).performClick();
        // A well-formed but unknown user gets the server's error on the username field.
        waitFor("unknown user", () -> "用户不存在".equals(error(login, R.id.username)));

        Server normal = server;
        // A second server on port 8766 acts as the dev host. The user is signed up only there, so
        // the login can succeed only if the long press sends it to that host.
        Server dev = Server.start(8766);
        try {
            server = dev;
            signUp("13800000012", "secret2");
            // MyApp's static sHost is set to null through reflection, so no host stored earlier is
            // left in it for the dev login.
            Field host = MyApp.class.getDeclaredField("sHost");
            host.setAccessible(true);
            host.set(null, null);
            login.findViewById(R.id.login).performLongClick();
            press(dialog(login), DialogInterface.BUTTON_POSITIVE);
            follow(login);
            assertEquals(dev.host(), MyApp.getHost());
            assertEquals("喵0012", MyApp.getInstance().getUserData().nickname);
        } finally {
            // finally turns dev mode off, restores the normal server and stops the dev one, even
            // when an assert fails.
            MyApp.getInstance().setDev(false);
            server = normal;
            dev.stop();
        }
    }

    /** J6-J7 rules: an unregistered phone, the 60 s resend timer, a wrong code, an expired one (timer stopped), and an expired code at step 2. */
    @Test
    public void resetRefusesUnknownPhoneWrongAndExpiredCodes() throws Exception {
        signUp("13800000013", "secret3");
        Activity reset = start(ResetPasswordActivity.class, new Intent());
        TextView time = (TextView) reset.findViewById(R.id.time);
        TextView button = (TextView) reset.findViewById(R.id.btn_code);
        type(reset, R.id.phone, "13900000000");
        button.performClick();
        // An unregistered phone gets an error on the phone field.
        waitFor("unregistered", () -> "手机号未注册".equals(error(reset, R.id.phone)));
        type(reset, R.id.phone, "13800000013");
        button.performClick();
        waitFor("the countdown", () -> time.isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // After 30 s the countdown reads 29 or 30, since a tick can land on either side. By 61 s
        // it has ended and the button offers a resend.
        assertTrue(time.getText().toString().matches("(29|30)秒后可重新获取验证码"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(time.isShown());
        assertTrue(button.isShown() && "重新获取验证码".equals(button.getText().toString()));

        String code = code("13800000013");
        // A code that is sure to differ from the real one.
        type(reset, R.id.code, code.equals("000000") ? "111111" : "000000");
        reset.findViewById(R.id.next).performClick();
        waitFor("wrong code", () -> "验证码错误".equals(error(reset, R.id.code)));
        button.performClick();
        waitFor("the countdown again", () -> time.isShown());
        // After a resend, the clock moves 21 minutes on and the code read earlier is typed in; it
        // is refused as expired.
        server.shiftClock(21 * 60);
        type(reset, R.id.code, code);
        reset.findViewById(R.id.next).performClick();
        waitFor("expired code", () -> "验证码已过期，请重新获取".equals(error(reset, R.id.code)));
        // An expired code empties the field and stops the countdown.
        assertEquals("", ((TextView) reset.findViewById(R.id.code)).getText().toString());
        assertTrue(button.isShown() && !time.isShown());

        // Step 2 given the expired code straight away toasts and finishes, back to step 1.
        Activity reset2 = start(ResetPasswordActivity2.class, new Intent().putExtra("phone", "13800000013").putExtra("code", code));
        type(reset2, R.id.password, "newpass");
        type(reset2, R.id.password2, "newpass");
        reset2.findViewById(R.id.reset).performClick();
        waitFor("back to step 1", reset2::isFinishing);
        assertEquals("验证码已过期，请重新获取", ShadowToast.getTextOfLatestToast());

        // the code is sent while the screen is in the background: its dialog waits there, no error is shown
        signUp("13800000014", "secret4");
        // The screen is paused, stopped and has saved its state before the code reply arrives. The
        // code dialog is still added as a fragment, and no error appears on the screen.
        ActivityController<ResetPasswordActivity> away = Robolectric.buildActivity(ResetPasswordActivity.class, new Intent()).setup();
        type(away.get(), R.id.phone, "13800000014");
        away.get().findViewById(R.id.btn_code).performClick();
        away.pause().stop().saveInstanceState(new Bundle());
        waitFor("the code dialog", () -> away.get().getFragmentManager().findFragmentByTag("CodeDialogFragment") != null);
        assertEquals("验证码已过期，请重新获取", ShadowToast.getTextOfLatestToast());
    }

    /** Http: errorMessage, else error, else the generic text; no response, a non-JSON or non-object body and a throwing listener give code 0; 20007 logs out. */
    @Test
    public void httpMapsErrorsAndLogsOutOn20007() throws Exception {
        // Port 0 takes any free port, which is read back to build base.
        HttpServer raw = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String[][] answers = {{"/a", "400", "{\"errorCode\":20105,\"errorMessage\":\"密码错误\",\"error\":\"x\"}"},
                {"/b", "400", "{\"errorCode\":20001,\"error\":\"只有error\"}"}, {"/c", "400", "{}"}, {"/d", "500", "<html>"},
                {"/e", "200", "[]"}, {"/f", "200", "{}"}, {"/g", "400", "{\"errorCode\":20007,\"errorMessage\":\"请先登录\"}"}};
        for (String[] a : answers) {
            // Each path answers with its fixed status and body.
            raw.createContext(a[0], ex -> {
                byte[] body = a[2].getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(Integer.parseInt(a[1]), body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
        }
        raw.start();
        try {
            String base = "http://127.0.0.1:" + raw.getAddress().getPort();
            // errorMessage is used before error, and error when errorMessage is missing.
            assertEquals("20105 密码错误", failure(base + "/a"));
            assertEquals("20001 只有error", failure(base + "/b"));
            // An empty object, HTML, a JSON array, a 200 {} and a refused connection all give code
            // 0 with the generic text. The 200 {} case gets there because onSuccess throws on the
            // missing "user".
            for (String url : new String[]{base + "/c", base + "/d", base + "/e", base + "/f", "http://127.0.0.1:1/x"}) {
                assertEquals(url, "0 出错了，请重试", failure(url));
            }
            // With a token set, 20007 returns the app to guest and restarts WelcomeActivity in a
            // new task.
            MyApp.getInstance().setToken("t");
            assertEquals("20007 请先登录", failure(base + "/g"));
            assertTrue(MyApp.getInstance().isGuest());
            Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(WelcomeActivity.class.getName(), restart.getComponent().getClassName());
            assertEquals(RESTART, restart.getFlags() & RESTART);
        } finally {
            raw.stop(0);
        }
    }

    /** GETs the url with Http and returns "code message" of the failure, as a caller that needs "user" would see it. */
    private static String failure(String url) {
        // A one-element array lets the anonymous listener store the result and the waitFor lambda
        // read it.
        String[] result = new String[1];
        Http.get(url, new Http.Listener() {
            @Override
            public void onSuccess(JSONObject response) {
                // optJSONObject gives null when the body has no "user", so toString throws; Http
                // is expected to report that as a failure.
                result[0] = "success " + response.optJSONObject("user").toString();
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                result[0] = errorCode + " " + errorMessage;
            }
        });
        waitFor(url, () -> result[0] != null);
        return result[0];
    }

    /** The code in the last SMS the server sent to the phone. */
    private String code(String phone) {
        // The regex skips any non-digits at the start, keeps the next six digits and drops the
        // rest; for example "code 123456, valid" gives "123456".
        return server.lastSms(phone).replaceAll("\\D*(\\d{6}).*", "$1");
    }

    /** The dialog the given screen shows, once it shows one. */
    private static AlertDialog dialog(Activity owner) {
        AlertDialog[] found = new AlertDialog[1];
        waitFor("a dialog on " + owner.getClass().getSimpleName(), () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                Context c = d.getContext();
                // A dialog's context may be a wrapper such as a themed context, so the wrappers
                // are peeled until an Activity or a plain context is reached.
                while (c instanceof ContextWrapper && !(c instanceof Activity)) {
                    c = ((ContextWrapper) c).getBaseContext();
                }
                // If the owner shows more than one dialog, the last one listed and showing is
                // kept.
                found[0] = c == owner && d.isShowing() ? (AlertDialog) d : found[0];
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Presses a dialog button; its listener runs on the main looper. */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling the main looper runs what the button listener posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment tab(MainActivity main, int index) {
        // Main's tab fragments are tagged with their index as a string.
        return main.getFragmentManager().findFragmentByTag("" + index);
    }

    /** Follows the restart at WelcomeActivity that the screen asked for, through its init, to MainActivity. */
    private static MainActivity follow(Activity from) {
        waitFor("a start from " + from.getClass().getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).peekNextStartedActivity();
        // From WelcomeActivity the next start is MainActivity itself. From any other screen it
        // must first be a task-clearing restart at WelcomeActivity, which is then followed to
        // MainActivity.
        if (!(from instanceof WelcomeActivity)) {
            assertEquals(WelcomeActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(RESTART, intent.getFlags() & RESTART);
            Activity welcome = next(from);
            waitFor("MainActivity", () -> shadowOf(welcome).peekNextStartedActivity() != null);
            return (MainActivity) next(welcome);
        }
        return (MainActivity) next(from);
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String error(Activity activity, int id) {
        // Gives null when the field shows no error, so asserts can expect null.
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /** The title on the list's first row, if it shows one. */
    private static String title(RecyclerView list) {
        // Gives null until the first row is bound or when that row has no title view, so waitFor
        // can poll it.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        View title = row == null ? null : row.itemView.findViewById(R.id.title);
        return title == null ? null : ((TextView) title).getText().toString();
    }

    private static int color(View view) {
        // Expects a ColorDrawable background; any other background throws a ClassCastException.
        return ((ColorDrawable) view.getBackground()).getColor();
    }
}
