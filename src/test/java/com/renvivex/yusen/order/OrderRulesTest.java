/*
 * Robolectric tests of the booking and coupon rules, each run against a local StubServer that
 * OrderTestSupport.start fills with its data file plus one tweak made by the test. The tweaks set
 * an operator's cut-off times, a promotion's end or the coupon order, or strip a business from
 * every store, and the tests then drive the booking, coupon and order screens and read their
 * views, toasts and alarms. Every test assigns server, since stop shuts it down after
 * AppTestBase.settle. Times come from today's midnight in Asia/Shanghai: in seconds when they go
 * into the data, in milliseconds when compared with alarm times.
 */
package com.renvivex.yusen.order;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.renvivex.utils.F;
import com.renvivex.yusen.AppTestBase;
import com.renvivex.yusen.R;
import com.renvivex.yusen.activity.CouponActivity;
import com.renvivex.yusen.activity.OrderBespeakActivity;
import com.renvivex.yusen.activity.OrderDetailActivity;
import com.renvivex.yusen.entity.Operators;
import com.renvivex.yusen.type.BusinessType;
import com.renvivex.yusen.utils.OrderCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import stubs.server.StubServer;

import static com.renvivex.yusen.AppTestBase.text;
import static com.renvivex.yusen.AppTestBase.waitUntil;
import static com.renvivex.yusen.order.OrderTestSupport.bespeak;
import static com.renvivex.yusen.order.OrderTestSupport.confirm;
import static com.renvivex.yusen.order.OrderTestSupport.count;
import static com.renvivex.yusen.order.OrderTestSupport.day;
import static com.renvivex.yusen.order.OrderTestSupport.start;
import static com.renvivex.yusen.order.OrderTestSupport.text;
import static com.renvivex.yusen.order.OrderTestSupport.types;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules booking and coupons rest on: cut-offs, coupon auto-pick and grouping, reminders. */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {

    /**
     * Set by each test from OrderTestSupport.start and read only by stop.
     */
    private StubServer server;

    @After
    public void stop() throws Exception {
        AppTestBase.settle();
        server.stop();
    }

    /** Midnight of today in Asia/Shanghai, in milliseconds. */
    private static long today() {
        // Taking the calendar in that zone and zeroing every field below the day gives Shanghai
        // midnight whatever the JVM's default zone is; at 15:30 there it returns the instant
        // 55,800,000 ms earlier.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * noonendtime and dayendtime are seconds since midnight, so a noon cut-off 60 s in the past
     * closes today's morning (day 0) while today's afternoon and tomorrow's morning stay open.
     */
    @Test
    public void morningOfTodayClosesAfterTheNoonCutOff() throws Exception {
        // The operator's morning closed a minute ago; its afternoon closes in an hour.
        final int sinceMidnight = (int) ((System.currentTimeMillis() - today()) / 1000);
        server = OrderTestSupport.start(db -> {
            JsonObject operator = db.getAsJsonArray("operators").get(0).getAsJsonObject();
            // At 09:00:00, sinceMidnight is 32400, so noonendtime becomes 32340 and dayendtime
            // becomes 36000.
            operator.addProperty("noonendtime", sinceMidnight - 60);
            operator.addProperty("dayendtime", sinceMidnight + 3600);
        });
        OrderBespeakActivity a = bespeak(BusinessType.Repair);
        TextView am = (TextView) day(a, 0, R.id.item_am);
        assertFalse(am.isClickable());
        assertEquals(a.getResources().getColor(R.color.font_gray_999999), am.getCurrentTextColor());
        assertTrue(day(a, 0, R.id.item_pm).isClickable());
        assertTrue(day(a, 1, R.id.item_am).isClickable());

        // A tap that still reaches the closed half is dropped on the redraw.
        am.performClick();
        // Submitting after tapping only the closed half must bring the toast asking for a booking
        // time, which shows that no slot was kept.
        a.findViewById(R.id.order_bespeak_submit).performClick();
        assertEquals("请选择预约时间", ShadowToast.getTextOfLatestToast());
    }

    /**
     * If today starts at second T, endtime is T + 86400 + 43200 = T + 129600, which is noon
     * tomorrow: day 1's morning falls before it and day 2 falls after it.
     */
    @Test
    public void dayWithoutPromotionBooksWithoutTheLastDaysPromotion() throws Exception {
        // The wash promotion ends at noon tomorrow: tomorrow has it, the day after has none.
        final int noonTomorrow = (int) (today() / 1000) + 86400 + 43200;
        server = OrderTestSupport.start(db -> db.getAsJsonArray("promotions").get(0).getAsJsonObject()
                .addProperty("endtime", noonTomorrow));
        final OrderBespeakActivity a = bespeak(BusinessType.Wash);
        day(a, 1, R.id.item_am).performClick();
        // Picking tomorrow first loads the promotion, so the later pick of day 2 must clear it,
        // and the draft order must then show that no promotion applies rather than keeping
        // tomorrow's.
        waitUntil("promotion", () -> text(a, R.id.order_bespeak_promotion_name).equals("新客洗车首单立减"));
        day(a, 2, R.id.item_am).performClick();
        waitUntil("no promotion", () -> text(a, R.id.order_bespeak_promotion_name).equals("暂无商家促销活动"));
        a.findViewById(R.id.order_bespeak_submit).performClick();
        OrderDetailActivity draft = OrderTestSupport.next(a, OrderDetailActivity.class);
        assertEquals("未参加商家优惠活动", text(draft, R.id.order_detail_tips));
        confirm(draft);
    }

    /**
     * With the repair value taken out of every operator's business array, no store can take the
     * booking.
     */
    @Test
    public void noStoreForTheBusinessStopsTheBooking() throws Exception {
        // No store offers repair.
        server = OrderTestSupport.start(db -> {
            for (JsonElement operator : db.getAsJsonArray("operators")) {
                JsonArray business = operator.getAsJsonObject().getAsJsonArray("business");
                // JsonArray.remove with an element drops the first equal entry, not an index.
                business.remove(new JsonPrimitive(BusinessType.Repair.getValue()));
            }
        });
        // bespeak is not used here because it waits for a store name that this data never gives,
        // so the cache reset it does is repeated by hand.
        OrderCache.reset();
        OrderBespeakActivity a = start(OrderBespeakActivity.class,
                new Intent().putExtra("business", BusinessType.Repair.getValue()));
        waitUntil("the store", () -> "获取店铺信息失败".equals(ShadowToast.getTextOfLatestToast()));
        day(a, 1, R.id.item_pm).performClick();
        // Clearing the toasts first makes the check below show that the submit itself raises the
        // store error again, not the toast left over from loading.
        ShadowToast.reset();
        a.findViewById(R.id.order_bespeak_submit).performClick();
        assertEquals("获取店铺信息失败", ShadowToast.getTextOfLatestToast());
        // No further screen was launched.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void couponAutoPickPrefersBusinessCouponOverHigherCash() throws Exception {
        // The business coupon (2) comes after the 200 yuan cash coupon for maintenance.
        server = OrderTestSupport.start(db -> {
            JsonArray coupons = db.getAsJsonArray("coupons");
            // remove(1) returns the coupon it took out, and add appends it, so it now follows
            // coupons 101 to 104 that start added, including the 200 yuan maintenance one.
            coupons.add(coupons.remove(1));
        });
        final OrderBespeakActivity a = bespeak(BusinessType.Maintenance);
        // The expected pick is still the business coupon, so the choice does not go by list order
        // or by the highest value.
        waitUntil("coupon", () -> text(a, R.id.order_bespeak_coupon_name).equals("保养工时费全免"));
    }

    @Test
    public void couponsGroupedUsableThenNotYetValidThenUsedOrExpired() throws Exception {
        server = OrderTestSupport.start(null);
        final CouponActivity a = start(CouponActivity.class, new Intent());
        // The header alone makes a count of 1, so waiting for more than one row waits for the
        // server's coupons.
        waitUntil("coupons", () -> count(a, R.id.coupon_list) > 1);
        // Header; usable 1, 2 (business), 101-104; not yet valid 3; used 4; expired 5.
        assertEquals("-1,2,6,2,2,2,2,3,0,1", types(a, R.id.coupon_list));
    }

    /**
     * Two orders for tomorrow are confirmed straight from a filled OrderCache, one for frame 0 and
     * one for frame 1; their alarms, sorted, must fall at 10:00 and 13:00 Shanghai time.
     */
    @Test
    public void reminderLandsAtTenOrThirteenOfTheBookedDay() throws Exception {
        server = OrderTestSupport.start(null);
        // Tomorrow is midnight plus 86,400,000 ms; setOrderDate takes it in seconds.
        long tomorrow = today() + 86400000L;
        for (int frame = 0; frame < 2; frame++) {
            OrderCache.reset();
            OrderCache.setBusiness(BusinessType.Wash.getValue());
            // Only the operator id comes from the JSON; Gson leaves every other Operators field at
            // its default.
            OrderCache.setOperators(F.getGson().fromJson("{\"id\":1}", Operators.class));
            OrderCache.setOrderDate((int) (tomorrow / 1000));
            OrderCache.setFrame(frame);
            confirm(start(OrderDetailActivity.class, new Intent()));
        }
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            times.add(alarm.getTriggerAtMs());
        }
        // Sorting removes any dependence on the order in which the shadow lists the alarms; with
        // tomorrow at M, the expected values are M + 36,000,000 and M + 46,800,000.
        Collections.sort(times);
        assertEquals(Arrays.asList(tomorrow + 10 * 3600000L, tomorrow + 13 * 3600000L), times);
    }
}
