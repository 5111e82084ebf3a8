package com.renvivex.yusen.type;

/**
 * News kind as the server sends it in "type". Discount news carry the discount badge.
 */
public enum NewsType {
    Discount(1);

    private int value;

    NewsType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
