package com.taltalor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltalor.model.UserData;
import com.taltalor.server.Server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the job tests: a fresh replacement server for each test with the app pointed at it, a
 * way to let the main looper run until the app's network answers arrive, and calls made straight
 * to the server as another user's phone would make them, to set the scene.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Server server;

    @Before
    public void startServer() {
        server = Server.start(0);
        MyApp.getInstance().setHost(server.host());
        MyApp.setImageHost(server.host() + "/img/");
    }

    /** Lets the lists' background loads end first, so that none of their answers reaches the next test. */
    @After
    public void stopServer() {
        waitFor("the background loads", AppTestBase::noBackgroundLoad);
        settle(100);
        server.stop();
    }

    /** True when no AsyncTask (a list's page or refresh load) runs or waits on the shared pool. */
    protected static boolean noBackgroundLoad() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    /** Runs the main looper, its clock included, until the condition holds; fails after 10 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the main looper and the network run for a while. */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor("time to pass", () -> System.currentTimeMillis() >= end);
    }

    /** Calls the server directly: GET with the pairs as query, else POST with them as JSON. */
    protected JSONObject call(String method, String path, Object... pairs) throws Exception {
        JSONObject body = new JSONObject();
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            body.put((String) pairs[i], pairs[i + 1]);
            query.append(i == 0 ? "?" : "&").append(pairs[i]).append('=')
                    .append(URLEncoder.encode(String.valueOf(pairs[i + 1]), "UTF-8"));
        }
        boolean get = "GET".equals(method);
        HttpURLConnection c = (HttpURLConnection) new URL(server.host() + path + (get ? query : "")).openConnection();
        c.setRequestMethod(method);
        if (!get) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }

    /** Signs a user up by SMS code straight at the server and returns the token. */
    protected String signUp(String phone, String password) throws Exception {
        call("POST", "/v1/signup/code", "phone", phone);
        String code = server.lastSms(phone).replaceAll("\\D*(\\d{6}).*", "$1");
        return call("POST", "/v1/signup", "phone", phone, "code", code, "password", password).getString("token");
    }

    /** Logs the app in with a token the way WelcomeActivity's init stores it. */
    protected UserData logIn(String token) throws Exception {
        MyApp.getInstance().setToken(token);
        JSONObject init = call("GET", "/v1/init", "token", token);
        UserData user = MyApp.getGson().fromJson(init.getJSONObject("user").toString(), UserData.class);
        user.init();
        MyApp.getInstance().setUser(user);
        return user;
    }

    /** Starts an activity with its intent, as the system would, and shows it. */
    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    /** Starts the activity that the given one asked for last, as the system would. */
    protected static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity was started by " + from.getClass().getSimpleName(), intent != null);
        return Start.launch(intent);
    }

    /** Whether a shown text view under the view holds the text. */
    protected static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
