/*
 * Configures the floor-detail screen for news comments by supplying the hooks of
 * DiscussionDetailActivity. It adds no content of its own: onGetData and onCreateView return null,
 * onBindView and onUserClick do nothing, and counts come from a new, empty SubjectSnapshot. Its
 * only real setting is the bundle of layouts and icons built once in getUiSetting.
 */
package com.renvivex.yusen.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.renvivex.module.social.ui.discussion.activity.DiscussionDetailActivity;
import com.renvivex.module.social.ui.discussion.activity.DiscussionDetailUISetting;
import com.renvivex.module.social.ui.discussion.entity.SubjectSnapshot;
import com.renvivex.yusen.R;

/**
 * 具体某一楼层的评论，回复等
 */
public class NewsDiscussionDetailActivity extends DiscussionDetailActivity {

    private static final String TAG = NewsDiscussionDetailActivity.class.getName();
    /**
     * Built by getUiSetting and then returned unchanged for the life of this activity.
     */
    private DiscussionDetailUISetting uiSetting;

    @Override
    protected int getForumId() {
        return 0;
    }

    @Override
    protected Object onGetData(Context context, int postId) {
        return null;
    }

    @Override
    protected View onCreateView(Context context, ViewGroup viewGroup) {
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

    /**
     * Tapping a user's name or avatar has no effect on this screen.
     */
    @Override
    protected void onUserClick(Context context, int userId) {

    }

    /**
     * 评论详情界面的布局与图标设置，首次调用时创建
     *
     * @return uisetting
     */
    @Override
    public DiscussionDetailUISetting getUiSetting() {
        if (this.uiSetting == null) {
            this.uiSetting = new DiscussionDetailUISetting();

            this.uiSetting.setDetailLayout(R.layout.activity_discussion_detail);
            // These star drawables and the reply layout match those set by
            // NewsDiscussionListActivity, so stars and replies look the same on both screens.
            this.uiSetting.setStaredDrawable(R.mipmap.button_discussion_star_star);
            this.uiSetting.setUnstaredDrawable(R.mipmap.button_discussion_star_unstar);
            // The sex icons are the same large icons that MeFragment shows in the profile header.
            this.uiSetting.setFemaleDrawable(R.mipmap.icon_me_sex_female_big);
            this.uiSetting.setMaleDrawable(R.mipmap.icon_me_sex_male_big);
            this.uiSetting.setReplyLayout(R.layout.item_discussion_reply);
        }
        return this.uiSetting;
    }
}
