/*
 * Checks the main tab of a logged-in account: the news list and load-more, the usable coupon
 * count, a tool tile and the rescue call. The list holds seven rows, made up of the header, tools
 * and rescue rows followed by four news items, and loading more leaves that count unchanged.
 * Clicks on tiles only record intents, which nextStarted returns for checking their target class,
 * extras or action.
 */
package com.renvivex.yusen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.renvivex.yusen.activity.CouponActivity;
import com.renvivex.yusen.activity.MainActivity;
import com.renvivex.yusen.activity.OrderBespeakActivity;
import com.renvivex.yusen.type.BusinessType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTabTest extends AppTestBase {

    /** News with load-more, the usable-coupon count to the coupon list, a service tile to booking, the rescue call. */
    @Test
    public void mainTabShowsNewsCouponsToolsAndRescue() throws Exception {
        login("13800000000", "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.main_main_list);
        // Seven rows means the three fixed rows plus four news items.
        waitUntil("news", () -> list.getAdapter().getItemCount() == 7);
        ((BGARefreshLayout) main.findViewById(R.id.main_main_refresh)).beginLoadingMore();
        waitUntil("the end of the news", () -> "没有更多文章了".equals(toast()));
        // Loading more brings nothing new, so the count stays at seven after the end toast.
        assertEquals(7, list.getAdapter().getItemCount());

        // coupons 1 and 2 are usable; 3 is not yet valid, 4 used, 5 expired
        waitUntil("coupon count", () -> "2".equals(text(row(list, 2), R.id.item_main_main_rescue_coupon_count)));
        View rescue = row(list, 2);
        rescue.findViewById(R.id.item_main_main_rescue_coupon).performClick();
        assertEquals(CouponActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        row(list, 1).findViewById(R.id.item_main_main_tools_platedcrystal).performClick();
        Intent booking = nextStarted(main);
        assertEquals(OrderBespeakActivity.class.getName(), booking.getComponent().getClassName());
        // The booking screen gets the business type as the int extra "business"; the default of -1
        // makes a missing extra fail the assert.
        assertEquals(BusinessType.Plated_Crystal.getValue(), booking.getIntExtra("business", -1));

        rescue.findViewById(R.id.item_main_main_rescue_rescue).performClick();
        waitUntil("the rescue dialog", () -> main.getSupportFragmentManager().findFragmentByTag("rescue") != null);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("rescue");
        // Only after the dialog is confirmed is the call intent started, with ACTION_CALL and the
        // tel: number from the server.
        dialog.getView().findViewById(R.id.dialog_confirm_submit).performClick();
        Intent call = nextStarted(main);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:15500000000", call.getDataString());
    }
}
