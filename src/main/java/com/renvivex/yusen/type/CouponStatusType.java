package com.renvivex.yusen.type;

/**
 * Coupon state as the server sends it in "status".
 */
public enum CouponStatusType {
    UnUsed(0),
    Used(1);

    private int value;

    CouponStatusType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
