/*
 * Data holder for a gift: an id, a consignee id, a list of Coupon objects, a greeting text and two
 * int time values.
 */
package com.renvivex.yusen.entity;

import java.util.List;

public class Gift {

    private int id;
    private int consigneeid;
    /**
     * The getter returns this same list object and the setter stores the caller's list, so changes
     * through either are seen by both.
     */
    private List<Coupon> giftlist;
    private String greetings;
    /**
     * timestamp and receivetime are separate ints; neither is derived from the other.
     */
    private int timestamp;
    private int receivetime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getConsigneeid() {
        return consigneeid;
    }

    public void setConsigneeid(int consigneeid) {
        this.consigneeid = consigneeid;
    }

    public List<Coupon> getGiftlist() {
        return giftlist;
    }

    public void setGiftlist(List<Coupon> giftlist) {
        this.giftlist = giftlist;
    }

    public String getGreetings() {
        return greetings;
    }

    public void setGreetings(String greetings) {
        this.greetings = greetings;
    }

    public int getReceivetime() {
        return receivetime;
    }

    public void setReceivetime(int receivetime) {
        this.receivetime = receivetime;
    }
}
