package com.renvivex.yusen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.User;
import com.renvivex.module.user.ui.UserModuleUI;
import com.renvivex.module.user.ui.activity.GestureLockActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.server.StubServer;

/**
 * What the app's tests share: the stand-in server on the port the app's setting names, a wait on
 * the main looper, and a user for the app (a device user, or one that logged in).
 */
public abstract class AppTestBase {
    protected Context app;
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new StubServer(null);
        server.start(Uri.parse(app.getString(R.string.server_host)).getPort());
    }

    /**
     * Each test is a fresh start of the app, but Robolectric keeps static fields from test to test.
     * What an earlier test left open is dropped: a connect whose answer went to that test's main
     * looper, login flows, a lock screen.
     */
    @Before
    public void dropWhatEarlierTestsLeftOpen() throws Exception {
        field(UserModule.class, "connectModule").set(null, null);
        field(GestureLockActivity.class, "showing").set(null, false);
        Object ui = field(UserModuleUI.class, "instance").get(null);
        ((Map<?, ?>) field(UserModuleUI.class, "handlers").get(ui)).clear();
        ((Map<?, ?>) field(UserModuleUI.class, "contexts").get(ui)).clear();
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @After
    public void stopServer() throws Exception {
        settle();
        server.stop();
    }

    /** Lets what a test started finish against its own server, so that no answer reaches the next test. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            idle();
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until the condition holds, checking right after each run; fails after 10 s. */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 10000000000L;
        idle();
        while (!condition.call()) {
            if (System.nanoTime() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
            idle();
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void connect() throws Exception {
        UserModule.connect(new Result<User>());
        waitUntil("a device user", () -> UserModule.getUser() != null);
    }

    protected static void login(String username, String password) throws Exception {
        Result<User> result = new Result<User>();
        UserModule.login(username, password, result);
        waitUntil("login", () -> result.done);
        assertNotNull("login failed", result.value);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static Intent nextStarted(android.app.Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        return intent;
    }

    protected List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** Binds row position of a list the way the list would, also when the row is off screen. */
    @SuppressWarnings("unchecked")
    protected static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The number of pages of the main tab's banner, in its header row. */
    protected static int pages(View header) {
        ViewPager pager = (ViewPager) ((ViewGroup) header.findViewById(R.id.convenientBanner)).getChildAt(0);
        return pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static class Result<T> implements ModuleHandler<T> {
        volatile boolean done;
        volatile T value;

        @Override
        public void onSuccess(T entity) {
            value = entity;
            done = true;
        }

        @Override
        public void onFailure(int code, String message) {
            done = true;
        }

        @Override
        public void onException(Exception e) {
            done = true;
        }
    }
}
