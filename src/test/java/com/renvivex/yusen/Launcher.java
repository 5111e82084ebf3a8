/*
 * Runs the app end to end against a StubServer and prints what the main tab shows. The server
 * listens on the port parsed from the app's server_host string. WelcomeActivity is built, and the
 * main looper is advanced in 20 ms steps until it asks for the next activity; that intent is then
 * used to build MainActivity. Once the list has news and the header banner has pages, the test
 * prints each banner title, the usable coupon count and every news row. The server is stopped in
 * the finally block whether or not a step fails.
 */
package com.renvivex.yusen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.renvivex.yusen.activity.MainActivity;
import com.renvivex.yusen.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.server.StubServer;

/**
 * Does the host's part for the README's start command: starts the stand-in server on the port the
 * app's setting names, runs the app from its launcher (WelcomeActivity) under Robolectric, follows
 * it to MainActivity and prints what the main tab shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        // Only the port of this URL is used; Uri.getPort returns -1 when the string names no port.
        String host = RuntimeEnvironment.getApplication().getString(R.string.server_host);
        StubServer server = new StubServer(null);
        server.start(Uri.parse(host).getPort());
        try {
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            // A one-element array lets the lambda hand the found intent out, because a lambda
            // cannot assign a local variable.
            Intent[] main = new Intent[1];
            AppTestBase.waitUntil("the main screen", () -> {
                // Each check advances the looper's clock by 20 ms, so work the welcome screen
                // posted with a delay eventually comes due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                main[0] = shadowOf(welcome).getNextStartedActivity();
                return main[0] != null;
            });
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, main[0]).setup().get();
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.main_main_list);
            // Rows 0 to 2 are the banner header, the tools row and the coupon row, so a count
            // above three means at least one news item has loaded.
            AppTestBase.waitUntil("news and topics", () -> list.getAdapter().getItemCount() > 3 && AppTestBase.pages(AppTestBase.row(list, 0)) > 0);

            System.out.println();
            System.out.println("== " + activity.getString(R.string.app_name) + " main tab (server " + host + ")");
            View header = AppTestBase.row(list, 0);
            // The banner's first child is used as its ViewPager; the title is re-read from the
            // header after each page change.
            ViewPager pager = (ViewPager) ((ViewGroup) header.findViewById(R.id.convenientBanner)).getChildAt(0);
            System.out.println("Topics:");
            for (int i = 0; i < AppTestBase.pages(header); i++) {
                pager.setCurrentItem(i);
                System.out.println("  " + AppTestBase.text(header, R.id.title));
            }
            System.out.println("Usable coupons: " + AppTestBase.text(AppTestBase.row(list, 2), R.id.item_main_main_rescue_coupon_count));
            System.out.println("News:");
            // News rows start at index 3, after the three fixed rows.
            for (int i = 3; i < list.getAdapter().getItemCount(); i++) {
                View row = AppTestBase.row(list, i);
                System.out.println("  " + AppTestBase.text(row, R.id.item_main_main_news_title)
                        + " - " + AppTestBase.text(row, R.id.item_main_main_news_subtitle)
                        + (row.findViewById(R.id.item_main_main_news_discount).getVisibility() == View.VISIBLE ? " [优惠]" : ""));
            }
            System.out.println();
        } finally {
            // Stopping in finally frees the port even when a wait throws.
            server.stop();
        }
    }
}
