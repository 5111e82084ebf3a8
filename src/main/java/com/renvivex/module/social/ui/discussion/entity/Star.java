package com.renvivex.module.social.ui.discussion.entity;

/**
 * One user's star on a comment, as the server returns it after a star is added.
 */
public class Star {

    private int id;
    private int userid;
    private int commentid;

    public int getId() {
        return id;
    }

    public int getUserId() {
        return userid;
    }

    public int getCommentId() {
        return commentid;
    }
}
