/*
 * Data holder for one coupon: ids, type and business codes, a float denomination, a description,
 * three time values and a status, each stored and returned as given.
 */
package com.renvivex.yusen.entity;

public class Coupon {

    private int id;
    private String name;
    /**
     * Holds the owner's id as a bare int; no owner object is kept.
     */
    private int ownerid;
    /**
     * type, business and status are raw ints; any mapping to names happens outside this class.
     */
    private int type;
    private int business;
    /**
     * The one float field in these entities; amounts are not rounded here.
     */
    private float denomination;
    private String desc;
    /**
     * effecttime, deadtime and distributetime are ints; nothing here checks that the effect time
     * precedes the dead time.
     */
    private int effecttime;
    private int deadtime;
    private int distributetime;
    private int status;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOwnerid() {
        return ownerid;
    }

    public void setOwnerid(int ownerid) {
        this.ownerid = ownerid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getBusiness() {
        return business;
    }

    public void setBusiness(int business) {
        this.business = business;
    }

    public float getDenomination() {
        return denomination;
    }

    public void setDenomination(float denomination) {
        this.denomination = denomination;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getEffecttime() {
        return effecttime;
    }

    public void setEffecttime(int effecttime) {
        this.effecttime = effecttime;
    }

    public int getDeadtime() {
        return deadtime;
    }

    public void setDeadtime(int deadtime) {
        this.deadtime = deadtime;
    }

    public int getDistributetime() {
        return distributetime;
    }

    public void setDistributetime(int distributetime) {
        this.distributetime = distributetime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
