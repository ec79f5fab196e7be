package com.taltalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qiniu.android.storage.UploadManager;
import com.taltalor.fragment.AbsEndlessRecyclerFragment;
import com.taltalor.model.AskData;
import com.taltalor.model.UserData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;

/** J17-J26 (question page, ask, answer, todo, answer page, likes, comments, reports, pictures), then their rules. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AskAnswerJobsTest extends AppTestBase {

    /**
     * On the square, row 0 holds the ask-set banner, so the question is row 1; tapping it opens
     * the question page, whose row 0 is the question itself and row 1 the newest answer. The
     * admin's own answer must raise the relay count from 1 to 2 on that page. Once the page's
     * result reaches MainActivity, the square row must show 2 as well. choose(2) picks category 2
     * in the move dialog, and the server must then report that category for the question.
     */
    @Test
    public void j17QuestionPageRelayRaisesTheCountAndAdminMovesTheCategory() throws Exception {
        String q = question(user("0001"), "你最喜欢的猫是什么？", null);
        relay(user("0002"), q, "橘猫！");
        server.addAdmin("admin1", "secret");
        // Logs in as an admin, the kind of user who is offered the category action on the question
        // page; j24j25 shows that a plain user doesn't see it.
        logIn(call("POST", "/v1/login", "username", "admin1", "password", "secret").getString("token"));
        Activity main = Start.reachMain();
        RecyclerView square = list(main, "1");
        see(square, 1, R.id.title, "你最喜欢的猫是什么？");
        row(square, 1, 0).performClick();
        Activity page = next(main);
        RecyclerView rows = list(page, null);
        see(rows, 1, R.id.answer, "橘猫！");
        // Title and count are read as one string: with one relay so far, the title is followed by
        // 1.
        assertEquals("你最喜欢的猫是什么？1", text(row(rows, 0, R.id.title)) + text(row(rows, 0, R.id.relay_count)));

        row(rows, 0, R.id.btn_answer).performClick();
        Activity answer = next(page);
        type(answer, R.id.answer, "狸花猫");
        menu(answer, R.id.done);
        // The answer screen's result goes back to the question page, which then shows the count 2
        // and puts the new answer at row 1, above the earlier one.
        returnResult(page, answer);
        see(rows, 0, R.id.relay_count, "2");
        see(rows, 1, R.id.answer, "狸花猫");

        menu(page, R.id.action_category);
        choose(2);
        waitFor("the move", () -> "移动到分类：问学生".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, call("GET", "/v1/ask/question/info", "_id", q).getInt("category"));
        // The page is finished by hand and its result passed on, which is what lets the square row
        // pick up the new count.
        page.finish();
        returnResult(main, page);
        see(square, 1, R.id.relay_count, "2");
    }

    /**
     * Category 3 is chosen by its position in the popup list, and checking the anonymous box
     * changes the toolbar title at once. A 2000x1000 gallery picture must come back from the
     * server with 512 * 256 = 131072 pixels, so the app shrinks it before upload; only the area is
     * checked, not the sides. The stored ask carries no asker nickname.
     */
    @Test
    public void j18AskAnOpenQuestionInACategoryAnonymouslyWithAGalleryPicture() throws Exception {
        logIn(user("0011"));
        Activity main = Start.reachMain();
        menu(main, R.id.create);
        Activity popup = next(main);
        ListView categories = (ListView) popup.findViewById(R.id.list);
        // Position and id are both 3; the child view passed is the one laid out at that position.
        categories.performItemClick(categories.getChildAt(3), 3, 3);
        Activity ask = next(popup);
        type(ask, R.id.title, "上班族午饭吃什么？");
        ((CheckBox) ask.findViewById(R.id.anonymous)).setChecked(true);
        assertEquals("匿名提问：所有人", title(ask));
        ask.findViewById(R.id.picture).performClick();
        pick(ask, new Intent().setData(picture(2000, 1000)));
        assertTrue(ask.findViewById(R.id.title_image).isShown());
        menu(ask, R.id.done);
        closes(ask);
        assertEquals("提问成功 √", ShadowToast.getTextOfLatestToast());

        // The first row of category 3 on the square is the only question that was asked there.
        JSONObject asked = asks("/v1/ask/square", "category", 3).getJSONObject(0);
        assertEquals("上班族午饭吃什么？", asked.getString("title"));
        assertFalse(asked.has("askerNickname"));
        Bitmap stored = image(asked.getString("titleImageKey"));
        assertEquals(512 * 256, stored.getWidth() * stored.getHeight());
    }

    /**
     * The random button fills the title from the server; with only one question there, that
     * question is the pick. For the camera path, the code writes its own 300x400 PNG to the file
     * the app named in EXTRA_OUTPUT and then answers the capture with no data Intent, so the app
     * must read that file. The picture is small enough to keep its width of 300.
     */
    @Test
    public void j18AskAPersonFromTheirProfileWithTheRandomQuestionAndACameraPicture() throws Exception {
        String other = user("0012");
        question(other, "如果你是一只猫，你最想做什么？", null);
        logIn(user("0013"));
        Activity profile = open(UserActivity.class, "user", me(other));
        RecyclerView rows = list(profile, null);
        waitFor("the profile", () -> row(rows, 0, R.id.btn_ask) != null);
        row(rows, 0, R.id.btn_ask).performClick();
        Activity ask = next(profile);
        assertEquals("提问：喵0012", title(ask));
        ask.findViewById(R.id.random).performClick();
        waitFor("the random question", () -> "如果你是一只猫，你最想做什么？".equals(text(ask.findViewById(R.id.title))));

        // Registers an app for the capture Intent so the package manager can resolve it when the
        // camera button is tapped.
        shadowOf(ask.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ShadowResolveInfo.newResolveInfo("相机", "camera", "camera.Shoot"));
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        ask.findViewById(R.id.camera).performClick();
        // peek leaves the started Intent in place, so pick() below can still consume it; only the
        // output Uri the app chose is read here.
        Uri photo = shadowOf(ask).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
            out.write(png(300, 400));
        }
        // Null data, as a camera returns when it has written its photo to EXTRA_OUTPUT.
        pick(ask, null);
        menu(ask, R.id.done);
        closes(ask);

        JSONObject todo = asks("/v1/user/asks/todo", "token", other).getJSONObject(0);
        assertEquals("如果你是一只猫，你最想做什么？", todo.getString("title"));
        assertEquals("喵0013", todo.getString("askerNickname"));
        assertEquals(300, image(todo.getString("titleImageKey")).getWidth());
    }

    @Test
    public void j19j20AnswerFromTodoWithAPictureDeleteAndReportRowsMessageShortcuts() throws Exception {
        String asker = user("0021");
        String me = user("0022");
        String mine = question(asker, "你养猫吗？", me);
        call("POST", "/v1/ask/answer", "token", me, "askId", mine, "answer", "养了两只");
        call("POST", "/v1/ask/comment", "token", asker, "askId", mine, "content", "几岁了？");
        for (String title : new String[]{"问题一", "问题二", "今天开心吗？"}) {
            question(asker, title, me);
        }
        logIn(me);
        Activity main = Start.reachMain();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(5).select();
        RecyclerView todo = list(main, "5");
        see(todo, 1, R.id.title, "今天开心吗？");
        // One comment on my answer gives the badge 1; with no new answers, the answer badge is
        // hidden.
        waitFor("the comment badge", () -> "1".equals(badge(row(todo, 0, R.id.comment))));
        assertNull(badge(row(todo, 0, R.id.answer)));
        row(todo, 0, R.id.comment).performClick();
        assertOpens(main, MessageCommentActivity.class);

        row(todo, 1, R.id.background).performClick();
        Activity answer = next(main);
        assertEquals("喵0021的提问", title(answer));
        type(answer, R.id.answer, "很开心");
        answer.findViewById(R.id.picture).performClick();
        pick(answer, new Intent().setData(picture(100, 80)));
        menu(answer, R.id.done);
        returnResult(main, answer);
        // The answered question drops out, so 问题二 moves up to row 1.
        see(todo, 1, R.id.title, "问题二");
        JSONObject done = asks("/v1/user/asks/done", "userId", me(me).userId).getJSONObject(0);
        assertEquals("很开心", done.getString("answer"));
        assertEquals(100, image(done.getString("answerImageKey")).getWidth());

        row(todo, 1, R.id.background).performLongClick();
        choose(0);
        see(todo, 1, R.id.title, "问题一");
        row(todo, 1, R.id.background).performLongClick();
        // Item 1 reports the question; the dialog title joins the asker's nickname and the
        // question title.
        choose(1);
        report("举报 @喵0021 : 问题一", "骚扰");
        JSONArray left = asks("/v1/user/asks/todo", "token", me);
        assertEquals(1, left.length());
        assertEquals("问题一", left.getJSONObject(0).getString("title"));
    }

    /**
     * The answer page shows the answer at row 0 and its comments from row 1 on, oldest first, so
     * the reply lands at row 2. Once the last like is taken back, the like counter shows an empty
     * text, not 0. Share offers four entries, and after the deletion the server answers with
     * errorCode 20404 for the answer's id.
     */
    @Test
    public void j21AnswerPageLikesRepliesSharesAndDeletesMyAnswer() throws Exception {
        String asker = user("0031");
        String me = user("0032");
        String a = question(asker, "周末做什么？", me);
        call("POST", "/v1/ask/answer", "token", me, "askId", a, "answer", "睡觉");
        call("POST", "/v1/ask/comment", "token", asker, "askId", a, "content", "同意");
        logIn(me);
        Activity info = open(AskInfoActivity.class, "item", ask(a, me));
        RecyclerView rows = list(info, null);
        see(rows, 1, R.id.content, "喵0031：同意");
        assertEquals("睡觉", text(row(rows, 0, R.id.answer)));

        info.findViewById(R.id.likeWrapper).performClick();
        assertEquals("1", text(info.findViewById(R.id.like)));
        waitFor("the likers strip", () -> ((RecyclerView) row(rows, 0, R.id.likers)).getAdapter().getItemCount() == 1);
        // The counter is asserted straight after the tap, but the server's liked flag is polled
        // until the request has landed.
        waitFor("the like", () -> ask(a, me).liked);
        row(rows, 0, R.id.likeButton).performClick();
        assertOpens(info, LikeActivity.class);
        info.findViewById(R.id.likeWrapper).performClick();
        assertEquals("", text(info.findViewById(R.id.like)));
        waitFor("the unlike", () -> ask(a, me).likeCount == 0);

        TextView comment = (TextView) row(rows, 1, R.id.content);
        ((Spanned) comment.getText()).getSpans(0, comment.length(), ClickableSpan.class)[1].onClick(comment);
        Activity reply = next(info);
        assertEquals("回复喵0031：", title(reply));
        type(reply, R.id.content, "谢谢");
        menu(reply, R.id.submit);
        returnResult(info, reply);
        see(rows, 2, R.id.content, "喵0032：回复 喵0031：谢谢");

        menu(info, R.id.action_share);
        // The share dialog lists four entries; it is dismissed so that the delete confirmation
        // becomes the latest dialog.
        assertEquals(4, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
        ShadowDialog.getLatestDialog().dismiss();
        menu(info, R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the deletion", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(20404, call("GET", "/v1/ask/info", "_id", a).getInt("errorCode"));
    }

    /**
     * Liking from a feed row swaps the like view for the liked one and moves the row's count;
     * tapping liked undoes both. The same answer is then liked again from the answerer's profile,
     * where it sits at row 1.
     */
    @Test
    public void j22LikeAndUnlikeFromFeedRowsAndProfileRows() throws Exception {
        String q = question(user("0041"), "猫会游泳吗？", null);
        String answerer = user("0042");
        String a = relay(answerer, q, "会");
        String me = user("0043");
        logIn(me);
        // Row 0 of the question page is the question and row 1 the relay; the like views live on
        // row 1.
        RecyclerView rows = list(open(OriginalActivity.class, "item", ask(q, me)), null);
        waitFor("the answer", () -> row(rows, 1, R.id.like) != null);
        row(rows, 1, R.id.like).performClick();
        see(rows, 1, R.id.like_count, "1");
        assertTrue(row(rows, 1, R.id.liked).isShown());
        waitFor("the like", () -> ask(a, me).liked);
        row(rows, 1, R.id.liked).performClick();
        see(rows, 1, R.id.like_count, "0");
        assertTrue(row(rows, 1, R.id.like).isShown());
        waitFor("the unlike", () -> !ask(a, me).liked);

        RecyclerView featured = list(open(UserActivity.class, "user", me(answerer)), null);
        waitFor("the profile row", () -> row(featured, 1, R.id.like) != null);
        row(featured, 1, R.id.like).performClick();
        see(featured, 1, R.id.like_count, "1");
        waitFor("the like", () -> ask(a, me).likeCount == 1);
    }

    @Test
    public void j23LikersListOpensAskingThatPerson() throws Exception {
        String q = question(user("0051"), "喜欢下雨吗？", null);
        String a = relay(user("0052"), q, "喜欢");
        String liker = user("0053");
        call("POST", "/v1/ask/like", "token", liker, "askId", a);
        logIn(user("0054"));
        Activity likers = open(LikeActivity.class, "askData", ask(a, null));
        RecyclerView rows = list(likers, null);
        see(rows, 0, R.id.nickname, "喵0053");
        row(rows, 0, R.id.front).performClick();
        Activity ask = next(likers);
        assertEquals("提问：喵0053", title(ask));
        type(ask, R.id.title, "为什么喜欢？");
        menu(ask, R.id.done);
        closes(ask);
        assertEquals("为什么喜欢？", asks("/v1/user/asks/todo", "token", liker).getJSONObject(0).getString("title"));
    }

    @Test
    public void j24j25CommentFromAFeedRowThenReportTheQuestionAndTheAnswer() throws Exception {
        String q = question(user("0061"), "早饭吃了吗？", null);
        relay(user("0062"), q, "吃了");
        logIn(user("0063"));
        Activity page = open(OriginalActivity.class, "item", ask(q, null));
        RecyclerView rows = list(page, null);
        waitFor("the answer", () -> row(rows, 1, R.id.comment) != null);
        row(rows, 1, R.id.comment).performClick();
        Activity create = next(page);
        type(create, R.id.content, "吃的什么？").onEditorAction(EditorInfo.IME_ACTION_DONE);
        closes(create);
        // The answer page is started by the create screen, not by the question page, so it is
        // taken from create.
        Activity info = next(create);
        RecyclerView comments = list(info, null);
        see(comments, 1, R.id.content, "喵0063：吃的什么？");

        assertFalse(shadowOf(page).getOptionsMenu().findItem(R.id.action_category).isVisible());
        menu(page, R.id.action_report);
        report("举报 @喵0061 : 早饭吃了吗？", "广告");
        menu(info, R.id.action_report);
        report("举报 @喵0062 : 吃了", "不友善");
    }

    /**
     * The answer picture is uploaded straight through the upload SDK with a token from the server,
     * then tied to the answer by the key it returns. In full screen it must keep its width of 200.
     * A held press brings up a menu whose item 0 saves the picture into the public Pictures
     * folder.
     */
    @Test
    public void j26PictureFullScreenSavedOnLongPress() throws Exception {
        String answerer = user("0071");
        String q = question(user("0072"), "晒晒你的猫", null);
        String[] key = new String[1];
        // The completion callback stores the key in a one-element array, which lets the lambda
        // hand it out; waitFor then polls until it is set.
        new UploadManager().put(png(200, 100), null, call("GET", "/v1/qiniu/token", "token", answerer).getString("qiniuUploadToken"),
                (k, info, response) -> key[0] = response.optString("key"), null);
        waitFor("the upload", () -> key[0] != null);
        String a = call("POST", "/v1/ask/answer", "token", answerer, "originalAskId", q, "answer", "看", "answerImageKey", key[0]).getString("_id");
        logIn(user("0073"));
        Activity info = open(AskInfoActivity.class, "item", ask(a, null));
        RecyclerView rows = list(info, null);
        waitFor("the answer picture", () -> row(rows, 0, R.id.answer_image) != null);
        row(rows, 0, R.id.answer_image).performClick();
        ImageView picture = (ImageView) next(info).findViewById(R.id.image);
        waitFor("the picture", () -> picture.getDrawable() instanceof BitmapDrawable);
        assertEquals(200, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

        long t = SystemClock.uptimeMillis();
        // Only a down event is sent, never an up, so the press stays held until the long-press
        // menu appears.
        picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        waitFor("the save menu", () -> ShadowDialog.getLatestDialog() != null);
        choose(0);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        assertEquals("已保存到:\n" + pictures.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        // listFiles()[0] counts on the saved picture being the only file in the folder.
        assertEquals(200, BitmapFactory.decodeStream(new FileInputStream(pictures.listFiles()[0])).getWidth());
    }

    // ---- rules

    @Test
    public void countersAndLimitsOfQuestionsAnswersAndComments() throws Exception {
        // Question input stops at 200 characters and answer input at 800, as the counters show
        // after overlong text. The comment field takes more than 140 characters, but the submit
        // refuses them with a toast. Empty content is refused on all three screens. The refused
        // ask leaves the square with only the one question created here over the API.
        String me = user("0081");
        logIn(me);
        Activity ask = open(AskActivity.class, "category", 0);
        assertEquals("0/200", text(ask.findViewById(R.id.counter)));
        menu(ask, R.id.done);
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        // 250 copies of one character; the counter reads 200/200, so 50 of them were cut off.
        type(ask, R.id.title, new String(new char[250]).replace('\0', '问'));
        assertEquals("200/200", text(ask.findViewById(R.id.counter)));

        String q = question(user("0082"), "猫喜欢什么？", null);
        Activity answer = open(AnswerActivity.class, "item", ask(q, me));
        type(answer, R.id.answer, new String(new char[900]).replace('\0', '答'));
        assertEquals("800/800", text(answer.findViewById(R.id.counter)));
        type(answer, R.id.answer, "");
        menu(answer, R.id.done);
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        // An empty answer keeps the screen open.
        assertFalse(answer.isFinishing());

        String a = relay(user("0083"), q, "鱼");
        Activity create = open(CreateCommentActivity.class, "askData", ask(a, me));
        EditText content = type(create, R.id.content, "");
        content.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        String limit = new String(new char[140]).replace('\0', '评');
        // 141 characters: the field accepts them, but the submit refuses them.
        type(create, R.id.content, limit + "!").onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("最多140字", ShadowToast.getTextOfLatestToast());
        type(create, R.id.content, limit).onEditorAction(EditorInfo.IME_ACTION_DONE);
        closes(create);
        JSONArray comments = call("GET", "/v1/ask/comment", "askId", a).getJSONArray("comments");
        // Only the 140-character comment reached the server, and it arrived at full length.
        assertEquals(1, comments.length());
        assertEquals(limit, comments.getJSONObject(0).getString("content"));
        // The empty ask attempt created nothing, so the square holds only q.
        assertEquals(1, asks("/v1/ask/square").length());
    }

    @Test
    public void anAnonymousAskerIsShownAsAnonymous() throws Exception {
        String q = call("POST", "/v1/ask/create", "token", user("0091"), "title", "你胖吗？", "anonymous", true).getString("_id");
        logIn(user("0092"));
        Activity page = open(OriginalActivity.class, "item", ask(q, null));
        RecyclerView rows = list(page, null);
        waitFor("the question", () -> row(rows, 0, R.id.asker_avatar) != null);
        assertEquals("", text(row(rows, 0, R.id.asker_nickname)));
        ImageView avatar = (ImageView) row(rows, 0, R.id.asker_avatar);
        // getCreatedFromResId tells which drawable resource the avatar was set from.
        assertEquals(R.drawable.avatar_anonymous, shadowOf(avatar.getDrawable()).getCreatedFromResId());
        menu(page, R.id.action_report);
        waitFor("the report dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals("举报 @匿名用户 : 你胖吗？", text(ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)));
        row(rows, 0, R.id.btn_answer).performClick();
        assertEquals("匿名用户的提问", title(next(page)));
    }

    @Test
    public void guestsAreSentToTheLoginPopup() throws Exception {
        String q = question(user("0101"), "今天吃鱼吗？", null);
        String a = relay(user("0102"), q, "吃");
        call("POST", "/v1/ask/like", "token", user("0103"), "askId", a);
        Activity page = open(OriginalActivity.class, "item", ask(q, null));
        RecyclerView rows = list(page, null);
        waitFor("the answer", () -> row(rows, 1, R.id.like) != null);
        // btn_answer sits on the question at row 0, while like and comment sit on the answer at
        // row 1. assertOpens consumes each started Intent, so each round checks only the popup it
        // has just started.
        for (int id : new int[]{R.id.btn_answer, R.id.like, R.id.comment}) {
            row(rows, id == R.id.btn_answer ? 0 : 1, id).performClick();
            assertOpens(page, PopupLoginActivity.class);
        }
        menu(page, R.id.action_report);
        assertOpens(page, PopupLoginActivity.class);
        Activity info = open(AskInfoActivity.class, "item", ask(a, null));
        info.findViewById(R.id.likeWrapper).performClick();
        assertOpens(info, PopupLoginActivity.class);
        Activity likers = open(LikeActivity.class, "askData", ask(a, null));
        RecyclerView likerRows = list(likers, null);
        waitFor("the liker", () -> row(likerRows, 0, R.id.front) != null);
        row(likerRows, 0, R.id.front).performClick();
        assertOpens(likers, PopupLoginActivity.class);
    }

    // ---- helpers

    /** Signs up the user 1380000nnnn (nickname 喵nnnn) and returns the token. */
    private String user(String n) throws Exception {
        // Each n gives a new phone number and so a new account; every account made here shares the
        // same password.
        return signUp("1380000" + n, "secret");
    }

    private UserData me(String token) throws Exception {
        // Reads the profile from /v1/init with the user's token and parses it with the app's own
        // Gson; init() runs before the object is used, as in ask().
        UserData user = MyApp.getGson().fromJson(call("GET", "/v1/init", "token", token).getJSONObject("user").toString(), UserData.class);
        user.init();
        return user;
    }

    /** Asks an open question (category 0), or one to the user with the token "to"; returns its id. */
    private String question(String token, String title, String to) throws Exception {
        // An open question sends category 0. A directed one sends no category; it sends
        // answererIds instead, a JSON array in text form holding the target's id from me(to), such
        // as ["<id>"].
        return (to == null ? call("POST", "/v1/ask/create", "token", token, "title", title, "category", 0)
                : call("POST", "/v1/ask/create", "token", token, "title", title, "answererIds", "[\"" + me(to).userId + "\"]")).getString("_id");
    }

    /** The ask as the user with the token (null: a guest) reads it. */
    private AskData ask(String id, String token) {
        try {
            // A guest sends an empty token rather than none; the per-user fields the tests read,
            // such as liked, depend on that token.
            JSONObject json = call("GET", "/v1/ask/info", "_id", id, "token", token == null ? "" : token);
            AskData ask = MyApp.getGson().fromJson(json.toString(), AskData.class);
            ask.init();
            return ask;
        } catch (Exception e) {
            // Failures are rethrown unchecked, which lets ask() be called inside the waitFor
            // lambdas.
            throw new IllegalStateException(e);
        }
    }

    /** Starts the screen with the one extra its starter puts in. */
    private static <T extends Activity> T open(Class<T> type, String key, Serializable value) {
        // start() comes from AppTestBase; the Intent carries only the one extra.
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra(key, value));
    }

    /**
     * Returns the EditText so callers can go on with onEditorAction.
     */
    private static EditText type(Activity activity, int id, String text) {
        EditText edit = (EditText) activity.findViewById(id);
        edit.setText(text);
        return edit;
    }

    /** The list of the MainActivity tab with the tag, or of the screen's own fragment. */
    private static RecyclerView list(Activity activity, String tag) {
        FragmentManager fm = activity.getFragmentManager();
        // With a tag, this is the fragment of that MainActivity tab; without one, it is the
        // fragment in the content view or, failing that, the one laid out as ask_info_fragment.
        // mListView is read directly.
        android.app.Fragment f = tag != null ? fm.findFragmentByTag(tag) : fm.findFragmentById(android.R.id.content);
        return ((AbsEndlessRecyclerFragment) (f != null ? f : fm.findFragmentById(R.id.ask_info_fragment))).mListView;
    }

    /** The view with the id in the laid-out row at the position (the row itself for 0), else null. */
    private static View row(RecyclerView list, int position, int id) {
        // findViewHolderForAdapterPosition gives null for a row that isn't laid out yet, so
        // callers poll through waitFor; an id of 0 means the whole row.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : id == 0 ? holder.itemView : holder.itemView.findViewById(id);
    }

    /** Waits for the view with the id in the row to show a text that starts with the given one. */
    private static void see(RecyclerView list, int position, int id, String text) {
        // startsWith lets the view hold more after the expected text. The null check covers a row
        // that isn't laid out yet.
        waitFor(text, () -> text(row(list, position, id)) != null && text(row(list, position, id)).startsWith(text));
    }

    private static String text(View view) {
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** The text of the badge laid over the view, null when hidden. */
    private static String badge(View target) {
        // The badge is taken to be the second child of the target's parent.
        View badge = ((ViewGroup) target.getParent()).getChildAt(1);
        return badge.getVisibility() == View.VISIBLE ? text(badge) : null;
    }

    private static void assertOpens(Activity from, Class<?> type) {
        // getNextStartedActivity removes the Intent it returns, so repeated calls see successive
        // starts; if nothing was started, it returns null and getComponent throws.
        assertEquals(type.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    private static void menu(Activity activity, int id) {
        // The click goes through the activity's options-menu handling, as a toolbar tap would.
        shadowOf(activity).clickMenuItem(id);
    }

    private static String title(Activity activity) {
        return text(activity.findViewById(R.id.toolbar_title));
    }

    private JSONArray asks(String path, Object... query) throws Exception {
        // Server lists come under asks; query holds the flat name, value pairs that call() takes.
        return call("GET", path, query).getJSONArray("asks");
    }

    private String relay(String token, String q, String answer) throws Exception {
        // originalAskId ties the answer to an open question; the id returned is that of the new
        // answer, not of the question.
        return call("POST", "/v1/ask/answer", "token", token, "originalAskId", q, "answer", answer).getString("_id");
    }

    /** Taps the item of the list dialog shown last. */
    private static void choose(int item) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getListView() : ((android.app.AlertDialog) d).getListView()).performItemClick(null, item, item);
    }

    private static void closes(Activity activity) {
        // The activity only asks to finish; waitFor polls until isFinishing turns true.
        waitFor(activity.getClass().getSimpleName() + " to close", activity::isFinishing);
    }

    /** Lets the child close and hands its result back to the activity that started it. */
    private static void returnResult(Activity parent, Activity child) {
        // The child must have finished, so that its result code and Intent are final;
        // receiveResult then matches the child's start Intent against the parent's pending
        // request.
        closes(child);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Answers the picture chooser or the camera that the activity started last. */
    private static void pick(Activity activity, Intent data) {
        // Consumes the Intent last started for a result and answers it with RESULT_OK and the
        // data, which is null for a camera. It must follow the tap that started the chooser or the
        // camera.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
    }

    /** A content: Uri of a picture of that size, as a gallery gives it. */
    private static Uri picture(int width, int height) {
        // The size goes into the Uri so that pictures of two sizes don't share one registration.
        Uri uri = Uri.parse("content://media/external/images/media/" + width + "x" + height);
        byte[] png = png(width, height);
        // The supplier gives a fresh stream over the same PNG bytes each time the Uri is opened.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png));
        return uri;
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB_8888 bitmap; the quality of 100 is ignored because PNG is lossless.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private Bitmap image(String key) throws Exception {
        // Downloads the stored picture by its key from the server's /img/ path.
        return BitmapFactory.decodeStream(new URL(server.host() + "/img/" + key).openStream());
    }

    /** Fills in the report dialog shown with that title and sends it. */
    private static void report(String title, String reason) {
        // Waits for a showing dialog that has the reason field, so that an earlier dialog isn't
        // mistaken for the report dialog.
        waitFor("the report dialog", () -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.reason) != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, text(dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)));
        ((EditText) dialog.findViewById(R.id.reason)).setText(reason);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the report", () -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the toasts stops the next report() from passing on this one's success toast.
        ShadowToast.reset();
    }
}
