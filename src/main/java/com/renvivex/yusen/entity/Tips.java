/*
 * Data holder pairing a tip text with an id and an int business code, set and read through plain
 * accessors.
 */
package com.renvivex.yusen.entity;

public class Tips {

    private int id;
    private int business;
    private String tips;

    public void setId(int id) {
        this.id = id;
    }

    public void setBusiness(int business) {
        this.business = business;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public int getId() {
        return id;
    }

    public int getBusiness() {
        return business;
    }

    public String getTips() {
        return tips;
    }
}
