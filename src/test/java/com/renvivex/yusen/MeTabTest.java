/*
 * Covers the me tab and logout of a logged-in account. The first test lets the car tab schedule
 * one reminder, then checks the profile and counts, sends feedback through the feedback screen and
 * logs out. After logout it expects an unregistered user, no alarms, an empty CarMaintain cache
 * and the main list shown again. The second test opens MainActivity with index 1 and holds the
 * server's lock while logout is tapped and the activity is destroyed, so the logout's answer
 * arrives with the screen gone; the alarms must still be cancelled.
 */
package com.renvivex.yusen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.renvivex.module.user.UserModule;
import com.renvivex.runtimecache.RuntimeCache;
import com.renvivex.yusen.activity.MainActivity;
import com.renvivex.yusen.runtimecache.PushCache;
import com.umeng.fb.FeedbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MeTabTest extends AppTestBase {

    /** Profile and counts, feedback to the server, and logout back to a device user with the reminders gone. */
    @Test
    public void meTabShowsProfileSendsFeedbackAndLogsOut() throws Exception {
        login("13800000000", "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the car tab sets car 1's reminder
        main.findViewById(R.id.main_tab_car).performClick();
        // Opening the car tab leads to exactly one alarm, the reminder for car 1.
        waitUntil("a reminder", () -> alarms().size() == 1);
        main.findViewById(R.id.main_tab_me).performClick();
        idle();
        // The counts are read from the decor view because they belong to the me fragment, not to
        // the activity layout.
        waitUntil("counts", () -> "2".equals(text(main.getWindow().getDecorView(), R.id.fragment_main_me_coupon_count))
                && "1".equals(text(main.getWindow().getDecorView(), R.id.fragment_main_me_order_count)));
        assertEquals("张三", text(main.getWindow().getDecorView(), R.id.fragment_main_me_nickname));
        assertEquals("设置您的生日,送生日礼物哦!", text(main.getWindow().getDecorView(), R.id.fragment_main_me_birthday));

        main.findViewById(R.id.fragment_main_me_feedback).performClick();
        Intent intent = nextStarted(main);
        assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        // The form is reached by position: child 0 of the content root's first child is the text
        // box and child 1 is the send button.
        ViewGroup form = (ViewGroup) ((ViewGroup) feedback.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("预约时间能否再多一些");
        form.getChildAt(1).performClick();
        // The feedback screen finishes itself once the send succeeds, and the wait relies on that.
        waitUntil("feedback sent", feedback::isFinishing);
        assertEquals("感谢您的反馈", toast());

        main.findViewById(R.id.fragment_main_me_logout).performClick();
        // The wait ends when the me tab's user row has left the view tree, which happens on the
        // switch back to the main tab.
        waitUntil("back on the main tab", () -> main.findViewById(R.id.fragment_main_me_user) == null);
        assertFalse(UserModule.getUser().isRegistered());
        assertTrue(alarms().isEmpty());
        // The reminder IDs stored under CarMaintain are removed along with the alarms.
        assertNull(new RuntimeCache(app, "CarMaintain").getValue(PushCache.class));
        assertNotNull(main.findViewById(R.id.main_main_list));
    }

    /** The app is left right after logout is tapped: the logout still ends, with the reminders gone. */
    @Test
    public void logoutEndsAfterTheAppWasLeft() throws Exception {
        login("13800000000", "123456");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("index", 1)).setup();
        MainActivity main = controller.get();
        waitUntil("a reminder", () -> alarms().size() == 1);
        main.findViewById(R.id.main_tab_me).performClick();
        idle();
        // the stand-in server answers under its own lock: while it is held, the logout is on its way
        synchronized (server) {
            // Logout is tapped and the activity destroyed while the answer is still held back by
            // the lock.
            main.findViewById(R.id.fragment_main_me_logout).performClick();
            controller.pause().stop().destroy();
        }
        waitUntil("logged out", () -> !UserModule.getUser().isRegistered());
        // settle runs after the user change so any work still pending can finish before the alarms
        // are checked.
        settle();
        assertTrue(alarms().isEmpty());
    }
}
