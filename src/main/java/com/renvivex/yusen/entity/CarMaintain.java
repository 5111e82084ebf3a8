package com.renvivex.yusen.entity;

/**
 * One service record of a car: the business, when it was done (seconds), the mileage and the work done.
 */
public class CarMaintain {

    private int business;
    private long timestamp;
    private String extra;
    private String item;

    public int getBusiness() {
        return business;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getExtra() {
        return extra;
    }

    public String getItem() {
        return item;
    }
}
