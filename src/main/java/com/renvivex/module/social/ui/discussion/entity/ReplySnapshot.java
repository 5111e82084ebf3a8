/*
 * Write-only builder for the JSON sent in a reply's snapshot field. Each setter stores one value
 * and returns this, so calls can be chained in any order, and with no getters the values leave
 * only through serialization under the lowercase field names. Fields never set stay at Java
 * defaults, so ints go out as 0 and strings as null. The class has no field for the reply's own
 * text.
 */
package com.renvivex.module.social.ui.discussion.entity;

/**
 * Who replies to whom (consignee -1 when answering the comment itself), the user that reply
 * answered (last consignee), the comment's sender (observer), the text replied to and the comment's
 * text. Sent as JSON in the reply's "snapshot" field.
 */
public class ReplySnapshot {

    /**
     * subjectid and commentid together locate the comment the reply belongs to; neither is
     * range-checked here.
     */
    private int subjectid;
    private int commentid;
    private int senderid;
    private String sendernickname;
    private String senderavatar;
    private int sendersex;
    private int consigneeid;
    private String consigneenickname;
    private String consigneeavatar;
    private int consigneesex;
    /**
     * The last* group mirrors the consignee group field for field, and setting one group leaves
     * the other at its defaults.
     */
    private int lastconsigneeid;
    private String lastconsigneenickname;
    private String lastconsigneeavatar;
    private int lastconsigneesex;
    /**
     * The observer fields describe the comment's sender and are set independently of the sender
     * fields, even when they name the same user.
     */
    private int observerid;
    private String observernickname;
    private String observeravatar;
    private int observersex;
    private String refcontent;
    private String ctxcontent;

    public ReplySnapshot setSubjectid(int subjectid) {
        this.subjectid = subjectid;
        return this;
    }

    public ReplySnapshot setCommentid(int commentid) {
        this.commentid = commentid;
        return this;
    }

    public ReplySnapshot setSenderid(int senderid) {
        this.senderid = senderid;
        return this;
    }

    public ReplySnapshot setSendernickname(String sendernickname) {
        this.sendernickname = sendernickname;
        return this;
    }

    public ReplySnapshot setSenderavatar(String senderavatar) {
        this.senderavatar = senderavatar;
        return this;
    }

    public ReplySnapshot setSendersex(int sendersex) {
        this.sendersex = sendersex;
        return this;
    }

    public ReplySnapshot setConsigneeid(int consigneeid) {
        this.consigneeid = consigneeid;
        return this;
    }

    public ReplySnapshot setConsigneenickname(String consigneenickname) {
        this.consigneenickname = consigneenickname;
        return this;
    }

    public ReplySnapshot setConsigneeavatar(String consigneeavatar) {
        this.consigneeavatar = consigneeavatar;
        return this;
    }

    public ReplySnapshot setConsigneesex(int consigneesex) {
        this.consigneesex = consigneesex;
        return this;
    }

    public ReplySnapshot setLastconsigneeid(int lastconsigneeid) {
        this.lastconsigneeid = lastconsigneeid;
        return this;
    }

    public ReplySnapshot setLastconsigneenickname(String lastconsigneenickname) {
        this.lastconsigneenickname = lastconsigneenickname;
        return this;
    }

    public ReplySnapshot setLastconsigneeavatar(String lastconsigneeavatar) {
        this.lastconsigneeavatar = lastconsigneeavatar;
        return this;
    }

    public ReplySnapshot setLastconsigneesex(int lastconsigneesex) {
        this.lastconsigneesex = lastconsigneesex;
        return this;
    }

    public ReplySnapshot setObserverid(int observerid) {
        this.observerid = observerid;
        return this;
    }

    public ReplySnapshot setObservernickname(String observernickname) {
        this.observernickname = observernickname;
        return this;
    }

    public ReplySnapshot setObserveravatar(String observeravatar) {
        this.observeravatar = observeravatar;
        return this;
    }

    public ReplySnapshot setObserversex(int observersex) {
        this.observersex = observersex;
        return this;
    }

    /**
     * Stored as given, including null or empty text; no length is enforced here.
     */
    public ReplySnapshot setRefcontent(String refcontent) {
        this.refcontent = refcontent;
        return this;
    }

    public ReplySnapshot setCtxcontent(String ctxcontent) {
        this.ctxcontent = ctxcontent;
        return this;
    }
}
