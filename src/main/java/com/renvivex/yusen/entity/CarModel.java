package com.renvivex.yusen.entity;

/**
 * A model of one car brand, as listed when a car is added.
 */
public class CarModel {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
