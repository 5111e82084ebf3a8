/*
 * Lets the user write a comment on a discussion subject, post it to the server, and close with
 * RESULT_OK on success so the opening screen can reload. onCreate reads the forum id, subject id
 * and a JSON snapshot from the launching Intent, and closes early when any of them is missing.
 * Otherwise it wires the cancel, background and submit views and opens the keyboard after a delay.
 * Submitting checks the text, rebuilds the snapshot with the new content and sends a form POST,
 * and each response callback re-enables the submit button.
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
import com.renvivex.module.social.ui.discussion.entity.CommentSnapshot;
import com.renvivex.module.user.ui.network.CBSUserUIRequest;
import com.renvivex.network.HttpClient;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.utils.F;
import com.renvivex.utils.SensitiveWords;
import com.renvivex.utils.ui.Toast;
import com.google.gson.Gson;

import java.util.Hashtable;

public class CommentAddActivity extends CBSActivity {

    private static final String TAG = CommentAddActivity.class.getName();

    /**
     * Filled with the forum id and then the subject id and appended to the server host; for
     * example, 3 and 42 give social/api/v1/forums/3/subjects/42/comments.
     */
    private final static String CommentsUrlTpl = "social/api/v1/forums/%d/subjects/%d/comments";

    /**
     * Stays -1 when the Intent lacks the extra, which onCreate treats as invalid and closes on;
     * subjectId follows the same rule.
     */
    private int forumId = -1;

    private int subjectId = -1;

    private CommentSnapshot commentSnapshot;

    /**
     * Untyped view of the same snapshot JSON as commentSnapshot, kept so that keys CommentSnapshot
     * does not declare survive into the posted snapshot.
     */
    private Hashtable subjectSnapshot;

    private EditText contentView;

    private View submitView;

    private Gson gson = F.getGson();

    private HttpClient httpClient = Global.getHttpClient().clone();

    /**
     * No enter animation is used when finishing; the exit slides out to the bottom.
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
        // Set first so that every exit other than a successful post, including the early finish on
        // bad extras, reports RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        httpClient.setDebug(DiscussionModule.isDebug());
        forumId = getIntent().getIntExtra("forumId", -1);
        subjectId = getIntent().getIntExtra("subjectId", -1);
        // Both fields are parsed from the same snapshot extra: once as the typed CommentSnapshot
        // and once as a plain Hashtable.
        commentSnapshot = gson.fromJson(getIntent().getStringExtra("snapshot"), CommentSnapshot.class);
        subjectSnapshot = gson.fromJson(getIntent().getStringExtra("snapshot"), Hashtable.class);
        if (forumId < 0) {
            Toast.show("参数错误");
            finish();
        } else if (subjectId < 0) {
            Toast.show("参数错误");
            finish();
        } else if (subjectSnapshot == null) {
            Toast.show("参数错误");
            finish();
        } else {
            findViewById(R.id.cbs_discussion_commentadd_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            findViewById(R.id.cbs_discussion_commentadd_background).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            // A no-op click handler, so taps inside the panel are handled by the panel itself and
            // do nothing.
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
                    // Only an exactly empty string is rejected; text made only of spaces goes on
                    // to the word check.
                    if (content.equals("")) {
                        Toast.show("内容不能为空");
                    } else {
                        // verify returns a matched sensitive word, which is shown to the user, or
                        // null when the text may be posted.
                        String word = SensitiveWords.verify(content);
                        if (word != null) {
                            Toast.show("内容包含敏感词: " + word);
                        } else {
                            // Disabled while the request is in flight so that repeated taps cannot
                            // post twice; each response callback below enables it again.
                            submitView.setEnabled(false);
                            //将新的内容赋值给CommentSnapshot
                            commentSnapshot.setContent(content);
                            //现将CommentSnapshot序列化，然后再序列化为Hashtable
                            Hashtable tsnapshot = gson.fromJson(gson.toJson(commentSnapshot), Hashtable.class);

                            //之后将Activity中的subjectSnapshot复制进Hashtable中
                            for (Object key : subjectSnapshot.keySet()) {
                                // Gson drops fields that CommentSnapshot does not declare, so the
                                // round trip loses any extra subject attributes. This loop copies
                                // them back from the untyped snapshot, and on any key present in
                                // both it keeps the comment's own value, including the new
                                // content.
                                if (!tsnapshot.containsKey(key)) {
                                    tsnapshot.put(key, subjectSnapshot.get(key));
                                }
                            }
                            //这里履行的方案是现将Subject的基本数据复制进Comment的快照中，在将Subject的扩展属性复制进Comment的快照中


                            com.squareup.okhttp.RequestBody requestBody = new com.squareup.okhttp.FormEncodingBuilder()
                                    .add("content", content)
                                    .add("type", forumId + "_comment")
                                    .add("snapshot", gson.toJson(tsnapshot))
                                    .build();

                            // The form carries the raw content, a type built from the forum id
                            // (forum 3 gives 3_comment) and the merged snapshot as JSON, posted to
                            // the formatted comments URL.
                            Request request = new CBSUserUIRequest(CommentAddActivity.this, String.format(Global.getServerHost() + "/" + CommentsUrlTpl, forumId, subjectId))
                                    .post(requestBody)
                                    .setResponseHandler(new SimpleResponseHandler() {
                                        @Override
                                        public void onSuccess(Object entity) {
                                            submitView.setEnabled(true);
                                            Toast.show("发布成功");
                                            // RESULT_OK is what makes the opening screen reload
                                            // its comments in onActivityResult.
                                            setResult(Activity.RESULT_OK);
                                            finish();
                                        }

                                        @Override
                                        public void onFailure(int code, String message) {
                                            submitView.setEnabled(true);
                                            Toast.show("发布失败");
                                        }

                                        @Override
                                        public void onException(Request request, Exception e) {
                                            super.onException(request, e);
                                            // The base handler runs first, then the button is
                                            // enabled so the user can retry.
                                            submitView.setEnabled(true);
                                        }
                                    });

                            httpClient.send(request);
                        }
                    }
                }
            });
            // After one second the input gets focus and the soft keyboard is asked to show for it;
            // focus is requested first so the keyboard targets this field.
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
}
