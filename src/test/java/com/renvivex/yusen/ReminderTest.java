/*
 * Uses the app's PushService directly: it schedules two local notifications an hour ahead and
 * fires the first alarm through Robolectric's AlarmManager shadow. It then checks that
 * notification 7 is shown with its content. Removing notification 7 clears what is shown and
 * leaves one alarm, and clearing removes the rest.
 */
package com.renvivex.yusen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.renvivex.pushservice.LocalNotification;
import com.renvivex.pushservice.PushService;
import com.renvivex.yusen.utils.ProjectGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest extends AppTestBase {

    /** A reminder is shown as a notification at its time; removing or clearing cancels reminders. */
    @Test
    public void remindersAreShownAtTheirTimeAndCanBeCancelled() throws Exception {
        PushService push = ProjectGlobal.getPushService();
        long time = System.currentTimeMillis() + 3600 * 1000;
        push.addLocalNotification(new LocalNotification().setNotificationId(7).setTimestamp(time).setTitle("【提醒】").setContent("该保养了"));
        push.addLocalNotification(new LocalNotification().setNotificationId(8).setTimestamp(time + 1000).setTitle("【提醒】").setContent("明天预约"));
        // Each local notification gets its own alarm, and the first alarm triggers exactly at its
        // timestamp.
        assertEquals(2, alarms().size());
        assertEquals(time, alarms().get(0).getTriggerAtMs());

        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarms().get(0));
        // The looper is idled so the work started by the fired alarm posts the notification.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification shown = notifications.getNotification(7);
        assertEquals("该保养了", shown.extras.getString(Notification.EXTRA_TEXT));

        push.removeLocalNotification(7);
        assertEquals(0, notifications.size());
        // Only notification 8's alarm is left after the removal.
        assertEquals(1, alarms().size());
        push.clearLocalNotification();
        assertTrue(alarms().isEmpty());
    }
}
