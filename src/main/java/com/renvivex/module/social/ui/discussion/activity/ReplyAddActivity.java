/*
 * Collects reply text, checks that it is not empty and has no sensitive words, then posts it as a
 * form to the comment's replies endpoint, together with the caller's snapshot plus the text. The
 * result is set to RESULT_CANCELED at the start, so backing out, tapping outside the panel and a
 * failed post all report cancel. onCreate reads and checks the extras before it wires any view,
 * and a task delayed by one second then focuses the editor and opens the keyboard.
 */
package com.renvivex.module.social.ui.discussion.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.application.utils.DelayedTask;
import com.renvivex.applicationutils.Global;
import com.renvivex.module.social.ui.discussion.DiscussionModule;
import com.renvivex.module.social.ui.discussion.R;
import com.renvivex.module.user.ui.network.CBSUserUIRequest;
import com.renvivex.network.HttpClient;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.utils.F;
import com.renvivex.utils.SensitiveWords;
import com.renvivex.utils.ui.Toast;
import com.google.gson.Gson;

import java.util.Hashtable;

/**
 * Bottom-sheet screen that posts one reply to a comment, in the same editor as CommentAddActivity.
 * It needs int extras forumId, subjectId and commentId of at least 0, consigneeId (the user
 * answered, -1 for the comment itself) and a JSON object extra "snapshot". The result becomes
 * RESULT_OK only after a successful post.
 */
public class ReplyAddActivity extends CBSActivity {

    /**
     * Filled by String.format with forumId, subjectId and commentId. For example 3, 12 and 40 give
     * social/api/v1/forums/3/subjects/12/comments/40/replies, which is appended to the server host
     * after a slash.
     */
    private final static String RepliesUrlTpl = "social/api/v1/forums/%d/subjects/%d/comments/%d/replies";

    /**
     * -1 marks a missing extra. onCreate rejects any negative forum, subject or comment id.
     */
    private int forumId = -1;

    private int subjectId = -1;

    private int commentId = -1;

    /**
     * Not range-checked: a missing extra and an answer to the comment itself both arrive as -1 and
     * are posted as is.
     */
    private int consigneeId = -1;

    /**
     * Untyped map parsed from the snapshot extra. It keeps whatever keys the caller sent, and the
     * reply text is added under content before posting.
     */
    private Hashtable snapshot;

    private EditText contentView;

    private View submitView;

    private Gson gson = F.getGson();

    /**
     * Cloned from the shared client, and debug mode is set on this instance in onCreate.
     */
    private HttpClient httpClient = Global.getHttpClient().clone();

    /**
     * Gives no animation for the screen below while this one slides out at the bottom, as a bottom
     * sheet does.
     */
    @Override
    protected int getDefaultFinishInAnim() {
        return 0;
    }

    @Override
    protected int getDefaultFinishOutAnim() {
        return R.anim.cbs_slide_out_bottom;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cbs_discussion_commentadd);
        setResult(Activity.RESULT_CANCELED);
        httpClient.setDebug(DiscussionModule.isDebug());
        forumId = getIntent().getIntExtra("forumId", -1);
        subjectId = getIntent().getIntExtra("subjectId", -1);
        commentId = getIntent().getIntExtra("commentId", -1);
        consigneeId = getIntent().getIntExtra("consigneeId", -1);
        // A missing extra makes getStringExtra return null, which gson turns into a null map that
        // the check below catches.
        snapshot = gson.fromJson(getIntent().getStringExtra("snapshot"), Hashtable.class);
        // finish followed by return stops setup, so no listeners are attached to a screen that is
        // already closing.
        if (forumId < 0 || subjectId < 0 || commentId < 0 || snapshot == null) {
            Toast.show("参数错误");
            finish();
            return;
        }
        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        };
        // The cancel button and the background share one listener, and both close without posting.
        findViewById(R.id.cbs_discussion_commentadd_cancel).setOnClickListener(closeListener);
        findViewById(R.id.cbs_discussion_commentadd_background).setOnClickListener(closeListener);
        // Swallows taps inside the panel so they do not reach the background.
        findViewById(R.id.cbs_discussion_commentadd_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        contentView = (EditText) findViewById(R.id.cbs_discussion_commentadd_content);
        submitView = findViewById(R.id.cbs_discussion_commentadd_submit);
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String content = contentView.getText().toString();
                // Only an exactly empty string is refused. Text made only of spaces still goes on
                // to the word check.
                if (content.equals("")) {
                    Toast.show("内容不能为空");
                    return;
                }
                // A non-null result names the offending word, which is shown to the user and
                // blocks the post.
                String word = SensitiveWords.verify(content);
                if (word != null) {
                    Toast.show("内容包含敏感词: " + word);
                    return;
                }
                // Stays disabled until a response callback re-enables it, so repeated taps cannot
                // send a second post while one is in flight.
                submitView.setEnabled(false);
                // The reply's own text goes into the snapshot next to the fields the caller set.
                snapshot.put("content", content);
                // type joins the forum id with _reply, so forum 3 gives 3_reply.
                com.squareup.okhttp.RequestBody requestBody = new com.squareup.okhttp.FormEncodingBuilder()
                        .add("content", content)
                        .add("consigneeid", "" + consigneeId)
                        .add("type", forumId + "_reply")
                        .add("snapshot", gson.toJson(snapshot))
                        .build();
                Request request = new CBSUserUIRequest(ReplyAddActivity.this, String.format(Global.getServerHost() + "/" + RepliesUrlTpl, forumId, subjectId, commentId))
                        .post(requestBody)
                        .setResponseHandler(new SimpleResponseHandler() {
                            @Override
                            public void onSuccess(Object entity) {
                                submitView.setEnabled(true);
                                Toast.show("回复成功");
                                // Set before finish so that the caller's onActivityResult sees
                                // RESULT_OK.
                                setResult(Activity.RESULT_OK);
                                finish();
                            }

                            @Override
                            public void onFailure(int code, String message) {
                                // The screen stays open with the text kept, so the user can retry.
                                submitView.setEnabled(true);
                                Toast.show("回复失败");
                            }

                            @Override
                            public void onException(Request request, Exception e) {
                                // After the base handling, only the button is restored, so the
                                // user can retry.
                                super.onException(request, e);
                                submitView.setEnabled(true);
                            }
                        });
                httpClient.send(request);
            }
        });
        // Posted through the main-thread handler with a 1000 ms delay, so the screen is shown
        // before focus and the keyboard are requested.
        doDelayed(new DelayedTask() {
            @Override
            public void doDelayed(Bundle data) {
                contentView.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(contentView, 0);
            }
        }, 1000L);
    }
}
