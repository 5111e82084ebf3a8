package com.renvivex.yusen.entity;

/**
 * An operator (the shop that serves a booking). noonendtime and dayendtime are second offsets from
 * the start of a day: the morning and the afternoon half close at them.
 */
public class Operators {

    private int id;
    private String name;
    private String address;
    private double lat;
    private double lng;
    private int noonendtime;
    private int dayendtime;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public int getNoonendtime() {
        return noonendtime;
    }

    public int getDayendtime() {
        return dayendtime;
    }
}
