/*
 * Screen for writing a comment on an ask, optionally as a reply to an existing comment. Both
 * start() variants send guests to the login popup instead, and otherwise launch for a result.
 * submit() checks that the text is 1 to 140 characters, shows a spinner and calls post(). post()
 * sends the ask id, optional reply id and text to /v1/ask/comment. On success the activity
 * finishes with RESULT_OK; on failure the spinner is dismissed and a toast shows the server error.
 * The showing dialog also serves as the guard against duplicate submissions.
 */
package com.taltalor;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.taltalor.fragment.AskInfoFragment;
import com.taltalor.model.AskData;
import com.taltalor.model.CommentData;
import com.taltalor.util.Http;
import com.taltalor.util.MyToast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CreateCommentActivity extends BaseSwipeBackActivity {

    /**
     * Non-null and showing only while a request is in flight; submit() returns early in that
     * state.
     */
    ProgressDialog mProgressDialog;
    EditText content;
    private AskData askData;
    private CommentData commentData;

    public static void start(Fragment fragment, AskData askData) {
        if (MyApp.getInstance().isGuest()) {
            PopupLoginActivity.start(fragment);
        } else {
            Intent intent = new Intent(fragment.getActivity(), CreateCommentActivity.class);
            intent.putExtra("askData", askData);
            // True when launched from any fragment other than AskInfoFragment; after a successful
            // post, the ask's detail screen is then opened.
            intent.putExtra("isNotFromAskInfo", !(fragment instanceof AskInfoFragment));
            // The request code is an enum ordinal, so the caller's onActivityResult must compare
            // against the same ordinal.
            fragment.startActivityForResult(intent, RequestCode.CREATE_COMMENT.ordinal());
        }
    }

    /**
     * Reply variant; it never sets isNotFromAskInfo, so that flag reads as false and no detail
     * screen opens afterwards.
     */
    public static void start(Fragment fragment, AskData askData, CommentData commentData) {
        if (MyApp.getInstance().isGuest()) {
            PopupLoginActivity.start(fragment);
        } else {
            Intent intent = new Intent(fragment.getActivity(), CreateCommentActivity.class);
            intent.putExtra("askData", askData);
            intent.putExtra("commentData", commentData);
            fragment.startActivityForResult(intent, RequestCode.CREATE_COMMENT.ordinal());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_comment_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        content = (EditText) findViewById(R.id.content);
        content.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both the IME Done action and a hardware Enter submit; event is null for plain
                // IME actions, hence the null check.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    submit();
                    return true;
                }
                return false;
            }
        });
        askData = (AskData) getIntent().getSerializableExtra("askData");
        commentData = (CommentData) getIntent().getSerializableExtra("commentData");
        // Only replies get a title built from the reply prefix and the target user's nickname;
        // otherwise the activity's own title is shown.
        if (commentData != null) {
            setTitle(getString(R.string.reply_to_) + commentData.user.nickname + "：");
        }
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(getTitle());
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from outliving the activity's window. A successful post
        // relies on this, because it finishes without dismissing.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_create_comment, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.submit:
                submit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void submit() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            return;
        }
        String contentString = content.getText().toString();
        String contentErr = null;
        // Length counts UTF-16 chars, so a character outside the BMP counts as two; an empty field
        // and a 141-char field are both rejected.
        if (contentString.length() < 1) {
            contentErr = "内容不能为空";
        } else if (contentString.length() > 140) {
            contentErr = "最多140字";
        }
        // A null error means the text passed both checks.
        if (!TextUtils.isEmpty(contentErr)) {
            MyToast.show(contentErr);
        } else {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage("٩(๑´0`๑)۶");
            mProgressDialog.show();
            post();
        }
    }

    private void post() {
        Map<String, Object> params = new HashMap<>();
        // askData must be non-null, which both start() paths supply.
        params.put("askId", askData._id);
        if (commentData != null) {
            params.put("replyCommentId", commentData._id);
        }
        // Reads the field again at send time rather than reusing the validated string.
        params.put("content", content.getText().toString());
        Http.post(MyApp.getHost() + "/v1/ask/comment", params, new Http.Listener() {
            @Override
            public void onSuccess(JSONObject response) {
                MyToast.show("评论成功");
                if (getIntent().getBooleanExtra("isNotFromAskInfo", false)) {
                    AskInfoActivity.start(CreateCommentActivity.this, askData);
                }
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(int errorCode, String error) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                // The failure message joins the modify and _failed resources with the server's
                // error text.
                MyToast.show(getString(R.string.modify) + getString(R.string._failed)
                        + " TヘT：\n" + error, Gravity.CENTER);
            }
        });
    }
}
