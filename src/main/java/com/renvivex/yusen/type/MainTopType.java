package com.renvivex.yusen.type;

/**
 * Banner topic kind as the server sends it in "type". Normal opens the news named by contentid.
 */
public enum MainTopType {
    Normal(0);

    private int value;

    MainTopType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
