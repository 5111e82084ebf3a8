package com.renvivex.yusen.type;

/**
 * Coupon kind as the server sends it in "type": a cash amount or a service of one business.
 */
public enum CouponType {
    Cash(0),
    Business(1);

    private int value;

    CouponType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
