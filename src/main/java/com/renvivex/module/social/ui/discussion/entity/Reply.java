/*
 * Read-only reply data with no setters, so values arrive only by deserialization under the
 * lowercase field names, which act as the JSON keys. Renaming a field stops that value from being
 * filled.
 */
package com.renvivex.module.social.ui.discussion.entity;

/**
 * A reply inside a comment. A consignee id of -1 means the reply answers the comment itself.
 */
public class Reply {

    private int senderid;
    private String sendernickname;
    private String senderavatar;
    private int sendersex;
    /**
     * Holds -1 when the reply answers the comment rather than another user.
     */
    private int consigneeid;
    private String consigneenickname;
    private String consigneeavatar;
    private int consigneesex;
    private String content;
    private int timestamp;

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

    /**
     * Compare against -1 to tell an answer to the comment from an answer to a user.
     */
    public int getConsigneeId() {
        return consigneeid;
    }

    public String getConsigneeNickName() {
        return consigneenickname;
    }

    public String getConsigneeAvatar() {
        return consigneeavatar;
    }

    public int getConsigneeSex() {
        return consigneesex;
    }

    public String getContent() {
        return content;
    }

    public int getTimestamp() {
        return timestamp;
    }
}
