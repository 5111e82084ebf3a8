package com.renvivex.pushservice;

/**
 * Schedules reminders shown on this device at a set time. A reminder added with the id of an
 * earlier one replaces it.
 */
public interface PushService {
    void addLocalNotification(LocalNotification notification);

    void removeLocalNotification(long notificationId);

    void clearLocalNotification();
}
