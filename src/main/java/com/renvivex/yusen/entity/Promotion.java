package com.renvivex.yusen.entity;

/**
 * A promotion an operator runs for one business type.
 */
public class Promotion {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
