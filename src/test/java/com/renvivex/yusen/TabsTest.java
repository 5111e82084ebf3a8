/*
 * Drives the main screen's car and me tabs under Robolectric for a user who is not logged in.
 * Tapping a gated tab starts the login screen. The helper login builds that started screen, fills
 * it in and submits it, and answer replays its result into the main activity, which then decides
 * whether the tab opens. Both tests follow the same order of tap, login, answer and idle, and
 * differ only in whether login succeeds; the first test also checks the two-press back exit.
 */
package com.renvivex.yusen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.ui.activity.LoginActivity;
import com.renvivex.yusen.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TabsTest extends AppTestBase {

    /** The car tab asks a device user to log in and opens once login succeeds; back twice exits. */
    @Test
    public void carTabOpensAfterLoginAndBackTwiceExits() throws Exception {
        connect();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_tab_car).performClick();
        // Valid credentials: login returns because the screen finished, which the next line
        // asserts.
        LoginActivity login = login(main, "13800000000", "123456");
        assertTrue(login.isFinishing());
        // Must run after login finishes so the result code and data the login screen set reach the
        // main activity; without it the main activity never learns the login succeeded.
        answer(main, login);
        // Lets posted main-thread work run before the car list is read.
        idle();
        ViewGroup cars = (ViewGroup) main.findViewById(R.id.fragment_main_car_list);
        // Three children are the two cars plus the add tile; the list fills asynchronously, so the
        // test polls rather than asserting once.
        waitUntil("two cars and the add tile", () -> cars.getChildCount() == 3);
        assertEquals("大众", text(cars.getChildAt(0), R.id.item_main_car_car_name));
        // The tab label turning the selected red shows the car tab became the current one.
        assertEquals(main.getResources().getColor(R.color.font_red_d95455), ((TextView) main.findViewById(R.id.main_tab_car_text)).getCurrentTextColor());

        // The first back press only shows a toast and keeps the activity alive; the second press
        // finishes it.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再次点击返回键退出应用", toast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    /** The car and me tabs stay closed to a device user while login fails or is given up. */
    @Test
    public void carAndMeTabsStayClosedUntilLoginSucceeds() throws Exception {
        connect();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_tab_me).performClick();
        // With a wrong password, login returns because the toast count grew, not because the
        // screen finished.
        LoginActivity login = login(main, "13800000000", "wrong");
        assertEquals("用户名或密码错误, 请重新登录", toast());
        assertFalse(login.isFinishing());
        // The back button gives up the login; answer still delivers whatever result the screen
        // set.
        login.findViewById(R.id.cbs_user_login_back).performClick();
        answer(main, login);
        main.findViewById(R.id.main_tab_car).performClick();
        // The second gated tab starts a fresh login screen, built here directly because it is
        // abandoned rather than submitted.
        login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        login.findViewById(R.id.cbs_user_login_back).performClick();
        answer(main, login);
        idle();

        // Null lookups mean neither the me fragment nor the car fragment was ever shown.
        assertNull(main.findViewById(R.id.fragment_main_me_user));
        assertNull(main.findViewById(R.id.fragment_main_car_list));
        assertFalse(UserModule.getUser().isRegistered());
        // The main tab keeps the selected colour, so the selection never moved.
        assertEquals(main.getResources().getColor(R.color.font_red_d95455), ((TextView) main.findViewById(R.id.main_tab_main_text)).getCurrentTextColor());
    }

    /** Fills in and submits the login screen the tab asked for; waits for the server's answer. */
    private static LoginActivity login(MainActivity main, String username, String password) throws Exception {
        // getNextStartedActivity consumes the intent the main activity started, so each call takes
        // one pending start.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.cbs_user_login_username)).setText(username);
        ((EditText) login.findViewById(R.id.cbs_user_login_password)).setText(password);
        // The count is taken before the click, so a failure is detected as a new toast and not an
        // older one.
        int toasts = ShadowToast.shownToastCount();
        login.findViewById(R.id.cbs_user_login_submit).performClick();
        // The wait ends on either outcome: success finishes the screen, and failure shows one more
        // toast.
        waitUntil("login answer", () -> login.isFinishing() || ShadowToast.shownToastCount() > toasts);
        return login;
    }

    /** Hands the login screen's result back to the tabs. */
    private static void answer(MainActivity main, Activity login) {
        ShadowActivity shadow = shadowOf(login);
        // The login's own intent is passed as the request intent so Robolectric matches it to the
        // main activity's startActivityForResult call and hands over the code and data the login
        // screen set.
        shadowOf(main).receiveResult(login.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }
}
