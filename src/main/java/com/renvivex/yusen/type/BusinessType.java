package com.renvivex.yusen.type;

/**
 * The services that can be booked. The value is the code the server uses for "business".
 */
public enum BusinessType {
    Wash(0, "洗车"),
    Plated_Crystal(1, "镀晶"),
    Auto_Film(2, "贴膜"),
    Maintenance(3, "保养"),
    Repair(4, "维修"),
    Modified(5, "改装");

    private int value;
    private String name;

    BusinessType(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public static String getName(int value) {
        for (BusinessType type : values()) {
            if (type.value == value) {
                return type.name;
            }
        }
        return "";
    }
}
