/*
 * Data object describing the removal of a star: the comment and its subject, the user taking the
 * star back (sender) and the comment's author (consignee), each with id, nickname, avatar and sex.
 * It has the same fields as StarSnapshot, but as its own type. Setters return this, so a snapshot
 * is built in one chained call.
 */
package com.renvivex.module.social.ui.discussion.entity;

/**
 * Who takes back a star on whose comment, sent as JSON in the unstar's "snapshot" field.
 */
public class UnStarSnapshot {

    /**
     * Nothing here reads these fields. An int never set stays 0 and a String never set stays null
     * when the object is serialised.
     */
    private int commentid;
    private int subjectid;
    private int senderid;
    private String sendernickname;
    private String senderavatar;
    private int sendersex;
    /**
     * The consignee is the author of the comment whose star is withdrawn; the sender is the one
     * withdrawing it.
     */
    private int consigneeid;
    private String consigneenickname;
    private String consigneeavatar;
    private int consigneesex;
    private String refcontent;

    public UnStarSnapshot setCommentid(int commentid) {
        this.commentid = commentid;
        return this;
    }

    public UnStarSnapshot setSubjectid(int subjectid) {
        this.subjectid = subjectid;
        return this;
    }

    public UnStarSnapshot setSenderid(int senderid) {
        this.senderid = senderid;
        return this;
    }

    public UnStarSnapshot setSendernickname(String sendernickname) {
        this.sendernickname = sendernickname;
        return this;
    }

    public UnStarSnapshot setSenderavatar(String senderavatar) {
        this.senderavatar = senderavatar;
        return this;
    }

    public UnStarSnapshot setSendersex(int sendersex) {
        this.sendersex = sendersex;
        return this;
    }

    public UnStarSnapshot setConsigneeid(int consigneeid) {
        this.consigneeid = consigneeid;
        return this;
    }

    public UnStarSnapshot setConsigneenickname(String consigneenickname) {
        this.consigneenickname = consigneenickname;
        return this;
    }

    public UnStarSnapshot setConsigneeavatar(String consigneeavatar) {
        this.consigneeavatar = consigneeavatar;
        return this;
    }

    public UnStarSnapshot setConsigneesex(int consigneesex) {
        this.consigneesex = consigneesex;
        return this;
    }

    public UnStarSnapshot setRefcontent(String refcontent) {
        this.refcontent = refcontent;
        return this;
    }
}
