package com.renvivex.yusen.entity;

/**
 * A banner topic of the main page. contentid names the news a Normal topic opens.
 */
public class MainTop {

    private String title;
    private int type;
    private int contentid;
    private String image;

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public int getContentid() {
        return contentid;
    }

    public String getImage() {
        return image;
    }
}
