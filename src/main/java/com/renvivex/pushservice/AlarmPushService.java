/*
 * Turns each reminder into a broadcast alarm whose intent carries the id, title and text for
 * LocalNotificationReceiver, and records the id in a private SharedPreferences string set. Removal
 * cancels the alarm and any shown notification with that id, then drops the id from the set.
 * Clearing walks the recorded set and removes each id in turn.
 */
package com.renvivex.pushservice;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Reminders kept by the system AlarmManager. At its time, LocalNotificationReceiver shows the
 * reminder through the NotificationManager. The ids scheduled are remembered, so clearing works
 * after a restart too.
 */
public class AlarmPushService implements PushService {
    private static final String PREFERENCES = "pushservice_local";
    private static final String IDS = "ids";

    private Context context;

    public AlarmPushService(Context context) {
        // Keeping the application context means the service holds no Activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void addLocalNotification(LocalNotification notification) {
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        // The id is narrowed to int here, for the request code and for the notification. Ids that
        // differ only above the low 32 bits, such as 1 and 4294967297, therefore share one alarm
        // and one notification.
        intent.putExtra(LocalNotificationReceiver.EXTRA_ID, (int) notification.getNotificationId());
        intent.putExtra(LocalNotificationReceiver.EXTRA_TITLE, notification.getTitle());
        intent.putExtra(LocalNotificationReceiver.EXTRA_CONTENT, notification.getContent());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP reads the timestamp as wall-clock milliseconds and wakes the device; a time
        // already past fires at once.
        alarmManager.set(AlarmManager.RTC_WAKEUP, notification.getTimestamp(),
                pendingIntent(notification.getNotificationId(), intent));
        Set<String> ids = getIds();
        ids.add("" + notification.getNotificationId());
        setIds(ids);
    }

    @Override
    public void removeLocalNotification(long notificationId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An intent with no extras is enough to find the alarm: a PendingIntent is matched on its
        // request code and intent, and extras are not part of the match.
        alarmManager.cancel(pendingIntent(notificationId, new Intent(context, LocalNotificationReceiver.class)));
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel((int) notificationId);
        Set<String> ids = getIds();
        ids.remove("" + notificationId);
        setIds(ids);
    }

    @Override
    public void clearLocalNotification() {
        // getIds returns a copy, so the removals below, which rewrite the stored set, do not
        // disturb this loop.
        for (String id : getIds()) {
            removeLocalNotification(Long.parseLong(id));
        }
    }

    /**
     * One PendingIntent per id: the id is the request code, so a new reminder with the same id
     * replaces the old one and a cancel finds it.
     */
    private PendingIntent pendingIntent(long notificationId, Intent intent) {
        return PendingIntent.getBroadcast(context, (int) notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Set<String> getIds() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // The set SharedPreferences returns must not be changed, so it is copied before callers
        // add or remove ids.
        return new HashSet<String>(preferences.getStringSet(IDS, new HashSet<String>()));
    }

    private void setIds(Set<String> ids) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putStringSet(IDS, ids).apply();
    }
}
