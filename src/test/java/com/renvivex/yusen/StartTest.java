/*
 * Covers app start from WelcomeActivity. A fresh start without a login ends with an unregistered
 * device user and a MainActivity whose list shows three fixed rows, four news items and three
 * banner topics. With the server stopped, the first login fails; the splash is then left with the
 * back key, and even after the server returns and the retry succeeds, no main screen may open. The
 * third test checks that a start schedules alarms only for future maintenance and stores their IDs
 * under CarMaintain. It then moves car 1's date into the past with a direct PATCH and checks that
 * the next start clears the alarms and stores an empty list.
 */
package com.renvivex.yusen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renvivex.applicationutils.Global;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.network.CBSUserRequest;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.runtimecache.RuntimeCache;
import com.renvivex.yusen.activity.MainActivity;
import com.renvivex.yusen.activity.WelcomeActivity;
import com.renvivex.yusen.runtimecache.PushCache;
import com.renvivex.yusen.url.YSUrl;
import com.squareup.okhttp.FormEncodingBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    /** A fresh start logs in a device user and lands on the main tab with the server's news and topics. */
    @Test
    public void freshStartLandsOnMainTabWithNewsAndTopics() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // the splash shows for at least a second of the looper's clock
        waitUntil("the main screen", () -> {
            // The looper's clock advances in 20 ms steps; peek leaves the intent in place so it
            // can be taken below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return shadowOf(welcome).peekNextStartedActivity() != null;
        });
        assertFalse(UserModule.getUser().isRegistered());
        // The intent found by peek in the wait above is taken here.
        Intent intent = nextStarted(welcome);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.main_main_list);
        // Seven rows is three fixed rows plus four news items, and 3 is the number of banner
        // pages.
        waitUntil("news and topics", () -> list.getAdapter().getItemCount() == 7 && pages(row(list, 0)) == 3);
        assertEquals("冬季用车保养指南", text(row(list, 0), R.id.title));
        // Row 3 is the first news item, and its title matches the first banner topic; row 6 is the
        // fourth news item.
        assertEquals("冬季用车保养指南", text(row(list, 3), R.id.item_main_main_news_title));
        assertEquals("汽车贴膜怎么选", text(row(list, 6), R.id.item_main_main_news_title));
        // news 2 is a discount article
        assertEquals(View.VISIBLE, row(list, 4).findViewById(R.id.item_main_main_news_discount).getVisibility());
    }

    /** Leaving the splash with the back key before login ends opens no main screen later. */
    @Test
    public void splashLeftBeforeLoginOpensNoMainScreen() throws Exception {
        // No server at first: the login fails and is tried again 5 s later.
        server.stop();
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // The failure toast marks the end of the first attempt, before the retry is scheduled.
        waitUntil("the failed login", () -> "登录失败，重新登录中".equals(toast()));
        welcome.get().onBackPressed();
        welcome.pause().stop().destroy();
        server.start(Uri.parse(app.getString(R.string.server_host)).getPort());
        // Six seconds is past the 5 s retry delay, so the retry runs while the server is back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The retry still creates a device user even though the splash was left.
        waitUntil("a device user", () -> UserModule.getUser() != null);
        settle();
        // The extra 30 s gives any delayed navigation time to happen, yet no activity may have
        // been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(shadowOf(welcome.get()).peekNextStartedActivity());
    }

    /** Reminders go only to future maintenance, and the next start clears those the last start set. */
    @Test
    public void startSchedulesFutureMaintenanceAndNextStartClearsIt() throws Exception {
        login("13800000000", "123456");
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        waitUntil("reminders saved", () -> reminderIds() != null);
        // car 1 is due 2030-06-01, car 2 has no date
        assertEquals(1, alarms().size());
        // The alarm is set 2 * 3600 * 1000 = 7,200,000 ms, that is two hours, after car 1's due
        // time.
        assertEquals(1906473600000L + 2 * 3600 * 1000, alarms().get(0).getTriggerAtMs());

        // car 1's maintenance moves into the past
        boolean[] done = new boolean[1];
        Request request = new CBSUserRequest(YSUrl.getCarChangeUrl(1));
        // The PATCH sets nextmaintenancetime to 1000, which lies in the past as either seconds or
        // milliseconds.
        request.patch(new FormEncodingBuilder().add("nextmaintenancetime", "1000").build());
        request.setResponseHandler(new SimpleResponseHandler() {
            @Override
            public void onSuccess(Object entity) {
                done[0] = true;
            }

            // A failure leaves done false, so the wait below does not pass.
            @Override
            public void onFailure(int code, String message) {
            }
        });
        Global.getHttpClient().send(request);
        waitUntil("car changed", () -> done[0]);

        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // The new start cancels the earlier alarms at once, before its reminder IDs are saved
        // again.
        assertTrue(alarms().isEmpty());
        waitUntil("reminders saved", () -> reminderIds() != null);
        // With no car due in the future, the saved list is empty rather than null.
        assertTrue(reminderIds().isEmpty());
        assertTrue(alarms().isEmpty());
    }

    @SuppressWarnings("unchecked")
    private List<Long> reminderIds() {
        // The value is read under the PushCache type but cast to a list of IDs; null means the
        // start has not stored them yet.
        return (List<Long>) new RuntimeCache(app, "CarMaintain").getValue(PushCache.class);
    }
}
