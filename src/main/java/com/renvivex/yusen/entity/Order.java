/*
 * Data holder for an order: a string number plus int ids for operator, subscriber, car, coupon and
 * promotion, along with status, business and time fields, each with a plain setter and getter.
 */
package com.renvivex.yusen.entity;

public class Order {

    private int id;
    /**
     * The order number is text while the id is an int; the two are set independently.
     */
    private String number;
    private int orderbusiness;
    private int operatorid;
    private int subscriberid;
    /**
     * Links are kept as int ids, not Car, Coupon or promotion objects, so resolving them is up to
     * the caller.
     */
    private int carid;
    /**
     * A single int, so an order here refers to at most one coupon id.
     */
    private int couponsid;
    private int promotionid;
    /**
     * orderstatus and orderbusiness are raw int codes with no checks in this class.
     */
    private int orderstatus;
    /**
     * ordertime and timestamp are separate ints; neither setter touches the other.
     */
    private int ordertime;
    private int frame;
    private int timestamp;

    public void setId(int id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setOrderbusiness(int orderbusiness) {
        this.orderbusiness = orderbusiness;
    }

    public void setOperatorid(int operatorid) {
        this.operatorid = operatorid;
    }

    public void setSubscriberid(int subscriberid) {
        this.subscriberid = subscriberid;
    }

    public void setCarid(int carid) {
        this.carid = carid;
    }

    public void setCouponsid(int couponsid) {
        this.couponsid = couponsid;
    }

    public void setPromotionid(int promotionid) {
        this.promotionid = promotionid;
    }

    public void setOrderstatus(int orderstatus) {
        this.orderstatus = orderstatus;
    }

    public void setOrdertime(int ordertime) {
        this.ordertime = ordertime;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public int getOrderbusiness() {
        return orderbusiness;
    }

    public int getOperatorid() {
        return operatorid;
    }

    public int getSubscriberid() {
        return subscriberid;
    }

    public int getCarid() {
        return carid;
    }

    public int getCouponsid() {
        return couponsid;
    }

    public int getPromotionid() {
        return promotionid;
    }

    public int getOrderstatus() {
        return orderstatus;
    }

    public int getOrdertime() {
        return ordertime;
    }

    public int getFrame() {
        return frame;
    }

    public int getTimestamp() {
        return timestamp;
    }
}
