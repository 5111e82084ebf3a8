/*
 * Configures the news comment list by supplying the hooks of DiscussionListActivity. Opening a
 * comment goes to NewsDiscussionDetailActivity, and the list uses the layouts and icons set in
 * getUiSetting. No header content is supplied: onGetData and onCreateView return null, while
 * onBindView and onUserClick are empty. Counts come from a new, empty SubjectSnapshot.
 * NewsDetailActivity names this class as its list screen, so summary, list and detail form one
 * chain.
 */
package com.renvivex.yusen.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.renvivex.module.social.ui.discussion.activity.DiscussionDetailActivity;
import com.renvivex.module.social.ui.discussion.activity.DiscussionListActivity;
import com.renvivex.module.social.ui.discussion.activity.DiscussionListUISetting;
import com.renvivex.module.social.ui.discussion.entity.SubjectSnapshot;
import com.renvivex.yusen.R;

public class NewsDiscussionListActivity extends DiscussionListActivity {

    private static final String TAG = NewsDiscussionListActivity.class.getName();
    /**
     * Created on the first getUiSetting call and returned unchanged afterwards, so the layouts
     * below stay fixed for the activity's lifetime.
     */
    private DiscussionListUISetting discussionListUISetting;

    @Override
    protected int getForumId() {
        return 0;
    }

    /**
     * 帖子详情页面的 activity
     *
     * @return --具体评论的activity继承自<code>DiscussionDetailActivity</code>
     */
    @Override
    protected Class<? extends DiscussionDetailActivity> getDetailActivityClass() {
        // The base class receives this class to open a single comment together with its replies.
        return NewsDiscussionDetailActivity.class;
    }

    @Override
    protected Object onGetData(Context context, int subjectId) {
        return null;
    }

    @Override
    protected View onCreateView(Context context, ViewGroup listView) {
        return null;
    }


    @Override
    protected void onBindView(Context context, View view, Object data) {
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

    @Override
    protected void onUserClick(Context context, int senderId) {

    }


    /**
     * 评论列表的布局与图标设置，首次调用时创建
     *
     * @return discussionListUISetting
     */
    @Override
    public DiscussionListUISetting getUiSetting() {
        if (this.discussionListUISetting == null) {

            this.discussionListUISetting = new DiscussionListUISetting();

            // The list layout, the section header layout and the per-comment item layout are set
            // separately.
            this.discussionListUISetting.setListLayout(R.layout.activity_discussion_list);
            this.discussionListUISetting.setSectionLayout(R.layout.item_discussion_section_1);
            this.discussionListUISetting.setItemLayout(R.layout.item_discussion);

            // The star drawables and reply layout match the detail screen's setting, so an item
            // looks the same before and after it is opened.
            this.discussionListUISetting.setItemStaredDrawable(R.mipmap.button_discussion_star_star);
            this.discussionListUISetting.setItemUnstaredDrawable(R.mipmap.button_discussion_star_unstar);
            this.discussionListUISetting.setItemReplyLayout(R.layout.item_discussion_reply);

            // The same large sex icons as the profile tab and the detail screen.
            this.discussionListUISetting.setItemFemaleDrawable(R.mipmap.icon_me_sex_female_big);
            this.discussionListUISetting.setItemMaleDrawable(R.mipmap.icon_me_sex_male_big);
        }

        return this.discussionListUISetting;
    }
}
