/*
 * Plain data holder for a car record: ids, last and next maintenance details, insurance figures,
 * and image and name strings, each exposed through a matching setter and getter with no checks or
 * conversion.
 */
package com.renvivex.yusen.entity;

public class Car {

    /**
     * Starts at 0, so a Car whose id was never set reports 0.
     */
    private int id = 0;
    /**
     * A bare int; CarBrand's own id defaults to -1, so an unset brand there does not equal the 0
     * an unset brandid holds here.
     */
    private int brandid;
    private int modelid;
    private int ownerid;
    /**
     * Mileages are kept as text, so no numeric parsing or range checks happen in this class.
     */
    private String lastmaintenancemileage;
    /**
     * An int, while nextmaintenancetime is a long; the two time fields do not share a type.
     */
    private int lastmaintenancetime;
    private String lastmaintenanceitem;
    /**
     * Prices are whole ints, unlike Coupon's float denomination, so fractional amounts cannot be
     * held here.
     */
    private int lastmaintenanceprice;
    private String nextmaintenancemileage;
    /**
     * The only long field; its getter and setter keep the long width.
     */
    private long nextmaintenancetime;
    private int nextastime;
    /**
     * insuranceexpiretime and insuranceprice are ints holding Java's default of 0 when unset.
     */
    private int insuranceexpiretime;
    private int insuranceprice;
    /**
     * image, imagepath and defaultimage are three separate strings; none falls back to another in
     * this class.
     */
    private String image;
    private String brandname;
    private String modelname;
    private String imagepath;
    private String defaultimage;

    /**
     * Setters store the value as given and getters return it unchanged; no field is validated or
     * derived from another.
     */
    public void setId(int id) {
        this.id = id;
    }

    public void setBrandid(int brandid) {
        this.brandid = brandid;
    }

    public void setModelid(int modelid) {
        this.modelid = modelid;
    }

    public void setOwnerid(int ownerid) {
        this.ownerid = ownerid;
    }

    public void setLastmaintenancemileage(String lastmaintenancemileage) {
        this.lastmaintenancemileage = lastmaintenancemileage;
    }

    public void setLastmaintenancetime(int lastmaintenancetime) {
        this.lastmaintenancetime = lastmaintenancetime;
    }

    public void setLastmaintenanceitem(String lastmaintenanceitem) {
        this.lastmaintenanceitem = lastmaintenanceitem;
    }

    public void setLastmaintenanceprice(int lastmaintenanceprice) {
        this.lastmaintenanceprice = lastmaintenanceprice;
    }

    public void setNextmaintenancemileage(String nextmaintenancemileage) {
        this.nextmaintenancemileage = nextmaintenancemileage;
    }

    public void setNextmaintenancetime(long nextmaintenancetime) {
        this.nextmaintenancetime = nextmaintenancetime;
    }

    public void setNextastime(int nextastime) {
        this.nextastime = nextastime;
    }

    public void setInsuranceexpiretime(int insuranceexpiretime) {
        this.insuranceexpiretime = insuranceexpiretime;
    }

    public void setInsuranceprice(int insuranceprice) {
        this.insuranceprice = insuranceprice;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setBrandname(String brandname) {
        this.brandname = brandname;
    }

    public void setModelname(String modelname) {
        this.modelname = modelname;
    }

    public void setImagepath(String imagepath) {
        this.imagepath = imagepath;
    }

    public void setDefaultimage(String defaultimage) {
        this.defaultimage = defaultimage;
    }

    public int getId() {
        return id;
    }

    public int getBrandid() {
        return brandid;
    }

    public int getModelid() {
        return modelid;
    }

    public int getOwnerid() {
        return ownerid;
    }

    public String getLastmaintenancemileage() {
        return lastmaintenancemileage;
    }

    public int getLastmaintenancetime() {
        return lastmaintenancetime;
    }

    public String getLastmaintenanceitem() {
        return lastmaintenanceitem;
    }

    public int getLastmaintenanceprice() {
        return lastmaintenanceprice;
    }

    public String getNextmaintenancemileage() {
        return nextmaintenancemileage;
    }

    public long getNextmaintenancetime() {
        return nextmaintenancetime;
    }

    public int getNextastime() {
        return nextastime;
    }

    public int getInsuranceexpiretime() {
        return insuranceexpiretime;
    }

    public int getInsuranceprice() {
        return insuranceprice;
    }

    public String getImage() {
        return image;
    }

    public String getBrandname() {
        return brandname;
    }

    public String getModelname() {
        return modelname;
    }

    public String getImagepath() {
        return imagepath;
    }

    public String getDefaultimage() {
        return defaultimage;
    }
}
