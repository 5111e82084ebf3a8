/*
 * Shows one discussion subject with its pinned comments and its paged latest comments in a single
 * RecyclerView, with pull-to-refresh, load-more, starring, replying and reporting. A refresh
 * starts three loads at once: the latest page, the pinned list and the subclass's subject data.
 * Each load reports through onRefreshFinish, and the refresh indicator stops on the third report.
 * The adapter lays out rows in this order: an optional subject header, then a section title with
 * the pinned comments, then a section title with the latest comments. getItemViewType,
 * onBindViewHolder, getItemCount and getPosition must all agree on that layout. Clicks read the
 * Comment from the view's tag. Star and reply requests carry a JSON snapshot: the action's own
 * snapshot merged with the subject snapshot that the subclass supplies.
 */
package com.renvivex.module.social.ui.discussion.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.support.v7.widget.RecyclerView;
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
import com.renvivex.module.social.ui.discussion.entity.CommentSnapshot;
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
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;
import com.xys.lib_tv_fullhtml.TextViewForFullHtml;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 子类重写getUiSetting进行UI配置
 */
public abstract class DiscussionListActivity extends CBSActivity {
    /**
     * Relative URL templates. Each is prefixed with Global.getServerHost() and "/", then filled by
     * String.format. The %d arguments go in this order: forum id, subject id, then either page,
     * size and reply count, or comment id and star id. The pinned list always asks for page 0 with
     * 5 items.
     */
    private static final String
            TAG = DiscussionListActivity.class.getName(),
            CommentsTopUrlTpl = "social/api/v1/forums/%d/subjects/%d/comments/top?pageno=0&pagesize=5&replycount=%d",
            CommentsUrlTpl = "social/api/v1/forums/%d/subjects/%d/comments?pageno=%d&pagesize=%d&replycount=%d",
            StarUrlTpl = "social/api/v1/forums/%d/subjects/%d/comments/%d/stars",
            UnStarUrlTpl = "social/api/v1/forums/%d/subjects/%d/comments/%d/stars/%d",
            ReportUrlTpl = "social/api/v1/forums/%d/subjects/%d/comments/%d/reports";
    /**
     * -1 marks a missing subject id. onCreate finishes the activity when the id is negative, so
     * all later code sees an id of zero or more.
     */
    private int subjectId = -1;
    /**
     * pageno is the last page of latest comments that returned data. A refresh resets it to 0, and
     * only a non-empty load-more page advances it. replyCount is the number of reply previews
     * requested per comment, and it is also subtracted to get the "more" count.
     */
    private int pageno = 0, pagesize = 10, replyCount = 2;
    /**
     * Pinned comments. Both refresh handlers remove from comments any id found here, so each
     * comment shows in one section only.
     */
    private List<Comment> commentsTop = new ArrayList<>();
    private List<Comment> comments = new ArrayList<>();
    /**
     * The adapter reads commentsTop, comments and subjectView directly, so every change to them
     * must be followed by a notify call.
     */
    private MyAdapter myAdapter = new MyAdapter();
    private HttpClient httpClient = Global.getHttpClient().clone();
    private Gson gson = F.getGson();
    /**
     * One shared instance, so its counter survives across the three completion reports of a
     * refresh.
     */
    private RefreshFinishTask refreshFinishTask = new RefreshFinishTask();
    /**
     * These listener instances are shared by every ItemHolder. Each one finds its Comment through
     * the tag that bindItemView sets on the clicked view.
     */
    private SenderClickListener senderClickListener = new SenderClickListener();
    private StarClickListener starClickListener = new StarClickListener();
    private ContentClickListener contentClickListener = new ContentClickListener();
    private RepliesClickListener repliesClickListener = new RepliesClickListener();

    //region UI
    private DiscussionListUISetting defaultUiSetting = new DiscussionListUISetting();
    /**
     * Assigned in onCreate after setContentView; null before that.
     */
    private BGARefreshLayout refreshView = null;
    private View refreshEmptyView = null;
    private RecyclerView listView = null;
    /**
     * Comes from the subclass's onCreateView. When it is null the adapter drops the header row,
     * and every other position moves up by one.
     */
    private View subjectView = null;
    //endregion

    //region onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below, which all look inside it.
        setContentView(getUsableUiSetting().getListLayout());

        //获取参数
        subjectId = getIntent().getIntExtra("subjectId", -1);
        // Without a valid subject id no URL can be built, so the activity shows a toast and closes
        // before any view or request is set up.
        if (subjectId < 0) {
            Toast.show("参数错误");
            finish();
            return;
        }

        httpClient.setDebug(DiscussionModule.isDebug());

        // The back button only finishes the activity.
        findViewById(R.id.cbs_discussion_list_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //初始化pullToRefreshView
        refreshView = (BGARefreshLayout) findViewById(R.id.cbs_discussion_list_refresh);
        refreshEmptyView = findViewById(R.id.cbs_discussion_list_refresh_empty);
        listView = (RecyclerView) findViewById(R.id.cbs_discussion_list_list);
        // The layout manager is required before the RecyclerView can lay out any rows.
        listView.setLayoutManager(new LinearLayoutManager(this));
        // The subject view is created before setAdapter, so the adapter's first count already
        // includes the header row when there is one.
        subjectView = onCreateView(this, listView);
        listView.setAdapter(myAdapter);

        // The delegate holds both the refresh and the load-more logic.
        refreshView.setDelegate(new MyDelegate());
        refreshView.setRefreshViewHolder(new BGANormalRefreshViewHolder(this, true));
        // Starts the first load through the delegate's refresh callback. No other code loads data
        // on start.
        refreshView.beginRefreshing();

        //添加评论按钮点击事件
        findViewById(R.id.cbs_discussion_list_comment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //生成主题快照
                User user = UserModule.getUser();
                // Snapshot of the current user as sender, plus the subject id.
                CommentSnapshot commentSnapshot = new CommentSnapshot()
                        .setSenderid(user.getId())
                        .setSendernickname(user.getNickName())
                        .setSenderavatar(user.getAvatar())
                        .setSendersex(user.getSex())
                        .setSubjectid(subjectId);
                // A round trip through Gson turns the typed snapshot into a flat key/value table.
                // putAll then merges the subject snapshot's fields, and keys that exist in both
                // take the subject's values.
                Hashtable tsnapshot = gson.fromJson(gson.toJson(commentSnapshot), Hashtable.class);
                SubjectSnapshot subjectSnapshot = onSnapshot(DiscussionListActivity.this, subjectId);

                // A null subject snapshot means the subject data is not ready yet. The action is
                // refused with a toast rather than sent without the subject fields.
                if (subjectSnapshot == null) {
                    Toast.show("数据加载中, 请稍后");
                    return;
                }

                Hashtable tsnapshots = gson.fromJson(gson.toJson(subjectSnapshot), Hashtable.class);
                tsnapshot.putAll(tsnapshots);

                Intent intent = new Intent(DiscussionListActivity.this, CommentAddActivity.class);
                intent.putExtra("forumId", getForumId());
                intent.putExtra("subjectId", subjectId);
                // The merged table is sent back as JSON, so CommentAddActivity receives a single
                // string.
                intent.putExtra("snapshot", gson.toJson(tsnapshot));

                // Request code 0 is the code onActivityResult checks, and the animation resource
                // slides the new screen in from the bottom.
                startActivityForResult(intent, 0, R.anim.cbs_slide_in_bottom, 0);
            }
        });
    }
    //endregion

    //region afterCreate

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the add-comment screen triggers a full refresh, so the new
        // comment appears.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            refreshView.beginRefreshing();
        }
    }

    //endregion

    //region RefreshDelegate
    private class MyDelegate implements BGARefreshLayout.BGARefreshLayoutDelegate {
        /**
         * Full refresh. Resets paging, reloads both lists and rebinds the subject. The three loads
         * run in parallel, and their order of completion is not fixed.
         */
        @Override
        public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout bgaRefreshLayout) {
            // 在这里加载最新数据
            onRefreshFinish(0);
            // A refresh always starts again from the first page, and load-more continues from the
            // page set here.
            pageno = 0;

            // Latest comments, page 0. FORCE_NETWORK skips any cached response.
            Request requestComments = new CBSUserRequest(String.format(Global.getServerHost() + "/" + CommentsUrlTpl, getForumId(), subjectId, pageno, pagesize, replyCount))
                    .setDecoder(new GsonDecoder(new TypeToken<List<Comment>>() {
                    }.getType()))
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .setResponseHandler(new SimpleResponseHandler<List<Comment>>() {
                        // Drops every comment already pinned. The pinned list may still be from
                        // the previous refresh if its own request has not returned yet.
                        @Override
                        public void onSuccess(List<Comment> entity) {
                            //去除置顶
                            for (int i = 0; i < commentsTop.size(); i++) {
                                Comment comment = commentsTop.get(i);
                                for (int j = 0; j < entity.size(); j++) {
                                    if (entity.get(j).getId() == comment.getId()) {
                                        // After a removal, j-- makes the item that moved into slot
                                        // j get checked too. Example: entity ids [3,5,5,8] with
                                        // pinned id 5 leave [3,8].
                                        entity.remove(j);
                                        j--;
                                    }
                                }
                            }

                            // Replaces the list instead of appending, because this is page 0.
                            comments.clear();
                            comments.addAll(entity);
                            myAdapter.notifyDataSetChanged();

                            //显示隐藏处理
                            if (comments.size() <= 0 && commentsTop.size() <= 0) {
                                // With both lists empty, the whole refresh layout is hidden,
                                // subject header included, and the empty placeholder is shown.
                                refreshView.setVisibility(View.GONE);
                                refreshEmptyView.setVisibility(View.VISIBLE);
                            } else {
                                refreshView.setVisibility(View.VISIBLE);
                                refreshEmptyView.setVisibility(View.GONE);
                            }

                            // Completion report for the latest-comments load.
                            onRefreshFinish(1);
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            // Failure still reports a completion, so the refresh indicator can
                            // stop.
                            Toast.show("加载失败");

                            onRefreshFinish(1);
                        }

                        @Override
                        public void onException(Request request, Exception e) {
                            // The base handler runs first, then the completion is reported.
                            super.onException(request, e);
                            onRefreshFinish(1);
                        }
                    });
            httpClient.send(requestComments);

            // The pinned list uses its own template. Because it may come back before or after the
            // latest page, both handlers remove duplicates.
            Request requestCommentsTop = new CBSUserRequest(String.format(Global.getServerHost() + "/" + CommentsTopUrlTpl, getForumId(), subjectId, replyCount))
                    .setDecoder(new GsonDecoder(new TypeToken<List<Comment>>() {
                    }.getType()))
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .setResponseHandler(new SimpleResponseHandler<List<Comment>>() {
                        @Override
                        public void onSuccess(List<Comment> entity) {
                            // Replaces the pinned list with the server's current set.
                            commentsTop.clear();
                            commentsTop.addAll(entity);

                            //去除普通
                            for (int i = 0; i < entity.size(); i++) {
                                Comment comment = entity.get(i);
                                for (int j = 0; j < comments.size(); j++) {
                                    if (comments.get(j).getId() == comment.getId()) {
                                        // Removes from the already-loaded latest list anything
                                        // that is now pinned. Example: comments [4,7,9] with
                                        // pinned [7] become [4,9].
                                        comments.remove(j);
                                        j--;
                                    }
                                }
                            }
                            myAdapter.notifyDataSetChanged();

                            //显示隐藏处理
                            if (comments.size() <= 0 && commentsTop.size() <= 0) {
                                refreshView.setVisibility(View.GONE);
                                refreshEmptyView.setVisibility(View.VISIBLE);
                            } else {
                                refreshView.setVisibility(View.VISIBLE);
                                refreshEmptyView.setVisibility(View.GONE);
                            }

                            // Completion report for the pinned-comments load.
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

            // Subject data comes from the subclass's onGetData on a new thread. The result is then
            // handed to doDelayed to bind the header and report the third completion.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Kept final so the DelayedTask below can capture it.
                    final Object tdata = onGetData(DiscussionListActivity.this, subjectId);
                    doDelayed(new DelayedTask() {
                        @Override
                        public void doDelayed(Bundle data) {
                            // Fills the header view, then notifies the adapter so the header row
                            // is redrawn.
                            onBindView(DiscussionListActivity.this, subjectView, tdata);
                            myAdapter.notifyDataSetChanged();
                            onRefreshFinish(1);
                        }
                    });
                }
            });
            thread.start();
        }

        @Override
        public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout) {
            // Asks for the page after the last one that had data. pageno itself is not changed
            // until the response shows the page had items.
            Request requestComments = new CBSUserRequest(String.format(Global.getServerHost() + "/" + CommentsUrlTpl,
                    getForumId(),
                    subjectId,
                    pageno + 1,
                    pagesize,
                    replyCount))
                    .setDecoder(new GsonDecoder(new TypeToken<List<Comment>>() {
                    }.getType()))
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .setResponseHandler(new SimpleResponseHandler<List<Comment>>() {
                        @Override
                        public void onSuccess(List<Comment> entity) {
                            // An empty page leaves pageno as it is, so the next load-more asks for
                            // the same page again.
                            if (entity.size() > 0) {
                                pageno++;
                            }
                            //去除置顶和重复
                            for (int i = 0; i < commentsTop.size(); i++) {
                                // Drops comments that are pinned, because the pinned section
                                // already shows them.
                                Comment comment = commentsTop.get(i);
                                for (int j = 0; j < entity.size(); j++) {
                                    if (entity.get(j).getId() == comment.getId()) {
                                        entity.remove(j);
                                        j--;
                                    }
                                }
                            }

                            // Drops ids already loaded, because a page can overlap the one before
                            // it when the list shifts between requests. Example: page 0 held ids
                            // 20..11, one new comment is posted, page 1 then starts with 11 again,
                            // and 11 is removed here.
                            for (int i = 0; i < comments.size(); i++) {
                                Comment comment = comments.get(i);
                                for (int j = 0; j < entity.size(); j++) {
                                    if (entity.get(j).getId() == comment.getId()) {
                                        entity.remove(j);
                                        j--;
                                    }
                                }
                            }

                            // Appends after the existing latest comments. Nothing is reordered.
                            comments.addAll(entity);
                            myAdapter.notifyDataSetChanged();

                            //显示隐藏处理
                            if (comments.size() <= 0 && commentsTop.size() <= 0) {
                                // Same rule as in refresh: the empty placeholder shows only when
                                // both lists are empty.
                                refreshView.setVisibility(View.GONE);
                                refreshEmptyView.setVisibility(View.VISIBLE);
                            } else {
                                refreshView.setVisibility(View.VISIBLE);
                                refreshEmptyView.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            // Load-more failures only show a toast. They never touch the refresh
                            // counter.
                            Toast.show("加载失败");
                        }

                        @Override
                        public void onException(Request request, Exception e) {
                            super.onException(request, e);
                        }
                    });
            // The request is sent asynchronously, and the method returns before it completes.
            httpClient.send(requestComments);

            return false;
        }
    }

    //endregion

    //region onClick
    private class SenderClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag holds the Comment that bindItemView set on senderView.
            Comment comment = (Comment) v.getTag();
            int senderId = comment.getSenderId();
            onUserClick(DiscussionListActivity.this, senderId);
        }
    }

    private class StarClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            final Comment comment = (Comment) v.getTag();
            // Stays -1 when the current user has not starred this comment. Otherwise it holds the
            // id of the user's star, which the unstar URL needs.
            int starId = -1;
            for (Star star : comment.getStars()) {
                if (star.getUserId() == UserModule.getUser().getId()) {
                    starId = star.getId();
                    break;
                }
            }

            final User user = UserModule.getUser();
            // A star that already exists is toggled off with a DELETE; otherwise a new star is
            // POSTed.
            if (starId != -1) {
                //生成主题快照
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
                // Same flatten-and-merge as for a new comment: subject snapshot fields overwrite
                // matching keys.
                Hashtable tsnapshot = gson.fromJson(gson.toJson(starSnapshot), Hashtable.class);
                SubjectSnapshot subjectSnapshot = onSnapshot(DiscussionListActivity.this, subjectId);

                if (subjectSnapshot == null) {
                    Toast.show("数据加载中, 请稍后");
                    return;
                }

                Hashtable tsnapshots = gson.fromJson(gson.toJson(subjectSnapshot), Hashtable.class);
                tsnapshot.putAll(tsnapshots);

                // The form body carries the type "<forumId>_unstar", the comment's author as
                // consignee, and the merged snapshot JSON. It is sent as the body of the DELETE.
                RequestBody requestBody = new FormEncodingBuilder()
                        .add("type", getForumId() + "_unstar")
                        .add("consigneeid", comment.getSenderId() + "")
                        .add("snapshot", gson.toJson(tsnapshot))
                        .build();

                // CBSUserUIRequest takes the activity as well as the URL. The URL ends with the
                // comment id and then the star id found above.
                Request request = new CBSUserUIRequest(DiscussionListActivity.this, String.format(Global.getServerHost() + "/" + UnStarUrlTpl, getForumId(), subjectId, comment.getId(), starId))
                        .delete(requestBody)
                        .setResponseHandler(new SimpleResponseHandler() {
                            @Override
                            public void onSuccess(Object entity) {
                                // A comment id can sit in either list, so both are updated. Only
                                // the current user's star is removed, and the shown count goes
                                // down by one.
                                for (Comment tcomment : comments) {
                                    if (tcomment.getId() == comment.getId()) {
                                        for (Star star : tcomment.getStars()) {
                                            if (star.getUserId() == UserModule.getUser().getId()) {
                                                // The list is changed inside a for-each, so the
                                                // break right after ends the loop before the
                                                // iterator continues.
                                                tcomment.getStars().remove(star);
                                                int starCount = tcomment.getStarCount();
                                                // Keeps the count from going negative. Example: a
                                                // count of 0 becomes -1 and is clamped back to 0.
                                                if (--starCount < 0) starCount = 0;
                                                tcomment.setStarCount(starCount);
                                                break;
                                            }
                                        }
                                        // The Comment overload finds the row for this comment in
                                        // the latest section and notifies that position.
                                        myAdapter.notifyItemChanged(tcomment);
                                    }
                                }

                                for (Comment tcomment : commentsTop) {
                                    if (tcomment.getId() == comment.getId()) {
                                        for (Star star : tcomment.getStars()) {
                                            if (star.getUserId() == UserModule.getUser().getId()) {
                                                tcomment.getStars().remove(star);
                                                int starCount = tcomment.getStarCount();
                                                if (--starCount < 0) starCount = 0;
                                                tcomment.setStarCount(starCount);
                                                break;
                                            }
                                        }
                                        // The pinned-section variant computes the row position
                                        // from commentsTop.
                                        myAdapter.notifyTopItemChanged(tcomment);
                                    }
                                }

                                // The toast shows after both lists are searched, even if neither
                                // held the comment.
                                Toast.show("取消赞成功");
                            }

                            @Override
                            public void onFailure(int code, String message) {
                                Toast.show("取消赞失败");
                            }

                            @Override
                            public void onException(Request request, Exception e) {
                                super.onException(request, e);
                                Toast.show("取消赞失败");
                            }
                        });
                httpClient.send(request);
            } else {
                //生成主题快照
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
                SubjectSnapshot subjectSnapshot = onSnapshot(DiscussionListActivity.this, subjectId);

                if (subjectSnapshot == null) {
                    Toast.show("数据加载中, 请稍后");
                    return;
                }

                Hashtable tsnapshots = gson.fromJson(gson.toJson(subjectSnapshot), Hashtable.class);
                tsnapshot.putAll(tsnapshots);

                // Same body as unstar, but with the type "<forumId>_star".
                RequestBody requestBody = new FormEncodingBuilder()
                        .add("type", getForumId() + "_star")
                        .add("consigneeid", comment.getSenderId() + "")
                        .add("snapshot", gson.toJson(tsnapshot))
                        .build();

                // POSTs to the comment's stars URL and decodes the response body as the new Star.
                Request request = new CBSUserUIRequest(DiscussionListActivity.this, String.format(Global.getServerHost() + "/" + StarUrlTpl, getForumId(), subjectId, comment.getId()))
                        .setDecoder(new GsonDecoder(Star.class))
                        .post(requestBody)
                        .setResponseHandler(new SimpleResponseHandler<Star>() {
                            @Override
                            public void onSuccess(Star entity) {
                                // Matches by the comment id on the returned Star. It appends the
                                // star, so bindItemView shows the starred icon, adds one to the
                                // count, and stops at the first match.
                                for (Comment comment : comments) {
                                    if (comment.getId() == entity.getCommentId()) {
                                        comment.getStars().add(entity);
                                        comment.setStarCount(comment.getStarCount() + 1);
                                        myAdapter.notifyItemChanged(comment);
                                        break;
                                    }
                                }

                                // The same update for the pinned list, because the comment may be
                                // pinned.
                                for (Comment comment : commentsTop) {
                                    if (comment.getId() == entity.getCommentId()) {
                                        comment.getStars().add(entity);
                                        comment.setStarCount(comment.getStarCount() + 1);
                                        myAdapter.notifyTopItemChanged(comment);
                                        break;
                                    }
                                }

                                Toast.show("点赞成功");
                            }

                            @Override
                            public void onFailure(int code, String message) {
                                Toast.show("点赞失败");
                            }

                            @Override
                            public void onException(Request request, Exception e) {
                                super.onException(request, e);
                                Toast.show("点赞失败");
                            }
                        });
                httpClient.send(request);
            }
        }
    }

    /**
     * Opens the action dialog for a comment. commentId stores the last clicked comment for the
     * reply and report callbacks. The listener is shared by all rows, so each click overwrites it.
     */
    private class ContentClickListener implements View.OnClickListener {
        private int commentId;

        @Override
        public void onClick(View v) {
            final Comment comment = (Comment) v.getTag();
            commentId = comment.getId();

            // The dialog receives the subject and comment ids as arguments.
            Comment31DialogFragment fragment = new Comment31DialogFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("subjectId", subjectId);
            bundle.putInt("commentId", commentId);
            fragment.setArguments(bundle);
            fragment.setChooseListener(new Comment31DialogFragment.OnChooseListener() {
                @Override
                public void onChoose(CBSDialogFragment dialogFragment, Comment31DialogFragment.Action action) {
                    // The dialog is dismissed before any action runs.
                    dialogFragment.dismiss();

                    if (action == Comment31DialogFragment.Action.Reply) {
                        reply();
                    } else if (action == Comment31DialogFragment.Action.Report) {
                        report();
                    } else {
                        // Any action other than Reply or Report ends up in cancel.
                        cancel();
                    }
                }
            });
            fragment.show(getSupportFragmentManager(), "dialog");
        }

        /**
         * Looks up the comment by id, first in the pinned list and then in the latest list, to
         * build a reply snapshot and open the detail screen with input shown.
         */
        private void reply() {
            Comment tcomment = null;
            for (Comment comment : commentsTop) {
                if (comment.getId() == commentId) {
                    tcomment = comment;
                    break;
                }
            }

            if (tcomment == null) {
                for (Comment comment : comments) {
                    if (comment.getId() == commentId) {
                        tcomment = comment;
                        break;
                    }
                }
            }

            // A refresh between the click and the choice can remove the comment, and then only a
            // toast is shown.
            if (tcomment == null) {
                Toast.show("未找到");
            } else {
                //生成快照
                User user = UserModule.getUser();
                // The reply targets the comment itself, so the consignee and last-consignee fields
                // are blanked with -1 and "". The comment's author becomes the observer, and the
                // comment text becomes the context content.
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
                        .setObserverid(tcomment.getSenderId())
                        .setObservernickname(tcomment.getSenderNickName())
                        .setObserveravatar(tcomment.getSenderAvatar())
                        .setObserversex(tcomment.getSenderSex())
                        .setRefcontent("")
                        .setCtxcontent(tcomment.getContent());

                // Same merge as the other snapshots; a missing subject snapshot blocks the reply.
                Hashtable tsnapshot = gson.fromJson(gson.toJson(replySnapshot), Hashtable.class);
                SubjectSnapshot subjectSnapshot = onSnapshot(DiscussionListActivity.this, subjectId);

                if (subjectSnapshot == null) {
                    Toast.show("数据加载中, 请稍后");
                    return;
                }

                Hashtable tsnapshots = gson.fromJson(gson.toJson(subjectSnapshot), Hashtable.class);
                tsnapshot.putAll(tsnapshots);

                // The subclass chooses the detail screen. showInput true opens it ready to type,
                // and consigneeId -1 matches the snapshot.
                Intent intent = new Intent(DiscussionListActivity.this, getDetailActivityClass());
                intent.putExtra("subjectId", subjectId);
                intent.putExtra("commentId", commentId);
                intent.putExtra("showInput", true);
                intent.putExtra("consigneeId", -1);
                intent.putExtra("snapshot", gson.toJson(tsnapshot));
                startActivity(intent);


            }
        }

        /**
         * Sends an empty form POST to the report URL for the stored comment id. Only success and
         * failure show a toast.
         */
        private void report() {
            RequestBody requestBody = new FormEncodingBuilder().build();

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

        /**
         * Does nothing; the dialog has already been dismissed.
         */
        private void cancel() {

        }
    }

    /**
     * Tapping the reply area opens the detail screen for that comment with input hidden and no
     * snapshot extra.
     */
    private class RepliesClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final Comment comment = (Comment) v.getTag();
            int commentId = comment.getId();

            Intent intent = new Intent(DiscussionListActivity.this, getDetailActivityClass());
            intent.putExtra("subjectId", subjectId);
            intent.putExtra("commentId", commentId);
            intent.putExtra("showInput", false);
            startActivity(intent);
        }
    }
    //endregion

    //region Adapter
    private class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View types of the adapter. getItemViewType also returns -1, but only when no rows exist.
         */
        private static final int Subject = 0, Section1 = 1, Item1 = 2, Section2 = 3, Item2 = 4;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;

            // The single subject view is wrapped directly. It is never inflated again, because at
            // most one header row exists.
            if (viewType == Subject) {
                holder = new SubjectHolder(subjectView);
            } else if (viewType == Section1) {
                // Both section types share one layout; their titles are set in onBindViewHolder.
                View view = getLayoutInflater().inflate(getUsableUiSetting().getSectionLayout(), parent, false);
                holder = new SectionHolder(view);
            } else if (viewType == Item1) {
                View view = getLayoutInflater().inflate(getUsableUiSetting().getItemLayout(), parent, false);
                holder = new ItemHolder(view);
            } else if (viewType == Section2) {
                View view = getLayoutInflater().inflate(getUsableUiSetting().getSectionLayout(), parent, false);
                holder = new SectionHolder(view);
            } else {
                View view = getLayoutInflater().inflate(getUsableUiSetting().getItemLayout(), parent, false);
                holder = new ItemHolder(view);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The type is recomputed from the position, because the holder does not carry it.
            int type = getItemViewType(position);

            // Guard for the no-rows case, where no binding is possible.
            if (type == -1) {
                return;
            } else if (type == Subject) {
            } else if (type == Section1) {
                SectionHolder sectionHolder = (SectionHolder) holder;
                sectionHolder.titleView.setText("热门评论");
            } else if (type == Item1) {
                // Converts an adapter position into a commentsTop index. Example with a header:
                // position 2 becomes 1 after the header, then 0 after the section title.
                if (subjectView != null)
                    position--;

                if (--position >= 0) {
                    Comment comment = commentsTop.get(position);
                    ItemHolder itemHolder = (ItemHolder) holder;
                    bindItemView(itemHolder, comment);
                }
            } else if (type == Section2) {
                SectionHolder sectionHolder = (SectionHolder) holder;
                sectionHolder.titleView.setText("最新评论");
            } else {
                // Converts a position into a comments index. Example with a header and 2 pinned
                // comments: position 5 minus the header is 4, minus the first title is 3, minus 2
                // pinned is 1, and minus the second title is 0.
                if (subjectView != null)
                    position--;

                if (commentsTop.size() > 0) {
                    position--;  //section
                    position -= commentsTop.size();
                }

                if (--position >= 0) {
                    Comment comment = comments.get(position);
                    ItemHolder itemHolder = (ItemHolder) holder;
                    bindItemView(itemHolder, comment);
                }
            }
        }

        /**
         * Every view is set on each bind, because holders are recycled and would otherwise keep
         * the previous comment's state.
         */
        private void bindItemView(ItemHolder itemHolder, Comment comment) {
            CBSGlide
                    .with(DiscussionListActivity.this)
                    .load(DiscussionModule.getAvatarPath(comment.getSenderAvatar()))
                    .placeholder(R.drawable.cbs_discussion_avatar)
                    .error(R.drawable.cbs_discussion_avatar)
                    .transform(new GlideCircleTransform(DiscussionListActivity.this))
                    .into(itemHolder.senderAvatarView);
            itemHolder.senderNicknameView.setText(comment.getSenderNickName());
            // Sex 0 shows the female icon; any other value shows the male icon.
            itemHolder.senderSexView.setImageResource(comment.getSenderSex() == 0 ? getUsableUiSetting().getItemFemaleDrawable() : getUsableUiSetting().getItemMaleDrawable());
            itemHolder.timestampView.setText(F.Date.format(comment.getTimestamp()));

            // The icon is reset to unstarred first, so a recycled row that showed a star does not
            // keep it.
            itemHolder.starView.setImageResource(getUsableUiSetting().getItemUnstaredDrawable());
            int userid = UserModule.getUser().getId();
            for (Star star : comment.getStars()) {
                if (star.getUserId() == userid) {
                    itemHolder.starView.setImageResource(getUsableUiSetting().getItemStaredDrawable());
                    break;
                }
            }

            // Shows the server's count, not the size of the star list.
            itemHolder.starCountView.setText(comment.getStarCount() + "");
            itemHolder.contentView.setText(comment.getContent());

            // The reply preview shows only when the comment has replies.
            if (comment.getReplyCount() > 0) {
                itemHolder.replyContainerView.setVisibility(View.VISIBLE);
                // The list requests replyCount (2) replies per comment, so the "more" count is the
                // remainder. Example: 5 replies shows "3".
                if (comment.getReplyCount() > replyCount) {
                    itemHolder.moreView.setVisibility(View.VISIBLE);
                    itemHolder.moreCountView.setText((comment.getReplyCount() - replyCount) + "");

                } else {
                    itemHolder.moreView.setVisibility(View.GONE);
                }

                // Clears reply views left over from the comment this holder showed before.
                itemHolder.repliesView.removeAllViews();
                for (Reply reply : comment.getReplies()) {
                    View replyView = getLayoutInflater().inflate(getUsableUiSetting().getItemReplyLayout(), itemHolder.repliesView, false);

                    TextViewForFullHtml replyContentView = (TextViewForFullHtml) replyView.findViewById(R.id.cbs_discussion_list_item_reply_content);
                    // Colors and text sizes are passed into the HTML template as numbers.
                    int blue = getResources().getColor(R.color.cbs_discussion_reply_blue);
                    int darkgrey = getResources().getColor(R.color.cbs_discussion_reply_darkgrey);
                    int grey = getResources().getColor(R.color.cbs_discussion_reply_grey);
                    int size1 = (int) getResources().getDimension(R.dimen.cbs_discussion_reply_content_sender);
                    int size2 = (int) getResources().getDimension(R.dimen.cbs_discussion_reply_content);
                    String content;
                    // A reply without a consignee (-1) uses the sender-only template; otherwise
                    // the template also names the consignee. The arguments follow the template's
                    // placeholder order. Nicknames and content go through htmlText, so user text
                    // is escaped before it goes into the markup.
                    if (reply.getConsigneeId() == -1) {
                        content = String.format(getResources().getString(R.string.cbs_discussion_reply_content_1), blue, size1, htmlText(reply.getSenderNickName()), darkgrey, size1, htmlText(reply.getContent()), grey, size2, F.Date.format(reply.getTimestamp()));
                    } else {
                        content = String.format(getResources().getString(R.string.cbs_discussion_reply_content_2), blue, size1, htmlText(reply.getSenderNickName()), darkgrey, size1, blue, size1, htmlText(reply.getConsigneeNickName()), darkgrey, size1, htmlText(reply.getContent()), grey, size2, F.Date.format(reply.getTimestamp()));
                    }
                    // Renders the formatted HTML into the reply's text view.
                    replyContentView.loadContent(content);

                    itemHolder.repliesView.addView(replyView);
                }
            } else {
                itemHolder.replyContainerView.setVisibility(View.GONE);
            }

            // The tags let the four shared listeners find which comment a row shows.
            itemHolder.senderView.setTag(comment);
            itemHolder.starContainerView.setTag(comment);
            itemHolder.contentView.setTag(comment);
            itemHolder.replyContainerView.setTag(comment);
        }

        /**
         * Maps a position to a row type. The order is: optional subject header, the Section1 title
         * with pinned items, then the Section2 title with latest items. A section and its title
         * are left out when its list is empty.
         */
        @Override
        public int getItemViewType(int position) {
            if (subjectView == null) {
                if (commentsTop.size() == 0) {
                    if (comments.size() == 0) {
                        return -1;
                    } else {
                        if (position == 0) {
                            return Section2;
                        }
                        return Item2;
                    }
                } else {
                    if (comments.size() == 0) {
                        if (position == 0) {
                            return Section1;
                        }
                        return Item1;
                    } else {
                        // Example without a header, with 2 pinned and 3 latest: 0 is Section1, 1
                        // and 2 are Item1, 3 is Section2, and 4 to 6 are Item2.
                        if (position == 0) {
                            return Section1;
                        } else if (position < commentsTop.size() + 1) {
                            return Item1;
                        } else if (position == commentsTop.size() + 1) {
                            return Section2;
                        } else {
                            return Item2;
                        }
                    }
                }
            } else {
                if (commentsTop.size() == 0) {
                    if (comments.size() == 0) {
                        return Subject;
                    } else {
                        if (position == 0) {
                            return Subject;
                        } else if (position == 1) {
                            return Section2;
                        }
                        return Item2;
                    }
                } else {
                    if (comments.size() == 0) {
                        if (position == 0) {
                            return Subject;
                        } else if (position == 1) {
                            return Section1;
                        }
                        return Item1;
                    } else {
                        // Example with a header, with 2 pinned and 3 latest: 0 is Subject, 1 is
                        // Section1, 2 and 3 are Item1, 4 is Section2, and 5 to 7 are Item2.
                        if (position == 0) {
                            return Subject;
                        } else if (position == 1) {
                            return Section1;
                        } else if (position < commentsTop.size() + 1 + 1) {
                            return Item1;
                        } else if (position == commentsTop.size() + 1 + 1) {
                            return Section2;
                        } else {
                            return Item2;
                        }
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            // Each non-empty list adds its items plus one title row. Example: header, 2 pinned and
            // 3 latest give 1 + 3 + 4 = 8 rows.
            int count = 0;

            if (subjectView != null)
                count += 1;

            if (commentsTop.size() > 0)
                count += commentsTop.size() + 1;

            if (comments.size() > 0)
                count += comments.size() + 1;

            return count;
        }

        /**
         * Holds the subject view with no bindings of its own.
         */
        private class SubjectHolder extends RecyclerView.ViewHolder {
            public SubjectHolder(View itemView) {
                super(itemView);
            }
        }

        private class SectionHolder extends RecyclerView.ViewHolder {
            public TextView titleView;

            public SectionHolder(View itemView) {
                super(itemView);

                // The section title view, set per bind.
                titleView = (TextView) itemView.findViewById(R.id.cbs_discussion_list_section_title);
            }
        }

        /**
         * Looks up each child view once. Each holder's clickable areas get the shared listeners.
         */
        private class ItemHolder extends RecyclerView.ViewHolder {
            public LinearLayout senderView = null;
            public ImageView senderAvatarView = null;
            public TextView senderNicknameView = null;
            public ImageView senderSexView = null;
            public TextView timestampView = null;
            public LinearLayout starContainerView = null;
            public ImageView starView = null;
            public TextView starCountView = null;
            public TextView contentView = null;

            public LinearLayout replyContainerView = null;

            public LinearLayout repliesView = null;
            public LinearLayout moreView = null;
            public TextView moreCountView = null;

            public ItemHolder(View itemView) {
                super(itemView);

                senderView = (LinearLayout) itemView.findViewById(R.id.cbs_discussion_list_item_sender);
                senderAvatarView = (ImageView) itemView.findViewById(R.id.cbs_discussion_list_item_senderavatar);
                senderNicknameView = (TextView) itemView.findViewById(R.id.cbs_discussion_list_item_sendernickname);
                senderSexView = (ImageView) itemView.findViewById(R.id.cbs_discussion_list_item_sendersex);
                timestampView = (TextView) itemView.findViewById(R.id.cbs_discussion_list_item_timestamp);
                starContainerView = (LinearLayout) itemView.findViewById(R.id.cbs_discussion_list_item_starcontainer);
                starView = (ImageView) itemView.findViewById(R.id.cbs_discussion_list_item_star);
                starCountView = (TextView) itemView.findViewById(R.id.cbs_discussion_list_item_starcount);
                contentView = (TextView) itemView.findViewById(R.id.cbs_discussion_list_item_content);

                replyContainerView = (LinearLayout) itemView.findViewById(R.id.cbs_discussion_list_item_replycontainer);

                repliesView = (LinearLayout) itemView.findViewById(R.id.cbs_discussion_list_item_replies);
                moreView = (LinearLayout) itemView.findViewById(R.id.cbs_discussion_list_item_more);
                moreCountView = (TextView) itemView.findViewById(R.id.cbs_discussion_list_item_morecount);

                // The listeners are attached once per holder. Which comment they act on comes from
                // the tags set in bindItemView.
                senderView.setOnClickListener(senderClickListener);
                starContainerView.setOnClickListener(starClickListener);
                contentView.setOnClickListener(contentClickListener);
                replyContainerView.setOnClickListener(repliesClickListener);
            }
        }

        /**
         * Redraws one pinned row. A -1 position means the comment is no longer pinned, and nothing
         * is notified.
         */
        public void notifyTopItemChanged(Comment comment) {
            int position = getPosition(comment, true);
            if (position >= 0)
                notifyItemChanged(position);
        }

        /**
         * Same for the latest section.
         */
        public void notifyItemChanged(Comment comment) {
            int position = getPosition(comment, false);
            if (position >= 0)
                notifyItemChanged(position);
        }

        /**
         * Mirrors the layout of getItemViewType. Example for the latest list with a header and 2
         * pinned comments: index 0 gives 2 + 2 + 1 + 0 = 5.
         */
        private int getPosition(Comment comment, boolean isTop) {
            if (isTop) {
                for (int i = 0; i < commentsTop.size(); i++) {
                    Comment tcomment = commentsTop.get(i);
                    if (tcomment.getId() == comment.getId()) {
                        return subjectView == null ? i + 1 : i + 2;
                    }
                }
            } else {
                for (int i = 0; i < comments.size(); i++) {
                    Comment tcomment = comments.get(i);
                    if (tcomment.getId() == comment.getId()) {
                        return subjectView == null ?
                                (commentsTop.size() > 0 ? commentsTop.size() + 1 + 1 + i : i + 1) :
                                (commentsTop.size() > 0 ? commentsTop.size() + 2 + 1 + i : i + 2);
                    }
                }
            }

            return -1;
        }
    }

    //endregion

    private DiscussionListUISetting getUsableUiSetting() {
        // A subclass may return null from getUiSetting, and then the built-in default is used.
        return getUiSetting() == null ? defaultUiSetting : getUiSetting();
    }

    /**
     * Escapes user text for the HTML reply templates; null passes through unchanged.
     */
    private static String htmlText(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * Subclasses override this to supply their own layouts and icons.
     */
    public DiscussionListUISetting getUiSetting() {
        return defaultUiSetting;
    }

    /**
     * Counts completion reports of the current refresh and ends the refresh animation on the third
     * one.
     */
    private class RefreshFinishTask implements DelayedTask {
        private int refreshCounter = 0;

        @Override
        public void doDelayed(Bundle data) {
            int action = data.getInt("action");

            // Action 0 starts a new refresh by resetting the counter.
            if (action == 0) {
                refreshCounter = 0;
            } else {
                // Example: after a reset, the latest list succeeds (1), the pinned list fails (2),
                // and the subject binds (3), so endRefreshing runs.
                refreshCounter++;
                // 结束下拉刷新
                if (refreshCounter >= 3) {
                    refreshView.endRefreshing();
                }
            }
        }
    }

    /**
     * Wraps the action in a Bundle and hands it to the shared task through doDelayed.
     */
    private void onRefreshFinish(int action) {
        Bundle bundle = new Bundle();
        bundle.putInt("action", action);
        doDelayed(this.refreshFinishTask, bundle);
    }

    /**
     * Called on a background thread during each refresh. The result is passed unchanged to
     * onBindView.
     */
    protected abstract Object onGetData(Context activity, int subjectId);

    /**
     * Receives the comment author's id when the sender area of a row is tapped.
     */
    protected abstract void onUserClick(Context activity, int senderId);

    /**
     * The screen opened by reply actions and by taps on the reply area.
     */
    protected abstract Class<? extends DiscussionDetailActivity> getDetailActivityClass();

    /**
     * Called once in onCreate. Returning null removes the subject header row.
     */
    protected abstract View onCreateView(Context activity, ViewGroup parent);

    /**
     * Fills the header with the data from onGetData after each refresh.
     */
    protected abstract void onBindView(Context activity, View itemView, Object data);

    /**
     * Returning null makes comment, star, unstar and reply actions show a wait toast and stop.
     */
    protected abstract SubjectSnapshot onSnapshot(Context activity, int subjectId);

    /**
     * Used in every URL and in the star and unstar type field.
     */
    protected abstract int getForumId();

    /**
     * Sets the text of the title bar view in the list layout.
     */
    protected void setTitle(String text) {
        TextView titleView = (TextView) findViewById(R.id.cbs_discussion_list_title);
        titleView.setText(text);
    }
}
