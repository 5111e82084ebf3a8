/*
 * Drives the car screens of the app under Robolectric against the server that AppTestBase starts,
 * and each test logs in first. The main test walks the car tab: the list, adding a car through
 * brand and model choices, a car's records and record dialog, a photo replacement and booking
 * maintenance. Another test replaces a photo after the car's details failed to load. The last
 * three hold the server's monitor while a screen is created and torn down, so its answer can only
 * come after the screen is gone, and settle then lets that answer land inside the same test.
 */
package com.renvivex.yusen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvivex.yusen.activity.CarAddActivity;
import com.renvivex.yusen.activity.CarChooseActivity;
import com.renvivex.yusen.activity.CarDetailActivity;
import com.renvivex.yusen.activity.MainActivity;
import com.renvivex.yusen.activity.OrderBespeakActivity;
import com.renvivex.yusen.type.BusinessType;
import com.renvivex.yusen.utils.OrderCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CarTabTest extends AppTestBase {

    /** List, add a car, a car's records and record dialog, a new car photo, and booking maintenance from the car. */
    @Test
    public void carTabListsAddsShowsAndBooks() throws Exception {
        login("13800000000", "123456");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The idle runs the click's posted work before the wait starts.
        main.findViewById(R.id.main_tab_car).performClick();
        idle();
        ViewGroup cars = (ViewGroup) main.findViewById(R.id.fragment_main_car_list);
        // Three children means two cars from the server plus the add tile, which is last, at index
        // 2.
        waitUntil("two cars and the add tile", () -> cars.getChildCount() == 3);

        cars.getChildAt(2).performClick();
        // Robolectric does not launch the started screen itself, so it is built here from the
        // intent the click started.
        CarAddActivity add = Robolectric.buildActivity(CarAddActivity.class, nextStarted(main)).setup().get();
        ViewGroup choices = (ViewGroup) add.findViewById(R.id.car_add_list);
        // choice returns null until a row with that name exists, so this waits for the brands to
        // load; the same holds for the models after a brand is picked.
        waitUntil("brands", () -> choice(choices, "宝马") != null);
        choice(choices, "宝马").performClick();
        waitUntil("models", () -> choice(choices, "3系") != null);
        choice(choices, "3系").performClick();
        add.findViewById(R.id.car_add_submit).performClick();
        // The add screen finishes once the save has been answered.
        waitUntil("the car saved", add::isFinishing);
        // Main is run through pause and resume, as a return from the add screen would be, before
        // the wait for the new car.
        controller.pause().resume();
        waitUntil("three cars", () -> cars.getChildCount() == 4);
        // The new car is at index 2, and the add tile has moved to 3.
        assertEquals("宝马", text(cars.getChildAt(2), R.id.item_main_car_car_name));
        assertEquals("3系", text(cars.getChildAt(2), R.id.item_main_car_car_model));

        cars.getChildAt(0).performClick();
        CarDetailActivity detail = Robolectric.buildActivity(CarDetailActivity.class, nextStarted(main)).setup().get();
        ViewGroup records = (ViewGroup) detail.findViewById(R.id.car_detail_list);
        // Waits for both the three record rows and a filled next-maintenance field, since either
        // may be filled first.
        waitUntil("records and the car", () -> records.getChildCount() == 3
                && !text(detail.getWindow().getDecorView(), R.id.car_detail_nextmaintenancetime).isEmpty());
        assertEquals("2030-06-01", text(detail.getWindow().getDecorView(), R.id.car_detail_nextmaintenancetime));
        assertEquals("保养,15000公里", text(records.getChildAt(0), R.id.item_content));
        assertEquals("洗车", text(records.getChildAt(1), R.id.item_content));
        records.getChildAt(0).performClick();
        // The dialog fragment appears once its transaction runs on the looper, so it is waited for
        // by its tag.
        waitUntil("the record dialog", () -> detail.getSupportFragmentManager().findFragmentByTag("show") != null);
        View record = ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("show")).getView();
        assertEquals("更换机油、机滤", text(record, R.id.content));

        // a new photo: picked, uploaded, then the car is changed with its own brand and model
        replacePhoto(detail);
        assertEquals("车辆图片更改成功", toast());

        detail.findViewById(R.id.car_detail_maintenance).performClick();
        Intent booking = nextStarted(detail);
        assertEquals(OrderBespeakActivity.class.getName(), booking.getComponent().getClassName());
        // A default of -1 makes a missing extra fail the check.
        assertEquals(BusinessType.Maintenance.getValue(), booking.getIntExtra("business", -1));
        // The car cached for booking is the one opened, the first in the list.
        assertEquals(1, OrderCache.getCar().getId());
    }

    /** A new photo for a car whose details could not be loaded: it is saved all the same. */
    @Test
    public void photoIsReplacedWhenTheCarDidNotLoad() throws Exception {
        login("13800000000", "123456");
        // The port is read before the stop so the new server listens where the app sends its
        // requests.
        int port = Uri.parse(app.getString(R.string.server_host)).getPort();
        // With no server, the detail screen's load fails and shows the failure toast that is
        // waited for.
        server.stop();
        CarDetailActivity detail = Robolectric.buildActivity(CarDetailActivity.class, new Intent().putExtra("id", 1)).setup().get();
        waitUntil("the car not loaded", () -> "获取车辆信息失败".equals(toast()));
        server = new StubServer(null);
        server.start(port);
        // Logs in again against the new server before the upload.
        login("13800000000", "123456");

        replacePhoto(detail);
        assertEquals("车辆图片更改成功", toast());
    }

    /** Leaving the car choice, and the car add screen, before its list arrives. */
    @Test
    public void carChoiceLeftBeforeTheListArrives() throws Exception {
        login("13800000000", "123456");
        // the stand-in server answers under its own lock: while it is held, the list is on its way
        synchronized (server) {
            ActivityController<CarChooseActivity> controller = Robolectric.buildActivity(CarChooseActivity.class,
                    new Intent().putExtra("business", BusinessType.Maintenance.getValue())).setup();
            controller.get().findViewById(R.id.back).performClick();
            // The screen is destroyed while its request is still held back by the lock.
            controller.pause().stop().destroy();
            ActivityController<CarAddActivity> add = Robolectric.buildActivity(CarAddActivity.class).setup();
            add.get().findViewById(R.id.back).performClick();
            add.pause().stop().destroy();
        }
        // Once the lock is released the answer arrives; settle runs it on the looper inside this
        // test.
        settle();
    }

    /** Leaving a car's details before they arrive. */
    @Test
    public void carDetailLeftBeforeTheCarArrives() throws Exception {
        login("13800000000", "123456");
        synchronized (server) {
            ActivityController<CarDetailActivity> controller = Robolectric.buildActivity(CarDetailActivity.class,
                    new Intent().putExtra("id", 1)).setup();
            controller.get().findViewById(R.id.back).performClick();
            controller.pause().stop().destroy();
        }
        settle();
    }

    /** Leaving the app on the car tab before its list arrives. */
    @Test
    public void carTabLeftBeforeTheListArrives() throws Exception {
        login("13800000000", "123456");
        synchronized (server) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                    new Intent().putExtra("index", 1)).setup();
            controller.pause().stop().destroy();
        }
        settle();
    }

    /** Picks a new photo on the detail screen and waits for the upload and the car change to end. */
    private static void replacePhoto(CarDetailActivity detail) throws Exception {
        detail.findViewById(R.id.car_detail_image).performClick();
        // The picker intent is taken so the result can be returned against that same request.
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        File photo = new File(detail.getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(photo);
        // A 100 by 60 PNG in the cache directory stands as the picked image.
        Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Any of three final toasts ends the wait, failures included, so the caller decides by
        // asserting which toast it expects.
        waitUntil("the photo saved", () -> "车辆图片更改成功".equals(toast()) || "车辆图片更改失败".equals(toast()) || "图片上传失败".equals(toast()));
    }

    /** The row of the list whose name reads the given text, or null. */
    private static View choice(ViewGroup list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView nameView = (TextView) list.getChildAt(i).findViewById(R.id.item_name);
            // Rows without a name view, such as a tile, are skipped.
            if (nameView != null && name.equals(nameView.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
