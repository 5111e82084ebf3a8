/*
 * Holds one reminder's values, set through setters that return the object so they can be chained;
 * fields that are never set stay 0 or null.
 */
package com.renvivex.pushservice;

/**
 * A reminder: its id, the time to show it (milliseconds since the epoch), a title and a text.
 */
public class LocalNotification {
    /**
     * AlarmPushService narrows this to int for the alarm and the notification, so only its low 32
     * bits tell reminders apart.
     */
    private long notificationId;
    private long timestamp;
    private String title;
    private String content;

    public long getNotificationId() {
        return notificationId;
    }

    public LocalNotification setNotificationId(long notificationId) {
        this.notificationId = notificationId;
        return this;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public LocalNotification setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public LocalNotification setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getContent() {
        return content;
    }

    public LocalNotification setContent(String content) {
        this.content = content;
        return this;
    }
}
