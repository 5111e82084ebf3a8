/*
 * Runs end-to-end order flows under Robolectric against a StubServer that each test starts through
 * OrderTestSupport.start and keeps in server; the @After method stops it. The tests book a repair
 * with a car and a coupon and a film job without either, then check order counts and the coupon
 * list. Others check that an order detail's map follows the screen lifecycle, that my-orders tabs
 * open a saved order, that coupons can be browsed, used and picked, and that a news page shows its
 * comments and shares its link. Each next screen is built from the intent the previous screen
 * started.
 */
package com.renvivex.yusen.order;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.renvivex.yusen.AppTestBase;
import com.renvivex.yusen.R;
import com.renvivex.yusen.activity.CarChooseActivity;
import com.renvivex.yusen.activity.CouponActivity;
import com.renvivex.yusen.activity.CouponExplainActivity;
import com.renvivex.yusen.activity.NewsDetailActivity;
import com.renvivex.yusen.activity.OrderBespeakActivity;
import com.renvivex.yusen.activity.OrderDetailActivity;
import com.renvivex.yusen.activity.OrderMyActivity;
import com.renvivex.yusen.type.BusinessType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import stubs.server.StubServer;

import static com.renvivex.yusen.AppTestBase.text;
import static com.renvivex.yusen.AppTestBase.waitUntil;
import static com.renvivex.yusen.order.OrderTestSupport.bespeak;
import static com.renvivex.yusen.order.OrderTestSupport.confirm;
import static com.renvivex.yusen.order.OrderTestSupport.count;
import static com.renvivex.yusen.order.OrderTestSupport.day;
import static com.renvivex.yusen.order.OrderTestSupport.next;
import static com.renvivex.yusen.order.OrderTestSupport.row;
import static com.renvivex.yusen.order.OrderTestSupport.start;
import static com.renvivex.yusen.order.OrderTestSupport.text;
import static com.renvivex.yusen.order.OrderTestSupport.types;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** News sharing, booking, orders and coupons from their starts, against the stand-in server, as user 1. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {

    /**
     * Each test must assign this before anything else, because stop() calls stop on it.
     */
    private StubServer server;

    @After
    public void stop() throws Exception {
        // Pending app work is settled before the server it talks to is stopped.
        AppTestBase.settle();
        server.stop();
    }

    @Test
    public void j10BooksRepairWithCarAndCouponAndFilmWithoutCar() throws Exception {
        // A fresh server per test keeps one test's orders out of another's counts.
        server = OrderTestSupport.start(null);
        final OrderBespeakActivity repair = bespeak(BusinessType.Repair);
        repair.findViewById(R.id.order_bespeak_submit).performClick();
        assertEquals("请选择预约时间", ShadowToast.getTextOfLatestToast());
        // The missing time is caught before any car chooser or order screen starts.
        assertNull(shadowOf(repair).getNextStartedActivity());

        // Picking day 1's afternoon slot loads the coupon, promotion and tip for that booking, so
        // each is awaited.
        day(repair, 1, R.id.item_pm).performClick();
        waitUntil("coupon picked", () -> text(repair, R.id.order_bespeak_coupon_name).equals("维修立减券 60.0元"));
        waitUntil("promotion", () -> text(repair, R.id.order_bespeak_promotion_name).equals("维修检测免费"));
        waitUntil("tips", () -> text(repair, R.id.order_bespeak_desc).equals("提示:维修前技师会先检测并报价，确认后再施工。"));
        repair.findViewById(R.id.order_bespeak_submit).performClick();
        // Repair needs a car, so submit now opens the car chooser.
        final CarChooseActivity cars = next(repair, CarChooseActivity.class);
        waitUntil("cars", () -> ((LinearLayout) cars.findViewById(R.id.car_choose_list)).getChildCount() > 1);
        cars.findViewById(R.id.car_choose_submit).performClick();
        OrderDetailActivity draft = next(cars, OrderDetailActivity.class);
        // The draft order shows the 60.0 deduction of the coupon picked on the booking screen.
        assertEquals("- ¥60.0元", text(draft, R.id.order_detail_coupon));
        confirm(draft);

        // Film has no usable coupon, and submit goes straight to the order detail with no car
        // chooser.
        OrderBespeakActivity film = bespeak(BusinessType.Auto_Film);
        day(film, 1, R.id.item_am).performClick();
        assertEquals("暂无可用优惠券", text(film, R.id.order_bespeak_coupon_name));
        film.findViewById(R.id.order_bespeak_submit).performClick();
        confirm(next(film, OrderDetailActivity.class));

        final OrderMyActivity mine = start(OrderMyActivity.class, new Intent());
        // On a fresh server one order is already booked (see the my-orders test), so the two new
        // bookings make 3.
        waitUntil("my orders", () -> text(mine, R.id.order_my_tab_text_1).equals("已预约(3)"));
        final CouponActivity coupons = start(CouponActivity.class, new Intent());
        waitUntil("coupons", () -> count(coupons, R.id.coupon_list) > 1);
        // Coupon 102 is now used: it leaves the usable group and shows last as used (type 0).
        assertEquals("-1,2,6,2,2,2,3,0,1,0", types(coupons, R.id.coupon_list));
    }

    @Test
    public void j11OrderDetailMapFollowsTheScreen() throws Exception {
        server = OrderTestSupport.start(null);
        // Only create runs here so the map hook can be attached before start and resume.
        ActivityController<OrderDetailActivity> detail = Robolectric.buildActivity(OrderDetailActivity.class,
                new Intent().putExtra("orderid", 2)).create();
        List<String> calls = OrderTestSupport.mapCalls(detail.get().findViewById(R.id.order_detail_map));
        detail.start().resume();
        waitUntil("saved order", () -> text(detail.get(), R.id.order_detail_operator).equals("汽车服务中心(徐汇店)"));
        detail.pause().stop().destroy();
        // The hook is attached after create, so only the later map callbacks can appear, and in
        // this order.
        assertEquals(Arrays.asList("onResume", "onPause", "onDestroy"), calls);
    }

    @Test
    public void j11MyOrdersInTabsOpenInSavedForm() throws Exception {
        server = OrderTestSupport.start(null);
        final OrderMyActivity mine = start(OrderMyActivity.class, new Intent());
        // A fresh server holds one order in each of the three tabs.
        waitUntil("my orders", () -> text(mine, R.id.order_my_tab_text_1).equals("已预约(1)"));
        assertEquals("已完成(1)", text(mine, R.id.order_my_tab_text_2));
        assertEquals("已取消(1)", text(mine, R.id.order_my_tab_text_3));
        View booked = row(mine, R.id.order_my_list, 0);
        assertEquals("保养", text(booked, R.id.item_name));
        assertEquals("2025-03-10  下午", text(booked, R.id.item_time));

        booked.performClick();
        final OrderDetailActivity saved = next(mine, OrderDetailActivity.class);
        waitUntil("saved order", () -> text(saved, R.id.order_detail_operator).equals("汽车服务中心(徐汇店)")
                && text(saved, R.id.order_detail_tips).equals("春季保养季 工时八折"));
        assertEquals("订单号:YS2025030100002", text(saved, R.id.order_detail_number));
        assertEquals("已预约", text(saved, R.id.order_detail_status));
        assertEquals("未使用红包", text(saved, R.id.order_detail_coupon));
        // A saved order hides the submit button that the draft screen uses.
        assertEquals(View.GONE, saved.findViewById(R.id.order_detail_submit).getVisibility());

        // Switching to the second tab reloads the list with that tab's order.
        mine.findViewById(R.id.order_my_tab_2).performClick();
        assertEquals("洗车", text(row(mine, R.id.order_my_list, 0), R.id.item_name));
    }

    @Test
    public void j12CouponsBrowseUseAndPick() throws Exception {
        server = OrderTestSupport.start(null);
        final CouponActivity browse = start(CouponActivity.class, new Intent());
        waitUntil("coupons", () -> count(browse, R.id.coupon_list) > 1);
        row(browse, R.id.coupon_list, 0).findViewById(R.id.item_explain).performClick();
        assertEquals(CouponExplainActivity.class.getName(),
                shadowOf(browse).getNextStartedActivity().getComponent().getClassName());

        // Row 1 is the usable wash coupon (20): using it opens a wash booking that keeps it.
        View wash = row(browse, R.id.coupon_list, 1);
        assertEquals(View.VISIBLE, wash.findViewById(R.id.item_use).getVisibility());
        // Tapping the usable wash coupon starts a booking whose business extra is Wash.
        wash.performClick();
        Intent booking = shadowOf(browse).getNextStartedActivity();
        assertEquals(BusinessType.Wash.getValue(), booking.getIntExtra("business", -1));
        final OrderBespeakActivity bespeak = start(OrderBespeakActivity.class, booking);
        // Day 5's weather becoming visible shows the booking screen has loaded its days.
        waitUntil("weather", () -> day(bespeak, 5, R.id.item_weather).getVisibility() == View.VISIBLE);
        waitUntil("coupon kept", () -> text(bespeak, R.id.order_bespeak_coupon_name).equals("洗车立减券 20.0元"));

        bespeak.findViewById(R.id.order_bespeak_coupon).performClick();
        // The coupon row starts the picker for a result with request code 1, and the same intent
        // is needed later to return that result.
        ShadowActivity.IntentForResult forResult = shadowOf(bespeak).getNextStartedActivityForResult();
        assertEquals(1, forResult.requestCode);
        final CouponActivity picker = start(CouponActivity.class, forResult.intent);
        waitUntil("picker", () -> count(picker, R.id.coupon_list) > 1);
        // Wash coupons valid on the day first, then the others not usable here; used and expired
        // ones are left out.
        assertEquals("-1,2,2,7,3,3,3,3", types(picker, R.id.coupon_list));
        assertEquals(View.VISIBLE, row(picker, R.id.coupon_list, 1).findViewById(R.id.item_check).getVisibility());
        // Picking row 2 finishes the picker at once with RESULT_OK.
        row(picker, R.id.coupon_list, 2).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result data is null, yet the booking screen shows the new coupon, as the next line
        // asserts.
        shadowOf(bespeak).receiveResult(forResult.intent, Activity.RESULT_OK, null);
        assertEquals("洗车券 10.0元", text(bespeak, R.id.order_bespeak_coupon_name));
    }

    @Test
    public void j4NewsDetailWithArticleCommentsAndShare() throws Exception {
        server = OrderTestSupport.start(null);
        final NewsDetailActivity news = start(NewsDetailActivity.class, new Intent().putExtra("subjectId", 1));
        waitUntil("news", () -> text(news, R.id.news_detail_title).equals("冬季用车保养指南")
                && ((LinearLayout) news.findViewById(R.id.cbs_discussion_summary_list_comments)).getChildCount() == 2);
        assertEquals("胎压、防冻液、电瓶，入冬前检查这三样", text(news, R.id.news_detail_subtitle));
        String page = OrderTestSupport.HOST + "/pages/news/winter-care.html";
        // The WebView loads the article page built from HOST and the news item's path.
        assertEquals(page, shadowOf((WebView) news.findViewById(R.id.news_detail_content)).getLastLoadedUrl());
        waitUntil("count", () -> text(news, R.id.cbs_discussion_summary_commentcount).equals("2"));

        news.findViewById(R.id.cbs_discussion_summary_share).performClick();
        // The share tap starts a chooser, and the intent being shared travels in its EXTRA_INTENT.
        Intent share = shadowOf(news).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text ends with the page link plus the title, URL-encoded as UTF-8, in a title
        // query parameter.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(page + "?title=" + URLEncoder.encode("冬季用车保养指南", "UTF-8")));
    }
}
