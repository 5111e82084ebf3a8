package com.renvivex.yusen.entity;

/**
 * A news article as the server sends it, in the list and in the detail.
 */
public class News {

    private int id;
    private String title;
    private String subtitle;
    private String image;
    private int commentcount;
    private int type;
    private String contenturl;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getImage() {
        return image;
    }

    public int getCommentcount() {
        return commentcount;
    }

    public int getType() {
        return type;
    }

    public String getContenturl() {
        return contenturl;
    }
}
