/*
 * Shows one comment of a forum subject with its replies, and lets the user star or unstar it,
 * report it, or open a reply screen. onCreate checks the subjectId and commentId extras, binds the
 * views and starts a pull-to-refresh. Each refresh runs two loads side by side: an HTTP fetch of
 * the Comment, and a worker-thread call to the subclass's onGetData for the subject header.
 * RefreshFinishTask stops the spinner once both loads have reported. The loaded Comment sits in
 * one field that notifyChanged renders and that the star handlers change in place after a request
 * succeeds, while every reply screen opens with request code 0 so a successful return starts a new
 * refresh.
 */
package com.renvivex.module.social.ui.discussion.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder;
import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.application.activity.CBSDialogFragment;
import com.renvivex.application.utils.DelayedTask;
import com.renvivex.applicationutils.Global;
import com.renvivex.module.social.ui.discussion.DiscussionModule;
import com.renvivex.module.social.ui.discussion.R;
import com.renvivex.module.social.ui.discussion.entity.Comment;
import com.renvivex.module.social.ui.discussion.entity.Reply;
import com.renvivex.module.social.ui.discussion.entity.ReplySnapshot;
import com.renvivex.module.social.ui.discussion.entity.Star;
import com.renvivex.module.social.ui.discussion.entity.StarSnapshot;
import com.renvivex.module.social.ui.discussion.entity.SubjectSnapshot;
import com.renvivex.module.social.ui.discussion.entity.UnStarSnapshot;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.User;
import com.renvivex.module.user.network.CBSUserRequest;
import com.renvivex.module.user.ui.network.CBSUserUIRequest;
import com.renvivex.network.HttpClient;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.utils.F;
import com.renvivex.utils.ui.Toast;
import com.renvivex.utils.ui.glide.CBSGlide;
import com.renvivex.utils.ui.glide.GlideCircleTransform;
import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;
import com.xys.lib_tv_fullhtml.TextViewForFullHtml;

import java.util.Hashtable;

/**
 * Subclasses supply the forum id, the subject header view and its data, the subject snapshot and
 * what a tap on a user does; everything else on the screen is driven from here.
 */
public abstract class DiscussionDetailActivity extends CBSActivity {
    /**
     * Holds -1 until onCreate reads the extras; a negative value from the intent makes onCreate
     * close the screen before any view is bound.
     */
    private int subjectId = -1;
    private int commentId = -1;

    /**
     * Stays null until the first comment fetch succeeds; notifyChanged and the sender, star and
     * comment-reply handlers test it before use.
     */
    private Comment comment = null;
    private Gson gson = F.getGson();
    /**
     * A clone of the global client, on which onCreate sets the debug flag, so every request on
     * this screen goes through this one instance.
     */
    private HttpClient httpClient = Global.getHttpClient().clone();

    /**
     * Single listener instances shared by their views, created with the activity so onCreate can
     * attach them directly.
     */
    private SenderClickListener senderClickListener = new SenderClickListener();
    private StarClickListener starClickListener = new StarClickListener();
    private ContentClickListener contentClickListener = new ContentClickListener();

    /**
     * One instance for the whole activity, so its counter survives between the separate completion
     * calls made during a refresh.
     */
    private RefreshFinishTask refreshFinishTask = new RefreshFinishTask();

    /**
     * One listener serves every reply row; it learns which reply was tapped from the view tag that
     * notifyChanged sets.
     */
    private ReplyClickListener replyClickListener = new ReplyClickListener();

    /**
     * Fallback layouts and drawables, used by getUsableUiSetting whenever getUiSetting returns
     * null.
     */
    private DiscussionDetailUISetting defaultUiSetting = new DiscussionDetailUISetting();

    private TextView titleView = null;
    private BGARefreshLayout refreshView = null;

    private LinearLayout subjectContainerView;
    private View subjectView;

    private LinearLayout senderView = null;
    private ImageView senderAvatarView = null;
    private TextView senderNicknameView = null;
    private ImageView senderSexView = null;
    private TextView timestampView = null;

    private LinearLayout starContainerView = null;
    private ImageView starView = null;
    private TextView starCountView = null;

    private TextView contentView = null;
    private LinearLayout repliesView = null;
    private View repliesEmptyView = null;

    /**
     * Filled as forum, subject, comment id after the server host and a slash, e.g. forum 3,
     * subject 10, comment 7 gives ".../forums/3/subjects/10/comments/7".
     */
    private static final String CommentUrlTpl = "social/api/v1/forums/%d/subjects/%d/comments/%d";
    private static final String ReportUrlTpl = "social/api/v1/forums/%d/subjects/%d/comments/%d/reports";
    private static final String StarUrlTpl = "social/api/v1/forums/%d/subjects/%d/comments/%d/stars";
    /**
     * Takes a fourth id, the star being removed, which comes from the Star entry found in the
     * comment's star list.
     */
    private static final String UnStarUrlTpl = "social/api/v1/forums/%d/subjects/%d/comments/%d/stars/%d";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When true, the reply input is opened on top of this screen shortly after it starts.
        boolean showInput = getIntent().getBooleanExtra("showInput", false);
        subjectId = getIntent().getIntExtra("subjectId", -1);
        commentId = getIntent().getIntExtra("commentId", -1);

        // Both ids default to -1 when the extra is absent, so a missing or negative id ends here
        // with a toast and finish().
        if (subjectId < 0) {
            Toast.show("参数错误");
            finish();
            return;
        }

        if (commentId < 0) {
            Toast.show("参数错误");
            finish();
            return;
        }

        // Set before any request is built, so the first refresh already runs with the module's
        // debug setting.
        httpClient.setDebug(DiscussionModule.isDebug());

        // The layout must contain every id looked up below, because the listener and refresh calls
        // that follow dereference the results.
        setContentView(getUsableUiSetting().getDetailLayout());

        titleView = (TextView) findViewById(R.id.cbs_discussion_detail_title);
        refreshView = (BGARefreshLayout) findViewById(R.id.cbs_discussion_detail_refresh);

        subjectContainerView = (LinearLayout) findViewById(R.id.cbs_discussion_detail_subjectcontainer);
        // The subclass may return null; nothing is added then, and onBindView later receives that
        // same null view.
        subjectView = onCreateView(this, subjectContainerView);
        if (subjectView != null) {
            subjectContainerView.addView(subjectView);
        }

        senderView = (LinearLayout) findViewById(R.id.cbs_discussion_detail_sender);
        senderAvatarView = (ImageView) findViewById(R.id.cbs_discussion_detail_senderavatar);
        senderNicknameView = (TextView) findViewById(R.id.cbs_discussion_detail_sendernickname);
        senderSexView = (ImageView) findViewById(R.id.cbs_discussion_detail_sendersex);
        timestampView = (TextView) findViewById(R.id.cbs_discussion_detail_timestamp);

        starContainerView = (LinearLayout) findViewById(R.id.cbs_discussion_detail_starcontainer);
        starView = (ImageView) findViewById(R.id.cbs_discussion_detail_star);
        starCountView = (TextView) findViewById(R.id.cbs_discussion_detail_starcount);

        contentView = (TextView) findViewById(R.id.cbs_discussion_detail_content);

        repliesView = (LinearLayout) findViewById(R.id.cbs_discussion_detail_replies);
        repliesEmptyView = findViewById(R.id.cbs_discussion_detail_replies_empty);

        findViewById(R.id.cbs_discussion_detail_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        senderView.setOnClickListener(senderClickListener);
        starContainerView.setOnClickListener(starClickListener);
        contentView.setOnClickListener(contentClickListener);

        refreshView.setDelegate(new MyDelegate());
        refreshView.setRefreshViewHolder(new BGANormalRefreshViewHolder(this, true));
        // Starting the refresh calls MyDelegate, which launches both loads; the first content
        // therefore arrives through the same path as a pull.
        refreshView.beginRefreshing();

        if (showInput) {
            // Delayed by 500 through doDelayed so the reply screen opens after this one has been
            // set up.
            doDelayed(new DelayedTask() {
                @Override
                public void doDelayed(Bundle data) {
                    Intent intent = new Intent(DiscussionDetailActivity.this, ReplyAddActivity.class);
                    intent.putExtra("forumId", getForumId());
                    intent.putExtra("subjectId", subjectId);
                    intent.putExtra("commentId", commentId);
                    // consigneeId and snapshot are passed on from the incoming intent unchanged,
                    // unlike the menu paths that build the snapshot themselves.
                    intent.putExtra("consigneeId", getIntent().getIntExtra("consigneeId", -1));
                    intent.putExtra("snapshot", getIntent().getStringExtra("snapshot"));
                    // Request code 0 is shared by every reply launch in this class;
                    // onActivityResult relies on it.
                    startActivityForResult(intent, 0, R.anim.cbs_slide_in_bottom, 0);
                }
            }, 500);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A reply sent from ReplyAddActivity comes back as RESULT_OK, and reloading the comment is
        // how the new reply appears in the list.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            refreshView.beginRefreshing();
        }
    }

    protected abstract int getForumId();

    /**
     * Called once in onCreate; the returned view is the one later handed to onBindView.
     */
    protected abstract View onCreateView(Context context, ViewGroup container);
    /**
     * Runs on a worker thread at each refresh, so it must not touch views; its result is passed to
     * onBindView.
     */
    protected abstract Object onGetData(Context context, int subjectId);
    /**
     * Runs through the Handler built in MyDelegate, with whatever onGetData returned, possibly
     * null.
     */
    protected abstract void onBindView(Context context, View view, Object data);

    /**
     * A null result is treated by the star and reply actions as data still loading, and they stop
     * before sending anything.
     */
    protected abstract SubjectSnapshot onSnapshot(Context context, int subjectId);
    protected abstract void onUserClick(Context context, int userId);

    /**
     * Subclasses may override this, including returning null, which getUsableUiSetting covers.
     */
    public DiscussionDetailUISetting getUiSetting() {
        return defaultUiSetting;
    }

    private DiscussionDetailUISetting getUsableUiSetting() {
        if (getUiSetting() == null) {
            return defaultUiSetting;
        }
        return getUiSetting();
    }

    /**
     * Renders the whole comment from the comment field; it is called after the fetch and after
     * each star change, and does nothing while comment is null.
     */
    private void notifyChanged() {
        // The screen may have been left while the comment or a star request ran.
        if (isFinishing()) {
            return;
        }
        if (comment != null) {
            CBSGlide.with(this)
                    .load(DiscussionModule.getAvatarPath(comment.getSenderAvatar()))
                    .placeholder(R.drawable.cbs_discussion_avatar)
                    .error(R.drawable.cbs_discussion_avatar)
                    .transform(new GlideCircleTransform(this))
                    .into(senderAvatarView);

            senderNicknameView.setText(comment.getSenderNickName());

            // A sex value of 0 picks the female drawable; every other value picks the male one.
            senderSexView.setImageResource(comment.getSenderSex() == 0 ? getUsableUiSetting().getFemaleDrawable() : getUsableUiSetting().getMaleDrawable());

            timestampView.setText(F.Date.format(comment.getTimestamp()));

            // Reset to unstarred first, so the starred icon shows only if the loop finds the
            // current user's id among the stars.
            starView.setImageResource(getUsableUiSetting().getUnstaredDrawable());
            for (Star star : comment.getStars()) {
                if (star.getUserId() == UserModule.getUser().getId()) {
                    starView.setImageResource(getUsableUiSetting().getStaredDrawable());
                    break;
                }
            }

            // Shows the server count rather than the star list size; the star handlers keep both
            // in step locally.
            starCountView.setText(comment.getStarCount() + "");

            contentView.setText(comment.getContent());

            // Cleared before rebuilding so a refresh or star change does not append duplicate
            // rows.
            repliesView.removeAllViews();
            for (Reply reply : comment.getReplies()) {
                View view = getLayoutInflater().inflate(getUsableUiSetting().getReplyLayout(), repliesView, false);

                TextViewForFullHtml replyContentView = (TextViewForFullHtml) view.findViewById(R.id.cbs_discussion_list_item_reply_content);

                int blue = getResources().getColor(R.color.cbs_discussion_reply_blue);
                int darkgrey = getResources().getColor(R.color.cbs_discussion_reply_darkgrey);
                int grey = getResources().getColor(R.color.cbs_discussion_reply_grey);
                
                // Dimensions are truncated to int pixels before being formatted into the markup.
                int size1 = (int)getResources().getDimension(R.dimen.cbs_discussion_reply_content_sender);
                int size2 = (int)getResources().getDimension(R.dimen.cbs_discussion_reply_content);

                String content;
                // A consignee id of -1 marks a reply to the comment itself and uses the template
                // taking 9 arguments; a reply to another reply uses the 15-argument one, which
                // adds the consignee's colour, size and name.
                if (reply.getConsigneeId() == -1) {
                    content = String.format(getResources().getString(R.string.cbs_discussion_reply_content_1),
                            blue, size1, htmlText(reply.getSenderNickName()), darkgrey, size1, htmlText(reply.getContent()), grey, size2, F.Date.format(reply.getTimestamp()));
                } else {
                    content = String.format(getResources().getString(R.string.cbs_discussion_reply_content_2),
                            blue, size1, htmlText(reply.getSenderNickName()), darkgrey, size1, blue, size1, htmlText(reply.getConsigneeNickName()), darkgrey, size1, htmlText(reply.getContent()), grey, size2, F.Date.format(reply.getTimestamp()));
                }
                replyContentView.loadContent(content);

                // The tag carries the Reply so the shared ReplyClickListener can build a snapshot
                // for the tapped row.
                view.setOnClickListener(replyClickListener);
                view.setTag(reply);

                repliesView.addView(view);
            }

            // Swaps in the empty view when there are no replies, so one of the two views is always
            // visible.
            if (comment.getReplies().size() <= 0) {
                repliesView.setVisibility(View.GONE);
                repliesEmptyView.setVisibility(View.VISIBLE);
            } else {
                repliesView.setVisibility(View.VISIBLE);
                repliesEmptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Escapes names and content so characters such as < and & show as text inside the HTML
     * template; a null input stays null.
     */
    private static String htmlText(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * Packs the action into a Bundle for RefreshFinishTask: 0 resets its counter at the start of a
     * refresh, 1 reports one finished load.
     */
    private void onRefreshFinish(int action) {
        Bundle bundle = new Bundle();
        bundle.putInt("action", action);
        doDelayed(refreshFinishTask, bundle);
    }

    /**
     * Finds the title view again by id on each call instead of using the field.
     */
    protected void setTitle(String title) {
        TextView titleView = (TextView) findViewById(R.id.cbs_discussion_detail_title);
        titleView.setText(title);
    }

    /**
     * Drives the pull-to-refresh: a pull starts both loads, and loading more is never offered.
     */
    private class MyDelegate implements BGARefreshLayout.BGARefreshLayoutDelegate {
        @Override
        public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
            // The counter must be reset before either load is started, otherwise completions left
            // over from an earlier refresh could end this one too early.
            onRefreshFinish(0);

            // Fetches the comment with the user request type and decodes it straight into a
            // Comment.
            Request request = new CBSUserRequest(String.format(Global.getServerHost() + "/" + CommentUrlTpl, getForumId(), subjectId, commentId))
                    .setDecoder(new GsonDecoder(Comment.class))
                    .setResponseHandler(new SimpleResponseHandler<Comment>() {
                        @Override
                        public void onSuccess(Comment entity) {
                            comment = entity;
                            notifyChanged();
                            // Success, failure and exception each report exactly once, so the
                            // comment request always contributes one of the two completions the
                            // counter waits for.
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
            httpClient.send(request);

            // The subject data is loaded on a new thread for each refresh, while the comment
            // request is in flight.
            Thread thread = new Thread(new Runnable() {
                // The no-argument Handler binds to the looper of the thread that builds this
                // Runnable, the one starting the refresh, so handleMessage runs there and not on
                // the worker.
                private Handler uiHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        onBindView(DiscussionDetailActivity.this, subjectView, msg.obj);
                        onRefreshFinish(1);
                    }
                };

                @Override
                public void run() {
                    Object data = onGetData(DiscussionDetailActivity.this, subjectId);
                    // Hands the result, which may be null, to the Handler as msg.obj; it is
                    // delivered as the second completion for RefreshFinishTask.
                    uiHandler.obtainMessage(0, data).sendToTarget();
                }
            });
            thread.start();
        }

        @Override
        public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
            // Returning false means no loading-more step; the comment and all its replies come in
            // one fetch.
            return false;
        }
    }

    // Ends refreshing once both the comment request and the subject data load have finished.
    private class RefreshFinishTask implements DelayedTask {
        /**
         * Counts finished loads since the last reset; it is 0 at the start of each refresh.
         */
        private int refreshCounter = 0;

        @Override
        public void doDelayed(Bundle data) {
            int action = data.getInt("action");

            if (action == 0) {
                refreshCounter = 0;
            } else {
                refreshCounter++;

                // The threshold of 2 matches the two loads started per refresh; e.g. a comment
                // failure and a finished subject load give 1 then 2, and refreshing ends.
                if (refreshCounter >= 2) {
                    refreshView.endRefreshing();
                }
            }
        }
    }

    private class SenderClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Ignored until the comment has loaded, because the sender id comes from it.
            if (comment != null) {
                onUserClick(DiscussionDetailActivity.this, comment.getSenderId());
            }
        }
    }

    /**
     * Toggles the current user's star: it sends a delete when the user's star is already in the
     * list, and a post otherwise.
     */
    private class StarClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (comment != null) {
                Star star = null;
                // The matching Star is kept because its id is part of the unstar URL.
                for (Star tstar : comment.getStars()) {
                    if (tstar.getUserId() == UserModule.getUser().getId()) {
                        star = tstar;
                        break;
                    }
                }
                final User user = UserModule.getUser();

                if (star != null) {
                    UnStarSnapshot starSnapshot = new UnStarSnapshot()
                            .setCommentid(comment.getId())
                            .setSubjectid(subjectId)
                            .setSenderid(user.getId())
                            .setSendernickname(user.getNickName())
                            .setSenderavatar(user.getAvatar())
                            .setSendersex(user.getSex())
                            .setConsigneeid(comment.getSenderId())
                            .setConsigneenickname(comment.getSenderNickName())
                            .setConsigneeavatar(comment.getSenderAvatar())
                            .setConsigneesex(comment.getSenderSex())
                            .setRefcontent(comment.getContent());

                    // The Gson round trip turns the snapshot's fields into a flat map, so subject
                    // fields can be merged in as plain keys.
                    Hashtable tsnapshot = gson.fromJson(gson.toJson(starSnapshot), Hashtable.class);

                    // Checked after the comment's own snapshot is built; a null subject snapshot
                    // stops the request.
                    SubjectSnapshot subjectSnapshot = onSnapshot(DiscussionDetailActivity.this, subjectId);
                    if (subjectSnapshot == null) {
                        Toast.show("数据加载中, 请稍后");
                        return;
                    }

                    Hashtable tsnapshots = gson.fromJson(gson.toJson(subjectSnapshot), Hashtable.class);
                    // putAll overwrites matching keys, so a field name present in both snapshots
                    // ends up with the subject snapshot's value.
                    tsnapshot.putAll(tsnapshots);

                    // The type is the forum id with a suffix, e.g. forum 3 gives "3_unstar"; the
                    // serialized merged map goes in as the snapshot field.
                    RequestBody requestBody = new FormEncodingBuilder()
                            .add("type", getForumId() + "_unstar")
                            .add("consigneeid", "" + comment.getSenderId())
                            .add("snapshot", gson.toJson(tsnapshot))
                            .build();
                    // Unstarring is a DELETE carrying the form body, addressed by the star id
                    // found above.
                    Request request = new CBSUserUIRequest(DiscussionDetailActivity.this, String.format(Global.getServerHost() + "/" + UnStarUrlTpl, getForumId(), subjectId, comment.getId(), star.getId()))
                            .delete(requestBody)
                            .setResponseHandler(new SimpleResponseHandler() {
                                @Override
                                public void onSuccess(Object entity) {
                                    // Updates the local list and count instead of refetching; the
                                    // break right after remove stops the for-each before its
                                    // iterator moves on over the changed list.
                                    for (Star tstar : comment.getStars()) {
                                        if (tstar.getUserId() != UserModule.getUser().getId()) {
                                            continue;
                                        }

                                        comment.getStars().remove(tstar);
                                        int starCount = comment.getStarCount();
                                        // The count is clamped at zero, e.g. 3 becomes 2 but 0
                                        // stays 0.
                                        if (--starCount < 0) {
                                            starCount = 0;
                                        }
                                        comment.setStarCount(starCount);
                                        break;
                                    }
                                    notifyChanged();
                                    Toast.show("取消赞成功");
                                }

                                @Override
                                public void onFailure(int code, String message) {
                                    Toast.show("取消赞失败");
                                }
                            });
                    httpClient.send(request);
                } else {
                    StarSnapshot starSnapshot = new StarSnapshot()
                            .setCommentid(comment.getId())
                            .setSubjectid(subjectId)
                            .setSenderid(user.getId())
                            .setSendernickname(user.getNickName())
                            .setSenderavatar(user.getAvatar())
                            .setSendersex(user.getSex())
                            .setConsigneeid(comment.getSenderId())
                            .setConsigneenickname(comment.getSenderNickName())
                            .setConsigneeavatar(comment.getSenderAvatar())
                            .setConsigneesex(comment.getSenderSex())
                            .setRefcontent(comment.getContent());

                    Hashtable tsnapshot = gson.fromJson(gson.toJson(starSnapshot), Hashtable.class);

                    SubjectSnapshot subjectSnapshot = onSnapshot(DiscussionDetailActivity.this, subjectId);
                    if (subjectSnapshot == null) {
                        Toast.show("数据加载中, 请稍后");
                        return;
                    }

                    Hashtable tsnapshots = gson.fromJson(gson.toJson(subjectSnapshot), Hashtable.class);
                    tsnapshot.putAll(tsnapshots);

                    // Built like the unstar body except that the type ends in "_star".
                    RequestBody requestBody = new FormEncodingBuilder()
                            .add("type", getForumId() + "_star")
                            .add("consigneeid", "" + comment.getSenderId())
                            .add("snapshot", gson.toJson(tsnapshot))
                            .build();
                    // Starring is a POST whose response is decoded into the new Star, whose id a
                    // later unstar needs.
                    Request request = new CBSUserUIRequest(DiscussionDetailActivity.this, String.format(Global.getServerHost() + "/" + StarUrlTpl, getForumId(), subjectId, comment.getId()))
                            .setDecoder(new GsonDecoder(Star.class))
                            .post(requestBody)
                            .setResponseHandler(new SimpleResponseHandler<Star>() {
                                @Override
                                public void onSuccess(Star entity) {
                                    // Adding the returned Star lets the next tap find it and take
                                    // the unstar branch without a reload.
                                    comment.getStars().add(entity);
                                    comment.setStarCount(comment.getStarCount() + 1);
                                    notifyChanged();
                                    Toast.show("点赞成功");
                                }

                                @Override
                                public void onFailure(int code, String message) {
                                    Toast.show("点赞失败");
                                }
                            });
                    httpClient.send(request);
                }
            }
        }
    }

    /**
     * A tap on the comment text opens a three-way chooser; the tapped comment is always this
     * screen's commentId.
     */
    private class ContentClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Comment31DialogFragment fragment = new Comment31DialogFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("subjectId", subjectId);
            bundle.putInt("commentId", commentId);
            fragment.setArguments(bundle);
            fragment.setChooseListener(new Comment31DialogFragment.OnChooseListener() {
                @Override
                public void onChoose(CBSDialogFragment dialogFragment, Comment31DialogFragment.Action action) {
                    dialogFragment.dismiss();

                    // Any action other than Reply or Report falls through to cancel, which does
                    // nothing after the dialog is dismissed.
                    if (action == Comment31DialogFragment.Action.Reply) {
                        reply();
                    } else if (action == Comment31DialogFragment.Action.Report) {
                        report();
                    } else {
                        cancel();
                    }
                }
            });
            fragment.show(getSupportFragmentManager(), "dialog");
        }

        private void reply() {
            // The observer and context fields come from the loaded comment, so the reply screen is
            // not opened before the fetch succeeds.
            if (comment == null) {
                Toast.show("数据加载中, 请稍后");
                return;
            }
            User user = UserModule.getUser();

            // Consignee -1 with blank names marks a reply to the comment itself, the same value
            // that makes notifyChanged choose the first reply template.
            ReplySnapshot replySnapshot = new ReplySnapshot()
                    .setSubjectid(subjectId)
                    .setCommentid(commentId)
                    .setSenderid(user.getId())
                    .setSendernickname(user.getNickName())
                    .setSenderavatar(user.getAvatar())
                    .setSendersex(user.getSex())
                    .setConsigneeid(-1)
                    .setConsigneenickname("")
                    .setConsigneeavatar("")
                    .setConsigneesex(1)
                    .setLastconsigneeid(-1)
                    .setLastconsigneenickname("")
                    .setLastconsigneeavatar("")
                    .setLastconsigneesex(1)
                    .setObserverid(comment.getSenderId())
                    .setObservernickname(comment.getSenderNickName())
                    .setObserveravatar(comment.getSenderAvatar())
                    .setObserversex(comment.getSenderSex())
                    .setRefcontent("")
                    .setCtxcontent(comment.getContent());

            Hashtable tsnapshot = gson.fromJson(gson.toJson(replySnapshot), Hashtable.class);

            SubjectSnapshot subjectSnapshot = onSnapshot(DiscussionDetailActivity.this, subjectId);
            if (subjectSnapshot == null) {
                Toast.show("数据加载中, 请稍后");
                return;
            }

            Hashtable tsnapshots = gson.fromJson(gson.toJson(subjectSnapshot), Hashtable.class);
            tsnapshot.putAll(tsnapshots);

            Intent intent = new Intent(DiscussionDetailActivity.this, ReplyAddActivity.class);
            intent.putExtra("forumId", getForumId());
            intent.putExtra("subjectId", subjectId);
            intent.putExtra("commentId", commentId);
            intent.putExtra("consigneeId", -1);
            intent.putExtra("snapshot", gson.toJson(tsnapshot));
            // Uses request code 0 like the other reply launches, so a sent reply triggers a
            // refresh.
            startActivityForResult(intent, 0, R.anim.cbs_slide_in_bottom, 0);
        }

        /**
         * Posts an empty form body to the comment's reports URL; the result only produces a toast.
         */
        private void report() {
            RequestBody requestBody = new FormEncodingBuilder()
                    .build();
            Request request = new CBSUserRequest(String.format(Global.getServerHost() + "/" + ReportUrlTpl, getForumId(), subjectId, commentId))
                    .post(requestBody)
                    .setResponseHandler(new SimpleResponseHandler() {
                        @Override
                        public void onSuccess(Object entity) {
                            Toast.show("举报成功");
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            Toast.show("举报失败");
                        }
                    });
            httpClient.send(request);
        }

        private void cancel() {}
    }

    /**
     * Handles taps on reply rows; the chooser arguments name this screen's comment, and the tapped
     * reply is read from the row's tag.
     */
    private class ReplyClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            Comment31DialogFragment fragment = new Comment31DialogFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("subjectId", subjectId);
            bundle.putInt("commentId", commentId);
            fragment.setArguments(bundle);
            fragment.setChooseListener(new Comment31DialogFragment.OnChooseListener() {
                @Override
                public void onChoose(CBSDialogFragment dialogFragment, Comment31DialogFragment.Action action) {
                    dialogFragment.dismiss();

                    if (action == Comment31DialogFragment.Action.Reply) {
                        // The row view is passed on because its tag holds the Reply being
                        // answered.
                        reply(v);
                    } else if (action == Comment31DialogFragment.Action.Report) {
                        report();
                    } else {
                        cancel();
                    }
                }
            });
            fragment.show(getSupportFragmentManager(), "dialog");
        }

        private void reply(View v) {
            // Rows exist only after notifyChanged ran with a non-null comment, so comment is set
            // when this runs.
            Reply reply = (Reply)v.getTag();
            User user = UserModule.getUser();

            // The consignee is the tapped reply's sender, the last consignee is whoever that reply
            // addressed, and the observer is the comment's author.
            ReplySnapshot replySnapshot = new ReplySnapshot()
                    .setSubjectid(subjectId)
                    .setCommentid(commentId)
                    .setSenderid(user.getId())
                    .setSendernickname(user.getNickName())
                    .setSenderavatar(user.getAvatar())
                    .setSendersex(user.getSex())
                    .setConsigneeid(reply.getSenderId())
                    .setConsigneenickname(reply.getSenderNickName())
                    .setConsigneeavatar(reply.getSenderAvatar())
                    .setConsigneesex(reply.getSenderSex())
                    .setLastconsigneeid(reply.getConsigneeId())
                    .setLastconsigneenickname(reply.getConsigneeNickName())
                    .setLastconsigneeavatar(reply.getConsigneeAvatar())
                    .setLastconsigneesex(reply.getConsigneeSex())
                    .setObserverid(comment.getSenderId())
                    .setObservernickname(comment.getSenderNickName())
                    .setObserveravatar(comment.getSenderAvatar())
                    .setObserversex(comment.getSenderSex())
                    .setRefcontent(reply.getContent())
                    .setCtxcontent(comment.getContent());

            Hashtable tsnapshot = gson.fromJson(gson.toJson(replySnapshot), Hashtable.class);

            SubjectSnapshot subjectSnapshot = onSnapshot(DiscussionDetailActivity.this, subjectId);
            if (subjectSnapshot == null) {
                Toast.show("数据加载中, 请稍后");
                return;
            }

            Hashtable tsnapshots = gson.fromJson(gson.toJson(subjectSnapshot), Hashtable.class);
            tsnapshot.putAll(tsnapshots);

            Intent intent = new Intent(DiscussionDetailActivity.this, ReplyAddActivity.class);
            intent.putExtra("forumId", getForumId());
            intent.putExtra("subjectId", subjectId);
            intent.putExtra("commentId", commentId);
            // The tapped reply's sender becomes the consignee, so the new reply renders with the
            // two-name template.
            intent.putExtra("consigneeId", reply.getSenderId());
            intent.putExtra("snapshot", gson.toJson(tsnapshot));
            startActivityForResult(intent, 0, R.anim.cbs_slide_in_bottom, 0);
        }

        /** A reply row reports its comment, as the comment's own chooser does. */
        private void report() {
            // Uses the comment's reports URL, which carries no reply id.
            new ContentClickListener().report();
        }

        /**
         * Nothing to do here; the chooser has already been dismissed before this is called.
         */
        private void cancel() {}
    }
}
