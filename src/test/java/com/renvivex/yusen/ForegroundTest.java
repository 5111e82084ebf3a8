package com.renvivex.yusen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;

import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.User;
import com.renvivex.module.user.ui.activity.GestureLockActivity;
import com.renvivex.yusen.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ForegroundTest extends AppTestBase {

    /** Back in the foreground, the gift of a birthday just set shows as a coupon dialog, and a set gesture asks for the lock. */
    @Test
    public void returnToForegroundShowsGiftAndGestureLock() throws Exception {
        login("13800000000", "123456");
        Result<User> birthday = new Result<User>();
        UserModule.setUserInformation(new User().setBirthday("1990-03-12"), birthday);
        Result<Object> gesture = new Result<Object>();
        UserModule.setSetting("gesturepassword", "0,1,2,5,8", gesture);
        waitUntil("birthday and gesture saved", () -> birthday.done && gesture.done);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        controller.pause().stop();
        controller.restart().start().resume();
        waitUntil("the gift dialog", () -> main.getSupportFragmentManager().findFragmentByTag("coupon") != null);
        DialogFragment gift = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("coupon");
        assertEquals("2", text(gift.getView(), R.id.count));
        assertEquals(GestureLockActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    /** A gift that arrives after the app went back to the background shows on the next return. */
    @Test
    public void giftArrivingInTheBackgroundShowsLater() throws Exception {
        login("13800000000", "123456");
        Result<User> birthday = new Result<User>();
        UserModule.setUserInformation(new User().setBirthday("1990-03-12"), birthday);
        waitUntil("birthday saved", () -> birthday.done);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause().stop();
        // the stand-in server answers under its own lock: while it is held, the gift is on its way
        synchronized (server) {
            controller.restart().start().resume();
            controller.pause().stop();
        }
        settle();
        controller.restart().start().resume();
        waitUntil("the gift dialog", () -> controller.get().getSupportFragmentManager().findFragmentByTag("coupon") != null);
    }
}
