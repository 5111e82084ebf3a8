/*
 * Shows one news item on the discussion-summary screen supplied by DiscussionSummaryActivity
 * through the hooks it overrides. onGetData fetches the item synchronously into the news field and
 * returns null, so onBindView and onGetShareMessage read that field instead of their data
 * argument. When the fetch fails, news stays null: the item's views are not filled and no share
 * message is offered. Comments are routed to NewsDiscussionListActivity, and counters come from an
 * empty SubjectSnapshot.
 */
package com.renvivex.yusen.activity;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.renvivex.applicationutils.Global;
import com.renvivex.applicationutils.network.CBSRequest;
import com.renvivex.module.social.ui.discussion.activity.DiscussionListActivity;
import com.renvivex.module.social.ui.discussion.activity.DiscussionSummaryActivity;
import com.renvivex.module.social.ui.discussion.entity.SubjectSnapshot;
import com.renvivex.network.Request;
import com.renvivex.network.Response;
import com.renvivex.share.LinkShareMessage;
import com.renvivex.share.ShareMessage;
import com.renvivex.utils.F;
import com.renvivex.utils.ui.NoSpaceTextView;
import com.renvivex.utils.ui.Toast;
import com.renvivex.yusen.R;
import com.renvivex.yusen.entity.News;
import com.renvivex.yusen.url.YSUrl;
import com.renvivex.yusen.utils.QiniuPath;

/**
 * 帖子摘要
 */

public class NewsDetailActivity extends DiscussionSummaryActivity {


    private ImageView imageView;
    private NoSpaceTextView titleView;
    private NoSpaceTextView subtitleView;
    private WebView contentView;

    /**
     * Stays null after a failed request or a parse error; onBindView and onGetShareMessage both
     * check it before use.
     */
    private News news = null;


    @Override
    protected int getForumId() {
        return 0;
    }

    /**
     * The base class receives this class as the list screen for the comments on this item.
     */
    @Override
    protected Class<? extends DiscussionListActivity> getListActivityClass() {
        return NewsDiscussionListActivity.class;
    }

    /**
     * 同步获取新闻详情并保存到 news，始终返回 null
     *
     * @param context   context
     * @param subjectId subject id
     * @return null
     */
    @Override
    protected Object onGetData(Context context, int subjectId) {
        Request request = new CBSRequest(YSUrl.getNewsDetailUrl(subjectId));
        try {
            // sendSync waits for the response. A non-successful response and any exception thrown
            // here, including a JSON parse error, show the same toast and leave news unchanged.
            Response response = Global.getHttpClient().sendSync(request);
            if (response.isSuccessful()) {
                // The result is turned into its string form and parsed again into a News.
                news = F.getGson().fromJson(response.getResult().toString(), News.class);

            } else {
                Toast.show("获取详情失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.show("获取详情失败");
        }
        return null;
    }

    @Override
    protected View onCreateView(Context context, ViewGroup viewGroup) {
        // Inflated without attaching, so the base class decides where the returned view is placed.
        View view = this.getLayoutInflater().inflate(R.layout.activity_news_detail, viewGroup, false);
        imageView = (ImageView) view.findViewById(R.id.news_detail_image);
        titleView = (NoSpaceTextView) view.findViewById(R.id.news_detail_title);
        subtitleView = (NoSpaceTextView) view.findViewById(R.id.news_detail_subtitle);
        contentView = (WebView) view.findViewById(R.id.news_detail_content);

        return view;
    }

    @Override
    protected void onBindView(Context context, View view, Object object) {
        // The object argument is not used; the body text is not set here, because the web view
        // loads a content page built from contenturl.
        if (news != null) {
            Glide.with(this).load(QiniuPath.getNewsImagePath(news.getImage())).into(imageView);
            titleView.setText(news.getTitle());
            subtitleView.setText(news.getSubtitle());
            contentView.loadUrl(YSUrl.getNewsContentUrl(news.getContenturl()));
        }
    }

    /**
     * 返回一个空的计数实体
     *
     * @param context   context
     * @param subjectId subject id
     * @return subject计数实体类,见 <code>SubjectSnapshot</code>
     */
    @Override
    protected SubjectSnapshot onSnapshot(Context context, int subjectId) {
        return new SubjectSnapshot();
    }

    /**
     * 提供一个分享实例，新闻未加载时返回 null
     *
     * @param context   context
     * @param subjectId subject id
     * @return 分享实例 见<code>ShareMessage</code>
     */
    @Override
    protected ShareMessage onGetShareMessage(Context context, int subjectId) {
        ShareMessage shareMessage = null;
        if (this.news != null) {
            // The share link is the content page URL with a title query parameter, and Uri.encode
            // escapes the title so that, e.g., a space becomes %20 and cannot break the query.
            shareMessage = new LinkShareMessage()
                    .setTitle(news.getTitle())
                    .setUrl(YSUrl.getNewsContentUrl(news.getContenturl()) + "?title=" + Uri.encode(news.getTitle()))
                    .setImageUrl(QiniuPath.getNewsImagePath(news.getImage()));
        }
        return shareMessage;
    }

}
