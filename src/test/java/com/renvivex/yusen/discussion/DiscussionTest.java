package com.renvivex.yusen.discussion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.renvivex.applicationutils.Global;
import com.renvivex.module.social.ui.discussion.activity.CommentAddActivity;
import com.renvivex.module.social.ui.discussion.activity.ReplyAddActivity;
import com.renvivex.module.user.network.CBSUserRequest;
import com.renvivex.module.user.ui.activity.LoginActivity;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.yusen.AppTestBase;
import com.renvivex.yusen.R;
import com.renvivex.yusen.activity.NewsDetailActivity;
import com.renvivex.yusen.activity.NewsDiscussionDetailActivity;
import com.renvivex.yusen.activity.NewsDiscussionListActivity;
import com.squareup.okhttp.FormEncodingBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * The discussion screens through the app's News screens against the stand-in server. News 1 has comment 2 (张三,
 * starred by 小李, two replies) and comment 1 (小李, starred by 张三); both are top comments.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscussionTest extends AppTestBase {

    /** Summary header, top comments, count from the HEAD reply; the comments open the list, the button the editor. */
    @Test
    public void d1SummaryShowsTopCommentsAndCount() throws Exception {
        login("13800000000", "123456");
        NewsDetailActivity news = start(NewsDetailActivity.class, subject());
        LinearLayout comments = (LinearLayout) news.findViewById(R.id.cbs_discussion_summary_list_comments);
        waitUntil("summary", () -> comments.getChildCount() == 2
                && text(news, R.id.cbs_discussion_summary_commentcount).equals("2")
                && text(news, R.id.news_detail_title).equals("冬季用车保养指南"));
        assertEquals("张三", text(comments.getChildAt(0), R.id.cbs_discussion_summary_item_sendernickname));
        assertEquals("请问防冻液多久换一次？", text(comments.getChildAt(0), R.id.cbs_discussion_summary_item_content));
        assertEquals("1", text(comments.getChildAt(1), R.id.cbs_discussion_summary_item_starcount));

        comments.performClick();
        assertEquals(NewsDiscussionListActivity.class.getName(), nextStarted(news).getComponent().getClassName());
        news.findViewById(R.id.cbs_discussion_summary_comment).performClick();
        assertTrue(nextStarted(news).getStringExtra("snapshot").contains("\"sendernickname\":\"张三\""));
    }

    /** Top and latest sections, pull-to-refresh, load-more of the next page without the top rows. */
    @Test
    public void d2ListShowsSectionsRefreshesAndLoadsMore() throws Exception {
        NewsDiscussionListActivity list = openListOf12();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.cbs_discussion_list_list);
        assertEquals("热门评论", text(row(rows, 0), R.id.cbs_discussion_list_section_title));
        assertEquals("最新评论", text(row(rows, 3), R.id.cbs_discussion_list_section_title));
        assertEquals("评论12", text(row(rows, 4), R.id.cbs_discussion_list_item_content));

        post("评论13");
        refresh(list).beginRefreshing();
        waitUntil("refreshed", () -> text(row(rows, 4), R.id.cbs_discussion_list_item_content).equals("评论13"));

        // page 1: 评论3..1 and the two top comments, which are dropped
        refresh(list).beginLoadingMore();
        waitUntil("next page", () -> rows.getAdapter().getItemCount() == 17);
        assertEquals("评论1", text(row(rows, 16), R.id.cbs_discussion_list_item_content));
    }

    /** The list's editor gets the sender's snapshot, refuses empty and sensitive text, posts, list reloads. */
    @Test
    public void d3AddsCommentFromList() throws Exception {
        login("13800000000", "123456");
        NewsDiscussionListActivity list = openList();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.cbs_discussion_list_list);
        list.findViewById(R.id.cbs_discussion_list_comment).performClick();
        Intent intent = nextStarted(list);
        assertTrue(intent.getStringExtra("snapshot"), intent.getStringExtra("snapshot").contains("\"sendernickname\":\"张三\""));
        CommentAddActivity add = start(CommentAddActivity.class, intent);

        submit(add, R.id.cbs_discussion_commentadd_submit, "");
        assertEquals("内容不能为空", toast());
        submit(add, R.id.cbs_discussion_commentadd_submit, "真是傻逼");
        assertEquals("内容包含敏感词: 傻逼", toast());
        submit(add, R.id.cbs_discussion_commentadd_submit, "好文章");
        waitUntil("posted", add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        shadowOf(list).receiveResult(intent, Activity.RESULT_OK, null);
        waitUntil("reloaded", () -> rows.getAdapter().getItemCount() == 5);
        assertEquals("好文章", text(row(rows, 4), R.id.cbs_discussion_list_item_content));
    }

    /** Unstar the user's star on a row, then star it again. */
    @Test
    public void d4StarsAndUnstarsInList() throws Exception {
        login("13800000000", "123456");
        NewsDiscussionListActivity list = openList();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.cbs_discussion_list_list);
        // row 2 is comment 1, starred by this user
        row(rows, 2).findViewById(R.id.cbs_discussion_list_item_starcontainer).performClick();
        waitUntil("unstarred", () -> "取消赞成功".equals(toast()));
        assertEquals("0", text(row(rows, 2), R.id.cbs_discussion_list_item_starcount));
        row(rows, 2).findViewById(R.id.cbs_discussion_list_item_starcontainer).performClick();
        waitUntil("starred", () -> "点赞成功".equals(toast()));
        assertEquals("1", text(row(rows, 2), R.id.cbs_discussion_list_item_starcount));
    }

    /** The chooser reports a comment, also from a reply row in the detail; cancel only closes it. */
    @Test
    public void d5ChooserReportsAndCancels() throws Exception {
        login("13800000000", "123456");
        NewsDiscussionListActivity list = openList();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.cbs_discussion_list_list);
        choose(list, row(rows, 1).findViewById(R.id.cbs_discussion_list_item_content), R.id.cbs_discussion_comment31_report);
        waitUntil("reported", () -> "举报成功".equals(toast()));
        assertNull(list.getSupportFragmentManager().findFragmentByTag("dialog"));

        choose(list, row(rows, 1).findViewById(R.id.cbs_discussion_list_item_content), R.id.cbs_discussion_comment31_cancel);
        assertNull(list.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertNull(shadowOf(list).getNextStartedActivity());

        // a reply row in the detail reports its comment
        NewsDiscussionDetailActivity detail = openDetail(list);
        ShadowToast.reset();
        choose(detail, replies(detail).getChildAt(0), R.id.cbs_discussion_comment31_report);
        waitUntil("reply row reported", () -> "举报成功".equals(toast()));
    }

    /** Reply to a comment from the list (the detail opens the editor), then to a reply in the detail; not before the comment loads. */
    @Test
    public void d6RepliesToCommentAndToReply() throws Exception {
        login("13800000000", "123456");
        NewsDiscussionListActivity list = openList();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.cbs_discussion_list_list);
        // row 1 is comment 2 by 张三, with two replies
        choose(list, row(rows, 1).findViewById(R.id.cbs_discussion_list_item_content), R.id.cbs_discussion_comment31_reply);
        NewsDiscussionDetailActivity detail = start(NewsDiscussionDetailActivity.class, nextStarted(list));
        LinearLayout replies = replies(detail);
        waitUntil("detail", () -> replies.getChildCount() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent intent = nextStarted(detail);
        assertEquals(-1, intent.getIntExtra("consigneeId", 0));
        reply(detail, intent, "自己再补充一句");
        waitUntil("reply shown", () -> replies.getChildCount() == 3);
        assertTrue(text(replies.getChildAt(2), R.id.cbs_discussion_list_item_reply_content).startsWith("张三：自己再补充一句 "));

        // 小李's reply to the comment
        choose(detail, replies.getChildAt(0), R.id.cbs_discussion_comment31_reply);
        intent = nextStarted(detail);
        assertEquals(2, intent.getIntExtra("consigneeId", 0));
        reply(detail, intent, "明白了");
        waitUntil("second reply", () -> replies.getChildCount() == 4);
        assertTrue(text(replies.getChildAt(3), R.id.cbs_discussion_list_item_reply_content).startsWith("张三 回复 小李：明白了 "));

        // a comment that failed to load can't be answered yet
        NewsDiscussionDetailActivity missing = start(NewsDiscussionDetailActivity.class, subject().putExtra("commentId", 99));
        waitUntil("load failed", () -> "加载失败".equals(toast()));
        choose(missing, missing.findViewById(R.id.cbs_discussion_detail_content), R.id.cbs_discussion_comment31_reply);
        assertEquals("数据加载中, 请稍后", toast());
        assertNull(shadowOf(missing).getNextStartedActivity());
    }

    /** A row's replies open the detail with the comment and all its replies. */
    @Test
    public void d7DetailShowsCommentAndReplies() throws Exception {
        login("13800000000", "123456");
        NewsDiscussionDetailActivity detail = openDetail(openList());
        LinearLayout replies = replies(detail);
        assertEquals("张三", text(detail, R.id.cbs_discussion_detail_sendernickname));
        assertEquals("请问防冻液多久换一次？", text(detail, R.id.cbs_discussion_detail_content));
        assertEquals("1", text(detail, R.id.cbs_discussion_detail_starcount));
        assertTrue(text(replies.getChildAt(0), R.id.cbs_discussion_list_item_reply_content).startsWith("小李：一般两年或四万公里更换一次。 "));
        assertTrue(text(replies.getChildAt(1), R.id.cbs_discussion_list_item_reply_content).startsWith("张三 回复 小李：谢谢！ "));
        assertEquals(View.GONE, detail.findViewById(R.id.cbs_discussion_detail_replies_empty).getVisibility());
    }

    /** A device user posting gets the login screen (412/4123); after login the comment is sent. */
    @Test
    public void deviceUserLogsInThenCommentIsSent() throws Exception {
        connect();
        CommentAddActivity add = start(CommentAddActivity.class,
                subject().putExtra("forumId", 0).putExtra("snapshot", "{}"));
        submit(add, R.id.cbs_discussion_commentadd_submit, "登录后发");
        waitUntil("login screen", () -> shadowOf(add).peekNextStartedActivity() != null);
        Intent intent = nextStarted(add);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        login("13800000000", "123456");
        shadowOf(add).receiveResult(intent, Activity.RESULT_OK, null);
        waitUntil("posted", add::isFinishing);
        assertEquals("发布成功", toast());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
    }

    /** Unstar removes the user's own star, not another user's that comes first. */
    @Test
    public void unstarRemovesOnlyOwnStar() throws Exception {
        login("13800000000", "123456");
        NewsDiscussionDetailActivity detail = start(NewsDiscussionDetailActivity.class,
                subject().putExtra("commentId", 2));
        waitUntil("detail", () -> text(detail, R.id.cbs_discussion_detail_starcount).equals("1"));
        View star = detail.findViewById(R.id.cbs_discussion_detail_starcontainer);
        star.performClick();
        waitUntil("starred", () -> "点赞成功".equals(toast()));
        assertEquals("2", text(detail, R.id.cbs_discussion_detail_starcount));
        star.performClick();
        waitUntil("unstarred", () -> "取消赞成功".equals(toast()));
        assertEquals("1", text(detail, R.id.cbs_discussion_detail_starcount));
        // 小李's star is left, so the next tap stars again
        star.performClick();
        waitUntil("starred again", () -> "点赞成功".equals(toast()));
        assertEquals("2", text(detail, R.id.cbs_discussion_detail_starcount));
    }

    /** Load-more drops rows already shown when new comments shift the pages. */
    @Test
    public void loadMoreDropsRowsAlreadyShown() throws Exception {
        NewsDiscussionListActivity list = openListOf12();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.cbs_discussion_list_list);
        // 评论3 moves from page 0 to page 1
        post("评论13");
        refresh(list).beginLoadingMore();
        waitUntil("next page", () -> rows.getAdapter().getItemCount() == 16);
        Set<String> shown = new HashSet<>();
        for (int k = 4; k < rows.getAdapter().getItemCount(); k++) {
            assertTrue(shown.add(text(row(rows, k), R.id.cbs_discussion_list_item_content)));
        }
        assertEquals(12, shown.size());
    }

    /** Leaving the news and a comment's detail before their data arrives. */
    @Test
    public void screensLeftBeforeTheirDataArrive() throws Exception {
        login("13800000000", "123456");
        // the stand-in server answers under its own lock: while it is held, the data is on its way
        synchronized (server) {
            for (ActivityController<?> controller : new ActivityController<?>[] {
                    Robolectric.buildActivity(NewsDetailActivity.class, subject()).setup(),
                    Robolectric.buildActivity(NewsDiscussionDetailActivity.class, subject().putExtra("commentId", 2)).setup()}) {
                controller.get().onBackPressed();
                controller.pause().stop().destroy();
            }
        }
        settle();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The comment list of news 1, once its section and two top comments are shown. */
    private static NewsDiscussionListActivity openList() throws Exception {
        NewsDiscussionListActivity list = start(NewsDiscussionListActivity.class, subject());
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.cbs_discussion_list_list);
        waitUntil("list", () -> rows.getAdapter().getItemCount() == 3);
        return list;
    }

    /** Logs in, posts 评论1..评论12 and opens the list once its first page is shown. */
    private static NewsDiscussionListActivity openListOf12() throws Exception {
        login("13800000000", "123456");
        for (int k = 1; k <= 12; k++) {
            post("评论" + k);
        }
        NewsDiscussionListActivity list = start(NewsDiscussionListActivity.class, subject());
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.cbs_discussion_list_list);
        // section, 2 top, section, the 10 newest
        waitUntil("first page", () -> rows.getAdapter().getItemCount() == 14);
        return list;
    }

    /** The detail of comment 2 (row 1), opened from the row's replies, once its two replies are shown. */
    private static NewsDiscussionDetailActivity openDetail(NewsDiscussionListActivity list) throws Exception {
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.cbs_discussion_list_list);
        row(rows, 1).findViewById(R.id.cbs_discussion_list_item_replycontainer).performClick();
        NewsDiscussionDetailActivity detail = start(NewsDiscussionDetailActivity.class, nextStarted(list));
        waitUntil("detail", () -> replies(detail).getChildCount() == 2);
        return detail;
    }

    private static LinearLayout replies(Activity detail) {
        return (LinearLayout) detail.findViewById(R.id.cbs_discussion_detail_replies);
    }

    private static Intent subject() {
        return new Intent().putExtra("subjectId", 1);
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent.setClassName("com.renvivex.yusen", type.getName())).setup().get();
    }

    private static cn.bingoogolapple.refreshlayout.BGARefreshLayout refresh(Activity list) {
        return (cn.bingoogolapple.refreshlayout.BGARefreshLayout) list.findViewById(R.id.cbs_discussion_list_refresh);
    }

    private static void submit(Activity editor, int submit, String content) {
        ((EditText) editor.findViewById(R.id.cbs_discussion_commentadd_content)).setText(content);
        editor.findViewById(submit).performClick();
    }

    /** Taps the view, then the choice in the chooser that opens. */
    private static void choose(FragmentActivity activity, View view, int choice) throws Exception {
        view.performClick();
        waitUntil("chooser", () -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        dialog.getView().findViewById(choice).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts a reply in the editor the detail screen opened, and hands the result back. */
    private static void reply(Activity detail, Intent intent, String content) throws Exception {
        assertEquals(ReplyAddActivity.class.getName(), intent.getComponent().getClassName());
        ReplyAddActivity add = start(ReplyAddActivity.class, intent);
        submit(add, R.id.cbs_discussion_commentadd_submit, "");
        assertEquals("内容不能为空", toast());
        submit(add, R.id.cbs_discussion_commentadd_submit, content);
        waitUntil("replied", add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        shadowOf(detail).receiveResult(intent, Activity.RESULT_OK, null);
    }

    /** Posts a comment on news 1 as the logged-in user, straight to the server. */
    private static void post(String content) throws Exception {
        boolean[] done = new boolean[1];
        Global.getHttpClient().send(new CBSUserRequest(Global.getServerHost() + "/social/api/v1/forums/0/subjects/1/comments")
                .post(new FormEncodingBuilder().add("content", content).add("type", "0_comment").add("snapshot", "{}").build())
                .setResponseHandler(new SimpleResponseHandler() {
                    @Override
                    public void onSuccess(Object entity) {
                        done[0] = true;
                    }

                    @Override
                    public void onFailure(int code, String message) {
                    }
                }));
        waitUntil("comment " + content, () -> done[0]);
    }
}
