/*
 * Maps the order status code the server sends to its label.
 */
package com.renvivex.yusen.type;

/**
 * Order state as the server sends it in "orderstatus".
 */
public enum OrderStatusType {
    Created(0, "已预约"),
    Success(1, "已完成"),
    Canceled(2, "已取消");

    private int value;
    private String name;

    OrderStatusType(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    /**
     * Scans all constants for the code; an unknown code such as 5 gives an empty label.
     */
    public static String getName(int value) {
        for (OrderStatusType type : values()) {
            if (type.value == value) {
                return type.name;
            }
        }
        return "";
    }
}
