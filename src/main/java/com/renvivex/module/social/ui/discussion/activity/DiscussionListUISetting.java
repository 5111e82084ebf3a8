/*
 * Holds the layout and drawable resource ids that the discussion screens inflate, preset to the
 * module's defaults in an instance initializer. Each setter returns the same object so that
 * overrides can be chained, for example new
 * DiscussionListUISetting().setItemSummaryLayout(a).setItemMaleDrawable(b). Any field that is not
 * set keeps its default.
 */
package com.renvivex.module.social.ui.discussion.activity;

import com.renvivex.module.social.ui.discussion.R;

public class DiscussionListUISetting {

    private int summaryLayout;

    private int itemSummaryLayout;

    private int listLayout;

    private int sectionLayout;

    private int itemLayout;

    private int itemStaredDrawable;

    private int itemUnstaredDrawable;

    private int itemReplyLayout;

    /**
     * The summary screen shows the female drawable when a comment's sender sex is 0, and the male
     * drawable for any other value.
     */
    private int itemFemaleDrawable;

    private int itemMaleDrawable;

    {
        // Runs before every constructor, so each new instance starts from these defaults and a
        // caller overrides only what differs.
        summaryLayout = R.layout.cbs_discussion_summary;
        itemSummaryLayout = R.layout.cbs_discussion_summary_item;
        listLayout = R.layout.cbs_discussion_list;
        sectionLayout = R.layout.cbs_discussion_list_section;
        itemLayout = R.layout.cbs_discussion_list_item;
        itemStaredDrawable = R.drawable.cbs_discussion_star_stared_default;
        itemUnstaredDrawable = R.drawable.cbs_discussion_star_unstared_default;
        itemReplyLayout = R.layout.cbs_discussion_list_item_reply;
        itemFemaleDrawable = R.drawable.cbs_discussion_sex_female_default;
        itemMaleDrawable = R.drawable.cbs_discussion_sex_male_default;
    }

    public int getSummaryLayout() {
        return summaryLayout;
    }

    /**
     * Stores the id as given, with no check; the summary screen passes it straight to
     * setContentView.
     */
    public DiscussionListUISetting setSummaryLayout(int summaryLayout) {
        this.summaryLayout = summaryLayout;
        return this;
    }

    public int getItemSummaryLayout() {
        return itemSummaryLayout;
    }

    /**
     * Used by the summary screen to inflate one row per top comment, with ids for avatar,
     * nickname, sex, timestamp, star count and content expected inside it.
     */
    public DiscussionListUISetting setItemSummaryLayout(int itemSummaryLayout) {
        this.itemSummaryLayout = itemSummaryLayout;
        return this;
    }

    public int getListLayout() {
        return listLayout;
    }

    public DiscussionListUISetting setListLayout(int listLayout) {
        this.listLayout = listLayout;
        return this;
    }

    public int getSectionLayout() {
        return sectionLayout;
    }

    public DiscussionListUISetting setSectionLayout(int sectionLayout) {
        this.sectionLayout = sectionLayout;
        return this;
    }

    public int getItemLayout() {
        return itemLayout;
    }

    public DiscussionListUISetting setItemLayout(int itemLayout) {
        this.itemLayout = itemLayout;
        return this;
    }

    public int getItemStaredDrawable() {
        return itemStaredDrawable;
    }

    public DiscussionListUISetting setItemStaredDrawable(int itemStaredDrawable) {
        this.itemStaredDrawable = itemStaredDrawable;
        return this;
    }

    public int getItemUnstaredDrawable() {
        return itemUnstaredDrawable;
    }

    public DiscussionListUISetting setItemUnstaredDrawable(int itemUnstaredDrawable) {
        this.itemUnstaredDrawable = itemUnstaredDrawable;
        return this;
    }

    public int getItemReplyLayout() {
        return itemReplyLayout;
    }

    public DiscussionListUISetting setItemReplyLayout(int itemReplyLayout) {
        this.itemReplyLayout = itemReplyLayout;
        return this;
    }

    public int getItemFemaleDrawable() {
        return itemFemaleDrawable;
    }

    public DiscussionListUISetting setItemFemaleDrawable(int itemFemaleDrawable) {
        this.itemFemaleDrawable = itemFemaleDrawable;
        return this;
    }

    public int getItemMaleDrawable() {
        return itemMaleDrawable;
    }

    public DiscussionListUISetting setItemMaleDrawable(int itemMaleDrawable) {
        this.itemMaleDrawable = itemMaleDrawable;
        return this;
    }
}
