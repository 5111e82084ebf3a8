/*
 * Builds a notification from the title and text extras written by AlarmPushService and posts it
 * under the id extra. A later notify with the same id replaces it, and NotificationManager.cancel
 * with that id removes it.
 */
package com.renvivex.pushservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Shows a reminder scheduled by AlarmPushService when its alarm goes off.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
    static final String EXTRA_ID = "id";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_CONTENT = "content";
    private static final String CHANNEL = "reminder";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Channels exist from API 26, where a builder must name one; creating the same channel
        // again on each alarm does not make a second one.
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL, "提醒", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        Notification notification = builder.setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                .setContentText(intent.getStringExtra(EXTRA_CONTENT))
                .setAutoCancel(true)
                .build();
        // A missing id extra falls back to 0, and setAutoCancel above removes the notification
        // when it is tapped.
        notificationManager.notify(intent.getIntExtra(EXTRA_ID, 0), notification);
    }
}
