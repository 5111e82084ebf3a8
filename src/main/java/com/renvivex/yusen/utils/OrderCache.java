/*
 * Holds, as static fields shared by the whole process, the choices made while an order is being
 * built: business, operators, car, coupon, promotion, date and frame. Screens set and read them
 * through the static accessors, and reset clears them all for the next order.
 */
package com.renvivex.yusen.utils;

import com.renvivex.yusen.entity.Car;
import com.renvivex.yusen.entity.Coupon;
import com.renvivex.yusen.entity.Operators;
import com.renvivex.yusen.entity.Promotion;

public class OrderCache {
    private static OrderCache orderCache = new OrderCache();
    /**
     * -1 marks no business chosen; both this start value and reset use it.
     */
    private static int business = -1;
    private static Operators operators;
    private static Car car;
    private static Coupon coupon;
    private static Promotion promotion;
    /**
     * Starts at 0 before any reset, then reset sets it to -1.
     */
    private static int orderDate;
    /**
     * Like orderDate, this is 0 until the first reset and -1 after it.
     */
    private static int frame;

    public static Coupon getCoupon() {
        return coupon;
    }

    public static void setCoupon(Coupon coupon) {
        OrderCache.coupon = coupon;
    }

    public static Car getCar() {
        return car;
    }

    public static void setCar(Car car) {
        OrderCache.car = car;
    }

    public static int getBusiness() {
        return business;
    }

    public static void setBusiness(int business) {
        OrderCache.business = business;
    }

    public static Operators getOperators() {
        return operators;
    }

    public static void setOperators(Operators operators) {
        OrderCache.operators = operators;
    }

    public static Promotion getPromotion() {
        return promotion;
    }

    public static void setPromotion(Promotion promotion) {
        OrderCache.promotion = promotion;
    }

    public static int getOrderDate() {
        return orderDate;
    }

    public static void setOrderDate(int orderDate) {
        OrderCache.orderDate = orderDate;
    }

    public static int getFrame() {
        return frame;
    }

    public static void setFrame(int frame) {
        OrderCache.frame = frame;
    }

    /**
     * Clears every order field, so stale choices do not carry into the next order; call it before
     * starting a new one.
     */
    public static void reset() {
        business = -1;
        operators = null;
        coupon = null;
        car = null;
        promotion = null;
        orderDate = -1;
        frame = -1;
    }
}
