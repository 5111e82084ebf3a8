/*
 * Holds the resource ids that the comment detail screen reads through the getters. The instance
 * initializer sets every field to a library default before any constructor body runs, so a new
 * object works with no setter called. Each setter stores its id unchecked and returns this, so
 * overrides can be chained, for example new
 * DiscussionDetailUISetting().setDetailLayout(x).setReplyLayout(y). Nothing checks that an id
 * names a resource of the right kind.
 */
package com.renvivex.module.social.ui.discussion.activity;

import com.renvivex.module.social.ui.discussion.R;

/**
 * Layout and drawable resource ids for the comment detail screen. Each field starts at a library
 * default, and each setter returns this so overrides can be chained.
 */
public class DiscussionDetailUISetting {

    /**
     * Layout inflated for the whole detail screen, cbs_discussion_detail by default.
     */
    private int detailLayout;

    private int staredDrawable;

    private int unstaredDrawable;

    /**
     * femaleDrawable and maleDrawable are separate fields, so replacing one leaves the other at
     * its default.
     */
    private int femaleDrawable;

    private int maleDrawable;

    /**
     * Must hold a TextViewForFullHtml with id cbs_discussion_list_item_reply_content.
     */
    private int replyLayout;

    {
        // This initializer block runs for every constructor, including the implicit one, so the
        // defaults never depend on how the object is created.
        detailLayout = R.layout.cbs_discussion_detail;
        staredDrawable = R.drawable.cbs_discussion_star_stared_default;
        unstaredDrawable = R.drawable.cbs_discussion_star_unstared_default;
        femaleDrawable = R.drawable.cbs_discussion_sex_female_default;
        maleDrawable = R.drawable.cbs_discussion_sex_male_default;
        replyLayout = R.layout.cbs_discussion_list_item_reply;
    }

    public int getDetailLayout() {
        return detailLayout;
    }

    public DiscussionDetailUISetting setDetailLayout(int detailLayout) {
        this.detailLayout = detailLayout;
        return this;
    }

    public int getStaredDrawable() {
        return staredDrawable;
    }

    public DiscussionDetailUISetting setStaredDrawable(int staredDrawable) {
        this.staredDrawable = staredDrawable;
        return this;
    }

    public int getUnstaredDrawable() {
        return unstaredDrawable;
    }

    public DiscussionDetailUISetting setUnstaredDrawable(int unstaredDrawable) {
        this.unstaredDrawable = unstaredDrawable;
        return this;
    }

    public int getFemaleDrawable() {
        return femaleDrawable;
    }

    public DiscussionDetailUISetting setFemaleDrawable(int femaleDrawable) {
        this.femaleDrawable = femaleDrawable;
        return this;
    }

    public int getMaleDrawable() {
        return maleDrawable;
    }

    public DiscussionDetailUISetting setMaleDrawable(int maleDrawable) {
        this.maleDrawable = maleDrawable;
        return this;
    }

    public int getReplyLayout() {
        return replyLayout;
    }

    /**
     * A replacement layout must keep the view id noted on the field, or the reply text has nowhere
     * to go.
     */
    public DiscussionDetailUISetting setReplyLayout(int replyLayout) {
        this.replyLayout = replyLayout;
        return this;
    }
}
