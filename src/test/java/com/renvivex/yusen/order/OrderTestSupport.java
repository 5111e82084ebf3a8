/*
 * Gives the order tests a served data set, a logged-in user and short ways into Robolectric-built
 * screens. start reads the base data file, appends four coupons, applies the test's change, writes
 * the result to a temp file for StubServer on the port of the app's server_host, and then blocks
 * until user 1 is logged in, so tests call it before opening any screen. The other helpers build
 * activities, find and read their views, list adapters and the next launched screen, and check a
 * confirmed order. mapCalls swaps a map view's engine for a recording proxy so that later
 * lifecycle calls can be checked.
 */
package com.renvivex.yusen.order;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.amap.api.maps.MapView;
import com.autonavi.amap.mapcore.interfaces.IMapFragmentDelegate;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.User;
import com.renvivex.yusen.AppTestBase;
import com.renvivex.yusen.R;
import com.renvivex.yusen.activity.OrderBespeakActivity;
import com.renvivex.yusen.activity.OrderDetailActivity;
import com.renvivex.yusen.type.BusinessType;
import com.renvivex.yusen.utils.OrderCache;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-in server on the app's own port, loaded from the default data file plus the coupons the
 * order tests need (user 1, "13800000000"), and a logged-in user.
 */
class OrderTestSupport {

    /**
     * Read from the app's own string resource so the server listens where the app sends its
     * requests; only the port is used here.
     */
    static final String HOST = RuntimeEnvironment.getApplication().getString(R.string.server_host);

    /** Starts the server with the extra coupons and any further change, then logs user 1 in. */
    static StubServer start(Consumer<JsonObject> change) throws Exception {
        JsonObject db;
        // The path is relative, so it resolves against the working directory, and tests must run
        // from the folder that holds stubs/server.
        try (Reader reader = new FileReader(new File("stubs/server/data.json"))) {
            db = JsonParser.parseReader(reader).getAsJsonObject();
        }
        JsonArray coupons = db.getAsJsonArray("coupons");
        // These coupons are appended after the file's own, so index-based moves in a test's change
        // see the file's coupons first.
        coupons.add(coupon(101, "维修立减券", 0, 4, 30));
        coupons.add(coupon(102, "维修立减券", 0, 4, 60));
        coupons.add(coupon(103, "保养立减券", 0, 3, 200));
        coupons.add(coupon(104, "洗车券", 0, 0, 10));
        // The change runs after the extra coupons are in, so it can reorder or edit them as well;
        // null serves the data as read.
        if (change != null) {
            change.accept(db);
        }
        // A fresh temp file per call keeps each test's edits out of the shared data file.
        File file = File.createTempFile("order-data", ".json");
        file.deleteOnExit();
        try (Writer writer = new FileWriter(file)) {
            writer.write(db.toString());
        }
        StubServer server = new StubServer(file);
        // The server must be listening before login, which goes to it.
        server.start(URI.create(HOST).getPort());
        // A one-element array lets the anonymous handler set a flag the waiting lambda can read;
        // failure and exception leave it false, so a failed login shows up only as the wait for
        // login not being met.
        final boolean[] in = {false};
        UserModule.login("13800000000", "123456", new ModuleHandler<User>() {
            public void onSuccess(User user) {
                in[0] = true;
            }

            public void onFailure(int code, String message) {
            }

            public void onException(Exception e) {
            }
        });
        AppTestBase.waitUntil("login", () -> in[0]);
        return server;
    }

    /**
     * Every coupon gets owner 1, status 0, the same fixed effect and dead times, and its name
     * repeated as desc.
     */
    private static JsonObject coupon(int id, String name, int type, int business, int denomination) {
        JsonObject c = new JsonObject();
        c.addProperty("id", id);
        c.addProperty("name", name);
        c.addProperty("ownerid", 1);
        c.addProperty("type", type);
        c.addProperty("business", business);
        c.addProperty("denomination", denomination);
        c.addProperty("desc", name);
        c.addProperty("effecttime", 1704038400);
        c.addProperty("deadtime", 2051193600);
        c.addProperty("status", 0);
        return c;
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the returned activity is
        // fully shown.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        // Searching the decor view also finds views outside the content view.
        return AppTestBase.text(activity.getWindow().getDecorView(), id);
    }

    /** The row at a position of a list, laid out on a tall enough area first. */
    static View row(Activity activity, int listId, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        // Exact 480 by 4000 pixel specs make the RecyclerView bind rows; without a layout pass,
        // findViewHolderForAdapterPosition gives null, and so would a row beyond 4000 px.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** View types of all rows of a list. */
    static String types(Activity activity, int listId) {
        RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(listId)).getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Values are joined with commas and no spaces, so view types -1, 2 and 6 give
            // "-1,2,6".
            sb.append(i == 0 ? "" : ",").append(adapter.getItemViewType(i));
        }
        return sb.toString();
    }

    static int count(Activity activity, int listId) {
        return ((RecyclerView) activity.findViewById(listId)).getAdapter().getItemCount();
    }

    /** The booking screen as a main-page tile opens it, ready once its operator has loaded. */
    static OrderBespeakActivity bespeak(BusinessType business) throws Exception {
        // The booking cache is cleared so the screen starts without state from an earlier test.
        OrderCache.reset();
        final OrderBespeakActivity a = start(OrderBespeakActivity.class,
                new Intent().putExtra("business", business.getValue()));
        // The screen counts as ready once the store name from the data file shows.
        AppTestBase.waitUntil("operator", () -> text(a, R.id.order_bespeak_name).equals("汽车服务中心(徐汇店)"));
        return a;
    }

    static View day(Activity a, int day, int slot) {
        // Each child of the time strip is one day, 0 being the first shown; slot picks that day's
        // morning or afternoon view by id.
        return ((LinearLayout) a.findViewById(R.id.order_bespeak_time)).getChildAt(day).findViewById(slot);
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Fails unless the intent the previous screen fired targets the expected class, then
        // builds that screen from the same intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** The names of the lifecycle calls that a map view passes on to its engine from now on. */
    static List<String> mapCalls(View view) throws Exception {
        final List<String> calls = new ArrayList<>();
        // Every MapView field typed as the engine interface is replaced by a JDK proxy that
        // forwards each call to the old object and logs only onResume, onPause and onDestroy.
        for (Field field : MapView.class.getDeclaredFields()) {
            if (field.getType() == IMapFragmentDelegate.class) {
                field.setAccessible(true);
                final Object engine = field.get(view);
                field.set(view, Proxy.newProxyInstance(IMapFragmentDelegate.class.getClassLoader(),
                        new Class<?>[]{IMapFragmentDelegate.class}, (proxy, method, args) -> {
                            if (method.getName().matches("onResume|onPause|onDestroy")) {
                                calls.add(method.getName());
                            }
                            try {
                                return method.invoke(engine, args);
                            } catch (InvocationTargetException e) {
                                // Rethrowing the cause lets the engine's own exception reach the
                                // caller as it would without the proxy.
                                throw e.getCause();
                            }
                        }));
            }
        }
        // The list is empty on return and fills as later lifecycle calls pass through.
        return calls;
    }

    static void confirm(final OrderDetailActivity d) throws Exception {
        // An order number with the YS prefix marks the save; the success toast and the booked
        // status are then checked.
        d.findViewById(R.id.order_detail_submit).performClick();
        AppTestBase.waitUntil("order saved", () -> text(d, R.id.order_detail_number).startsWith("订单号:YS"));
        assertEquals("预约成功", ShadowToast.getTextOfLatestToast());
        assertEquals("已预约", text(d, R.id.order_detail_status));
    }
}
