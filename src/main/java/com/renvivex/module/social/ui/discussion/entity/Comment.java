package com.renvivex.module.social.ui.discussion.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A comment on a subject with its stars and the replies the server sent along (at most the
 * requested replycount in lists, all of them in the detail). replycount is the total.
 */
public class Comment {

    private int id;
    private int senderid;
    private String sendernickname;
    private String senderavatar;
    private int sendersex;
    private int timestamp;
    private int starcount;
    private String content;
    private int replycount;
    private List<Star> stars = new ArrayList<>();
    private List<Reply> replies = new ArrayList<>();

    public int getId() {
        return id;
    }

    public int getSenderId() {
        return senderid;
    }

    public String getSenderNickName() {
        return sendernickname;
    }

    public String getSenderAvatar() {
        return senderavatar;
    }

    public int getSenderSex() {
        return sendersex;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public int getStarCount() {
        return starcount;
    }

    public void setStarCount(int starcount) {
        this.starcount = starcount;
    }

    public String getContent() {
        return content;
    }

    public int getReplyCount() {
        return replycount;
    }

    /**
     * Never null: a JSON null leaves an empty list, which callers add to.
     */
    public List<Star> getStars() {
        if (stars == null) {
            stars = new ArrayList<>();
        }
        return stars;
    }

    public List<Reply> getReplies() {
        if (replies == null) {
            replies = new ArrayList<>();
        }
        return replies;
    }
}
