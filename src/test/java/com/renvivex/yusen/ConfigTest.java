/*
 * Drives the settings screen of a logged-in account under Robolectric. The test waits until the
 * alert switches show the values loaded for that account, flips two of them, and checks through
 * UserModule.getLocalSetting that the new values arrive. A second ConfigActivity then shows the
 * saved state. Last, it clicks the cache, password and phone rows, checking the toast or the
 * started activity for each, and checks that a cancelled result from the phone screen adds no
 * toast.
 */
package com.renvivex.yusen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Switch;

import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.ui.activity.ModifyPasswordActivity;
import com.renvivex.module.user.ui.activity.ModifyUserNameActivity;
import com.renvivex.yusen.activity.ConfigActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest extends AppTestBase {

    /** The alert switches show the server's settings and save changes there; cache, password and phone rows work. */
    @Test
    public void switchesAreSavedOnServerAndRowsWork() throws Exception {
        login("13800000000", "123456");
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        Switch coupon = (Switch) config.findViewById(R.id.config_coupon);
        Switch order = (Switch) config.findViewById(R.id.config_order);
        // each switch listens once its own setting has come; the order one is off, so its value tells
        waitUntil("settings", () -> coupon.isChecked() && ((Switch) config.findViewById(R.id.config_maintain)).isChecked()
                && "0".equals(UserModule.getLocalSetting("orderalert")));
        // The order switch starts off, which matches the "0" for orderalert that the wait above
        // required.
        assertFalse(order.isChecked());
        // Turning order on and coupon off should store "1" and "0" under orderalert and
        // couponalert; the next wait checks for exactly those values.
        order.setChecked(true);
        coupon.setChecked(false);
        waitUntil("saves", () -> "1".equals(UserModule.getLocalSetting("orderalert")) && "0".equals(UserModule.getLocalSetting("couponalert")));

        // a second settings screen reads them back from the server
        ConfigActivity again = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        // The coupon switch is asserted only after the order switch shows the saved value, so both
        // are read after the new screen has loaded the settings.
        waitUntil("saved settings", () -> ((Switch) again.findViewById(R.id.config_order)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.config_coupon)).isChecked());

        // The cache row starts no activity; its only visible result is the success toast.
        config.findViewById(R.id.config_cache).performClick();
        assertEquals("清除缓存成功", toast());

        config.findViewById(R.id.config_password).performClick();
        Intent password = shadowOf(config).getNextStartedActivity();
        assertEquals(ModifyPasswordActivity.class.getName(), password.getComponent().getClassName());
        // Handing RESULT_OK back as if the password screen had finished is what makes the success
        // toast appear.
        shadowOf(config).receiveResult(password, Activity.RESULT_OK, null);
        assertEquals("修改成功", toast());

        config.findViewById(R.id.config_phone).performClick();
        Intent phone = shadowOf(config).getNextStartedActivity();
        assertEquals(ModifyUserNameActivity.class.getName(), phone.getComponent().getClassName());
        // The toast count is recorded before the cancelled result, so an unchanged count proves
        // that cancelling shows nothing.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(config).receiveResult(phone, Activity.RESULT_CANCELED, null);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
