/*
 * Base screen for one discussion subject: it shows a subclass-built subject view, the five top
 * comments and the total comment count, and it opens the comment list, the comment composer and
 * sharing. A pull-to-refresh run, started in onCreate and again after a child screen returns
 * RESULT_OK, fires three loads in parallel: a top-comments GET, a HEAD request for the count and a
 * background onGetData call. RefreshFinishTask counts the two of these loads that report back and
 * stops the refresh indicator once both have arrived. Subclasses supply the forum id, list screen,
 * subject view, data, binding, snapshot and share message through the abstract methods.
 */
package com.renvivex.module.social.ui.discussion.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder;
import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.application.utils.DelayedTask;
import com.renvivex.applicationutils.Global;
import com.renvivex.module.social.ui.discussion.DiscussionModule;
import com.renvivex.module.social.ui.discussion.R;
import com.renvivex.module.social.ui.discussion.entity.Comment;
import com.renvivex.module.social.ui.discussion.entity.CommentSnapshot;
import com.renvivex.module.social.ui.discussion.entity.SubjectSnapshot;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.User;
import com.renvivex.module.user.network.CBSUserRequest;
import com.renvivex.network.HttpClient;
import com.renvivex.network.Request;
import com.renvivex.network.Response;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.share.ShareMessage;
import com.renvivex.utils.F;
import com.renvivex.utils.ui.Toast;
import com.renvivex.utils.ui.glide.CBSGlide;
import com.renvivex.utils.ui.glide.GlideCircleTransform;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.CacheControl;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public abstract class DiscussionSummaryActivity extends CBSActivity {

    private static final String TAG = DiscussionSummaryActivity.class.getName();

    /**
     * Formatted with the forum and subject ids; used here only as the target of a HEAD request
     * whose count header fills the comment count.
     */
    private final static String CommentsUrlTpl = "social/api/v1/forums/%d/subjects/%d/comments";

    /**
     * Requests page 0 with size 5, and the refresh passes 0 as replycount; for example, forum 3
     * and subject 42 give .../forums/3/subjects/42/comments/top?pageno=0&pagesize=5&replycount=0.
     */
    private final static String CommentsTopUrlTpl = "social/api/v1/forums/%d/subjects/%d/comments/top?pageno=0&pagesize=5&replycount=%d";

    private int subjectId = -1;

    /**
     * Latest top comments, replaced wholesale on each successful load and rendered by
     * notifyChanged.
     */
    private List<Comment> commentsTop = new ArrayList<Comment>();

    private HttpClient httpClient = Global.getHttpClient().clone();

    /**
     * One shared instance, so its counter spans all the callbacks of a refresh.
     */
    private RefreshFinishTask refreshFinishTask = new RefreshFinishTask();

    private DiscussionListUISetting defaultUiSetting = new DiscussionListUISetting();

    private BGARefreshLayout refreshView = null;

    private LinearLayout subjectContainerView = null;

    private LinearLayout commentsView = null;

    private TextView commentCountView = null;

    private View subjectView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes from getUsableUiSetting so that a subclass setting can swap it; it is
        // set before the subjectId check.
        setContentView(getUsableUiSetting().getSummaryLayout());
        subjectId = getIntent().getIntExtra("subjectId", -1);
        // A missing subjectId extra leaves -1, and the screen closes before any view wiring or
        // request happens.
        if (subjectId < 0) {
            Toast.show("参数错误");
            finish();
            return;
        }
        httpClient.setDebug(DiscussionModule.isDebug());

        findViewById(R.id.cbs_discussion_summary_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        refreshView = (BGARefreshLayout) findViewById(R.id.cbs_discussion_summary_refresh);
        subjectContainerView = (LinearLayout) findViewById(R.id.cbs_discussion_summary_list_subjectcontainer);
        commentsView = (LinearLayout) findViewById(R.id.cbs_discussion_summary_list_comments);
        commentCountView = (TextView) findViewById(R.id.cbs_discussion_summary_commentcount);
        // The subclass builds the subject view; null leaves the container empty, and the same
        // reference, possibly null, is later handed to onBindView.
        subjectView = onCreateView(this, subjectContainerView);
        if (subjectView != null) {
            subjectContainerView.addView(subjectView);
        }
        refreshView.setDelegate(new MyDelegate());
        refreshView.setRefreshViewHolder(new BGANormalRefreshViewHolder(this, true));
        // Starts the first load through MyDelegate.onBGARefreshLayoutBeginRefreshing.
        refreshView.beginRefreshing();

        commentsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DiscussionSummaryActivity.this, getListActivityClass());
                intent.putExtra("subjectId", subjectId);
                // Request code 0 is shared with the composer, so a RESULT_OK from either screen
                // triggers a reload in onActivityResult.
                startActivityForResult(intent, 0);
            }
        });
        findViewById(R.id.cbs_discussion_summary_comment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sender fields come from the current user; the new snapshot holds sender id,
                // nickname, avatar, sex and subject id.
                User user = UserModule.getUser();
                //创建一个新的CommentSnapshot快照
                CommentSnapshot commentSnapshot = new CommentSnapshot()
                        .setSenderid(user.getId())
                        .setSendernickname(user.getNickName())
                        .setSenderavatar(user.getAvatar())
                        .setSendersex(user.getSex())
                        .setSubjectid(subjectId);
                //将序列化为Hashtable


                Gson gson = F.getGson();
                Hashtable tsnapshot = gson.fromJson(gson.toJson(commentSnapshot), Hashtable.class);

                //取出当前Subject
                SubjectSnapshot subjectSnapshot = onSnapshot(DiscussionSummaryActivity.this, subjectId);
                // onSnapshot returns null until the subject data is ready; in that case the user
                // is told to wait and no screen opens.
                if (subjectSnapshot == null) {
                    Toast.show("数据加载中, 请稍后");
                } else {

                    // The putAll below lets subject keys overwrite the comment's keys on any
                    // collision, so if both hold subjectid, the subject snapshot's value is kept.
                    Hashtable tsnapshots = gson.fromJson(gson.toJson(subjectSnapshot), Hashtable.class);

                    //将Hashtable型的新快照和从获得的Subject的扩展属性合并
                    tsnapshot.putAll(tsnapshots);

                    //启动评论页面并传入Subject快照
                    Intent intent = new Intent(DiscussionSummaryActivity.this, CommentAddActivity.class);
                    intent.putExtra("forumId", getForumId());
                    intent.putExtra("subjectId", subjectId);
                    intent.putExtra("snapshot", gson.toJson(tsnapshot));

                    // Opens CommentAddActivity sliding in from the bottom, matching its slide-out
                    // exit; that screen returns RESULT_OK after a successful post.
                    startActivityForResult(intent, 0, R.anim.cbs_slide_in_bottom, 0);
                }
            }
        });
        findViewById(R.id.cbs_discussion_summary_commentcountcontainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DiscussionSummaryActivity.this, getListActivityClass());
                intent.putExtra("subjectId", subjectId);
                startActivityForResult(intent, 0);
            }
        });

        findViewById(R.id.cbs_discussion_summary_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing is skipped without any message when the module has no share service,
                // while a null share message means the data is still loading.
                if (DiscussionModule.getShareService() != null) {
                    ShareMessage shareMessage = onGetShareMessage(DiscussionSummaryActivity.this, subjectId);
                    if (shareMessage == null) {
                        Toast.show("数据加载中, 请稍后");
                    } else {
                        DiscussionModule.getShareService().share(DiscussionSummaryActivity.this, 15, shareMessage);
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 with RESULT_OK reloads; cancelled child screens leave the content as
        // it is.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            refreshView.beginRefreshing();
        }
    }

    private DiscussionListUISetting getUsableUiSetting() {
        // Falls back to the default when an override of getUiSetting returns null.
        return getUiSetting() == null ? defaultUiSetting : getUiSetting();
    }

    /**
     * Subclasses may override this to supply their own resource ids.
     */
    public DiscussionListUISetting getUiSetting() {
        return defaultUiSetting;
    }

    /**
     * Counts completions per refresh: action 0 resets the count, action 1 counts one finished
     * load, and endRefreshing is called once the count reaches 2. For example, the start of a
     * refresh gives 0, loading the top comments gives 1, and binding the subject gives 2, which
     * stops the indicator. A failed top-comments load also reports 1, so an error still ends the
     * refresh.
     */
    private class RefreshFinishTask implements DelayedTask {

        private int refreshCounter = 0;

        @Override
        public void doDelayed(Bundle data) {
            int action = data.getInt("action");
            if (action == 0) {
                refreshCounter = 0;
            } else {
                refreshCounter++;
                if (refreshCounter >= 2) {
                    refreshView.endRefreshing();
                }
            }
        }
    }

    private class MyDelegate implements BGARefreshLayout.BGARefreshLayoutDelegate {

        @Override
        public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout bgaRefreshLayout) {
            // Resets the completion counter for this run before any request is sent.
            onRefreshFinish(0);
            Request requestCommentsTop = new CBSUserRequest(String.format(Global.getServerHost() + "/" + CommentsTopUrlTpl, getForumId(), subjectId, 0))
                    .setDecoder(new GsonDecoder(new TypeToken<List<Comment>>() {
                    }.getType()))
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .setResponseHandler(new SimpleResponseHandler<List<Comment>>() {
                        // Replaces the list, rebuilds the rows and reports one completion; the
                        // failure and exception paths also report one, so the refresh can end.
                        @Override
                        public void onSuccess(List<Comment> entity) {
                            commentsTop.clear();
                            commentsTop.addAll(entity);
                            notifyChanged();
                            onRefreshFinish(1);
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            Toast.show("加载失败");
                            onRefreshFinish(1);
                        }

                        @Override
                        public void onException(Request request, Exception e) {
                            super.onException(request, e);
                            onRefreshFinish(1);
                        }
                    });
            httpClient.send(requestCommentsTop);
            // The HEAD response is read only for its count header. It does not report to
            // RefreshFinishTask, and a failure or exception leaves the shown count unchanged.
            Request requestComments = new CBSUserRequest(String.format(Global.getServerHost() + "/" + CommentsUrlTpl, getForumId(), subjectId))
                    .head()
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .setResponseHandler(new com.renvivex.network.ResponseHandler() {
                        @Override
                        public void onResponse(final Response response) {
                            if (response.isSuccessful()) {
                                commentCountView.setText(response.getHeader("count"));
                            }
                        }

                        @Override
                        public void onException(Request request, Exception e) {
                        }
                    });
            httpClient.send(requestComments);


            // onGetData runs on a new thread; its result is passed back through doDelayed, which
            // binds it and reports the second completion.
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    final Object tdata = onGetData(DiscussionSummaryActivity.this, subjectId);

                    doDelayed(new DelayedTask() {
                        @Override
                        public void doDelayed(Bundle data) {
                            // Nothing is bound once the screen has been left.
                            if (isFinishing()) {
                                return;
                            }
                            onBindView(DiscussionSummaryActivity.this, subjectView, tdata);
                            onRefreshFinish(1);
                        }
                    });
                }
            });
            thread.start();

        }

        @Override
        public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout) {
            // Returning false means no load-more is started; this screen only pulls to refresh.
            return false;
        }
    }

    /**
     * Wraps the action in a Bundle and runs the shared RefreshFinishTask through doDelayed.
     */
    private void onRefreshFinish(int action) {
        Bundle bundle = new Bundle();
        bundle.putInt("action", action);
        doDelayed(refreshFinishTask, bundle);
    }

    private void notifyChanged() {
        // The screen may have been left while the top comments were loading.
        if (isFinishing()) {
            return;
        }
        if (commentsTop != null) {
            // Old rows are removed first so that each load shows only the latest list.
            commentsView.removeAllViews();
            for (Comment comment : commentsTop) {
                // Inflated with attachToRoot false, then added explicitly once its fields are
                // filled.
                View itemView = getLayoutInflater().inflate(getUsableUiSetting().getItemSummaryLayout(), commentsView, false);
                ImageView senderAvatarView = (ImageView) itemView.findViewById(R.id.cbs_discussion_summary_item_senderavatar);
                TextView senderNicknameView = (TextView) itemView.findViewById(R.id.cbs_discussion_summary_item_sendernickname);
                ImageView senderSexView = (ImageView) itemView.findViewById(R.id.cbs_discussion_summary_item_sendersex);
                TextView timestampView = (TextView) itemView.findViewById(R.id.cbs_discussion_summary_item_timestamp);
                TextView starCountView = (TextView) itemView.findViewById(R.id.cbs_discussion_summary_item_starcount);
                TextView contentView = (TextView) itemView.findViewById(R.id.cbs_discussion_summary_item_content);
                CBSGlide.with(this).load(DiscussionModule.getAvatarPath(comment.getSenderAvatar()))
                        .placeholder(R.drawable.cbs_discussion_avatar)
                        .error(R.drawable.cbs_discussion_avatar)
                        .transform(new GlideCircleTransform(this))
                        .into(senderAvatarView);
                senderNicknameView.setText(comment.getSenderNickName());
                // Sex 0 picks the female drawable; any other value picks the male one.
                senderSexView.setImageResource(comment.getSenderSex() == 0 ? getUsableUiSetting().getItemFemaleDrawable() : getUsableUiSetting().getItemMaleDrawable());
                timestampView.setText(F.Date.format(comment.getTimestamp()));
                // Concatenated to a String because setText with an int would be read as a resource
                // id.
                starCountView.setText("" + comment.getStarCount());
                contentView.setText(comment.getContent());
                commentsView.addView(itemView);
            }
        }
    }

    /**
     * Sets the text of the view with the list title id in the current layout.
     */
    protected void setTitle(String title) {
        TextView titleView = (TextView) findViewById(R.id.cbs_discussion_list_title);
        titleView.setText(title);
    }

    /**
     * Forum id used in every request URL and passed to the composer.
     */
    protected abstract int getForumId();

    /**
     * Screen opened for the full comment list, given the subjectId extra.
     */
    protected abstract Class<? extends DiscussionListActivity> getListActivityClass();

    /**
     * Called once in onCreate; may return null.
     */
    protected abstract View onCreateView(Context context, ViewGroup parent);

    /**
     * Called off the main thread during each refresh, so it may block; its result goes to
     * onBindView unchanged.
     */
    protected abstract Object onGetData(Context context, int subjectId);

    /**
     * Receives the onCreateView result and the onGetData value; it is skipped when the screen is
     * finishing.
     */
    protected abstract void onBindView(Context context, View view, Object data);

    /**
     * Return null while the data is unavailable; the share click then shows a wait message.
     */
    protected abstract ShareMessage onGetShareMessage(Context context, int subjectId);

    /**
     * Return null while the data is unavailable; the comment button then shows a wait message
     * instead of opening the composer.
     */
    protected abstract SubjectSnapshot onSnapshot(Context context, int subjectId);
}
