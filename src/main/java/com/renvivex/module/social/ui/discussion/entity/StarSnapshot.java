/*
 * Data object describing one star: the starred comment and its subject, the user who stars it
 * (sender) and the comment's author (consignee), each with id, nickname, avatar and sex. Every
 * setter returns this, so a whole snapshot is filled in one chained expression before it is sent.
 */
package com.renvivex.module.social.ui.discussion.entity;

/**
 * Who stars whose comment, sent as JSON in the star's "snapshot" field.
 */
public class StarSnapshot {

    /**
     * There is no constructor and there are no getters, so a field whose setter is never called
     * keeps 0 or null. Only serialisation reads these values back out.
     */
    private int commentid;
    private int subjectid;
    private int senderid;
    private String sendernickname;
    private String senderavatar;
    private int sendersex;
    /**
     * The consignee fields describe the owner of the starred comment, while the sender fields
     * describe the user who adds the star.
     */
    private int consigneeid;
    private String consigneenickname;
    private String consigneeavatar;
    private int consigneesex;
    private String refcontent;

    public StarSnapshot setCommentid(int commentid) {
        this.commentid = commentid;
        return this;
    }

    public StarSnapshot setSubjectid(int subjectid) {
        this.subjectid = subjectid;
        return this;
    }

    public StarSnapshot setSenderid(int senderid) {
        this.senderid = senderid;
        return this;
    }

    public StarSnapshot setSendernickname(String sendernickname) {
        this.sendernickname = sendernickname;
        return this;
    }

    public StarSnapshot setSenderavatar(String senderavatar) {
        this.senderavatar = senderavatar;
        return this;
    }

    public StarSnapshot setSendersex(int sendersex) {
        this.sendersex = sendersex;
        return this;
    }

    public StarSnapshot setConsigneeid(int consigneeid) {
        this.consigneeid = consigneeid;
        return this;
    }

    public StarSnapshot setConsigneenickname(String consigneenickname) {
        this.consigneenickname = consigneenickname;
        return this;
    }

    public StarSnapshot setConsigneeavatar(String consigneeavatar) {
        this.consigneeavatar = consigneeavatar;
        return this;
    }

    public StarSnapshot setConsigneesex(int consigneesex) {
        this.consigneesex = consigneesex;
        return this;
    }

    public StarSnapshot setRefcontent(String refcontent) {
        this.refcontent = refcontent;
        return this;
    }
}
