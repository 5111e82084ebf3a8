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

@RunWith(RobolectricTestRunner.class)
public class CarTabTest extends AppTestBase {

    /** J6: list, add a car, a car's records and record dialog, a new car photo, and booking maintenance from the car. */
    @Test
    public void carTabListsAddsShowsAndBooks() throws Exception {
        login("13800000000", "123456");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.main_tab_car).performClick();
        idle();
        ViewGroup cars = (ViewGroup) main.findViewById(R.id.fragment_main_car_list);
        waitUntil("two cars and the add tile", () -> cars.getChildCount() == 3);

        cars.getChildAt(2).performClick();
        CarAddActivity add = Robolectric.buildActivity(CarAddActivity.class, nextStarted(main)).setup().get();
        ViewGroup choices = (ViewGroup) add.findViewById(R.id.car_add_list);
        waitUntil("brands", () -> choice(choices, "宝马") != null);
        choice(choices, "宝马").performClick();
        waitUntil("models", () -> choice(choices, "3系") != null);
        choice(choices, "3系").performClick();
        add.findViewById(R.id.car_add_submit).performClick();
        waitUntil("the car saved", add::isFinishing);
        controller.pause().resume();
        waitUntil("three cars", () -> cars.getChildCount() == 4);
        assertEquals("宝马", text(cars.getChildAt(2), R.id.item_main_car_car_name));
        assertEquals("3系", text(cars.getChildAt(2), R.id.item_main_car_car_model));

        cars.getChildAt(0).performClick();
        CarDetailActivity detail = Robolectric.buildActivity(CarDetailActivity.class, nextStarted(main)).setup().get();
        ViewGroup records = (ViewGroup) detail.findViewById(R.id.car_detail_list);
        waitUntil("records and the car", () -> records.getChildCount() == 3
                && !text(detail.getWindow().getDecorView(), R.id.car_detail_nextmaintenancetime).isEmpty());
        assertEquals("2030-06-01", text(detail.getWindow().getDecorView(), R.id.car_detail_nextmaintenancetime));
        assertEquals("保养,15000公里", text(records.getChildAt(0), R.id.item_content));
        assertEquals("洗车", text(records.getChildAt(1), R.id.item_content));
        records.getChildAt(0).performClick();
        waitUntil("the record dialog", () -> detail.getSupportFragmentManager().findFragmentByTag("show") != null);
        View record = ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("show")).getView();
        assertEquals("更换机油、机滤", text(record, R.id.content));

        // a new photo: picked, uploaded, then the car is changed with its own brand and model
        detail.findViewById(R.id.car_detail_image).performClick();
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        File photo = new File(detail.getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitUntil("the photo saved", () -> "车辆图片更改成功".equals(toast()) || "车辆图片更改失败".equals(toast()) || "图片上传失败".equals(toast()));
        assertEquals("车辆图片更改成功", toast());

        detail.findViewById(R.id.car_detail_maintenance).performClick();
        Intent booking = nextStarted(detail);
        assertEquals(OrderBespeakActivity.class.getName(), booking.getComponent().getClassName());
        assertEquals(BusinessType.Maintenance.getValue(), booking.getIntExtra("business", -1));
        assertEquals(1, OrderCache.getCar().getId());
    }

    /** The row of the list whose name reads the given text, or null. */
    private static View choice(ViewGroup list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView nameView = (TextView) list.getChildAt(i).findViewById(R.id.item_name);
            if (nameView != null && name.equals(nameView.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
