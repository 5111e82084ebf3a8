/*
 * Exercises the birthday row of the user information screen. One test reaches that screen from the
 * me tab, picks and confirms a date through two dialogs that share a tag, and then checks the row
 * text, the disabled row, the success dialog and the stored birthday. A second account already has
 * a birthday stored, so its screen opens with the row locked. A third test holds the server's lock
 * so the save finishes only after the screen was paused and stopped, then checks that the success
 * dialog is present after resuming. The helpers find dialogs by fragment tag, and nextBirthdayYear
 * computes the year the hint text must name.
 */
package com.renvivex.yusen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.DatePicker;

import com.renvivex.module.user.UserModule;
import com.renvivex.yusen.activity.MainActivity;
import com.renvivex.yusen.library.userkit.MyInformationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class InformationTest extends AppTestBase {

    /** The me tab opens the app's information screen; the birthday is set once after a confirm, then the gift hint and dialog show. */
    @Test
    public void birthdayIsSetOnceAfterConfirm() throws Exception {
        login("13800000000", "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The looper is idled after the tab switch so the me fragment's views exist before the
        // user row is clicked.
        main.findViewById(R.id.main_tab_me).performClick();
        idle();
        main.findViewById(R.id.fragment_main_me_user).performClick();
        // Under Robolectric the click only records an intent, so the test builds
        // MyInformationActivity itself from that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MyInformationActivity.class.getName(), intent.getComponent().getClassName());
        MyInformationActivity information = Robolectric.buildActivity(MyInformationActivity.class, intent).setup().get();
        View row = information.findViewById(R.id.cbs_user_information_birthdayclick2);
        assertEquals("设置您的生日,送生日特惠礼包哦!", text(row, R.id.cbs_user_information_birthday2));

        confirmBirthday(information);
        // The save counts as finished once a fragment tagged "success" exists.
        waitUntil("the birthday saved", () -> dialog(information, "success") != null);
        assertEquals("设置成功", toast());

        // The hint names this year while 12 March has not yet passed, and next year once it has;
        // see nextBirthdayYear.
        String year = "" + nextBirthdayYear(3, 12);
        assertEquals(year + "年03月12日前,送上生日特惠礼包", text(row, R.id.cbs_user_information_birthday2));
        // After a successful save the row is disabled, so the birthday can be set only once.
        assertFalse(row.isEnabled());
        assertEquals(year + "年03月12日", text(dialog(information, "success").getView(), R.id.dialog_confirm_content));
        assertEquals("1990-03-12", UserModule.getUser().getBirthday());
        information.finish();
        // The finished screen's result code is passed back to MainActivity as if it had returned,
        // so the main screen's result handling runs too.
        shadowOf(main).receiveResult(intent, shadowOf(information).getResultCode(), null);
    }

    /** Once the birthday is stored, the screen opens with its row locked and only the app's row shown. */
    @Test
    public void storedBirthdayRowStaysLocked() throws Exception {
        // This account already has 20 May stored, so the row is locked from the start without any
        // click.
        login("13900000000", "654321");
        MyInformationActivity information = Robolectric.buildActivity(MyInformationActivity.class).setup().get();
        View row = information.findViewById(R.id.cbs_user_information_birthdayclick2);
        assertFalse(row.isEnabled());
        assertEquals(View.GONE, information.findViewById(R.id.cbs_user_information_birthday2_arrow).getVisibility());
        assertEquals(nextBirthdayYear(5, 20) + "年05月20日前,送上生日特惠礼包", text(row, R.id.cbs_user_information_birthday2));
        assertEquals(View.GONE, information.findViewById(R.id.cbs_user_information_birthdayclick).getVisibility());
    }

    /** The save ends after the app went to the background; the success dialog shows on return. */
    @Test
    public void birthdaySavedWhileInTheBackground() throws Exception {
        login("13800000000", "123456");
        ActivityController<MyInformationActivity> controller = Robolectric.buildActivity(MyInformationActivity.class).setup();
        MyInformationActivity information = controller.get();
        // the stand-in server answers under its own lock: while it is held, the save is on its way
        synchronized (server) {
            // Because the server's lock is held, the save's answer cannot arrive until the
            // activity has been paused, its state saved and stopped.
            confirmBirthday(information);
            controller.pause().saveInstanceState(new Bundle()).stop();
        }
        // The success toast shows even while the screen is stopped, which marks that the save has
        // ended.
        waitUntil("the birthday saved", () -> "设置成功".equals(toast()));
        // The success dialog is checked only after resuming and idling, so it is present once the
        // screen is back.
        controller.restart().resume();
        idle();
        String year = "" + nextBirthdayYear(3, 12);
        assertEquals(year + "年03月12日", text(dialog(information, "success").getView(), R.id.dialog_confirm_content));
    }

    /** Picks 1990-03-12 on the birthday row and confirms it. */
    private static void confirmBirthday(MyInformationActivity information) throws Exception {
        information.findViewById(R.id.cbs_user_information_birthdayclick2).performClick();
        // The picker and the later confirm dialog both use the tag "confirm".
        waitUntil("the date picker", () -> dialog(information, "confirm") != null);
        DialogFragment picker = dialog(information, "confirm");
        ((DatePicker) picker.getView().findViewById(R.id.cbs_user_dialog_birthday_date)).updateDate(1990, 2, 12);
        // Submitting the picker puts a new confirm dialog under the same tag, so the wait below
        // compares it with the picker to tell the two apart.
        picker.getView().findViewById(R.id.cbs_user_dialog_birthday_submit).performClick();
        waitUntil("the confirm dialog", () -> dialog(information, "confirm") != null && dialog(information, "confirm") != picker);
        DialogFragment confirm = dialog(information, "confirm");
        assertEquals("1990年03月12日", text(confirm.getView(), R.id.dialog_confirm_content));
        // Confirming sends the save; callers then wait for the "success" dialog or toast.
        confirm.getView().findViewById(R.id.dialog_confirm_submit).performClick();
    }

    /**
     * Returns null while no fragment with that tag exists, and the waits above rely on that.
     */
    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Calendar.MONTH is zero-based, hence the +1. The birthday counts as passed only when today is
     * after it, so on the day itself the current year is used. For example, with month 3 and day
     * 12: if the current month is 7, passed is true and one year is added; if it is month 3 day
     * 12, passed is false.
     */
    private static int nextBirthdayYear(int month, int day) {
        Calendar now = Calendar.getInstance();
        int m = now.get(Calendar.MONTH) + 1;
        boolean passed = m > month || (m == month && now.get(Calendar.DAY_OF_MONTH) > day);
        return now.get(Calendar.YEAR) + (passed ? 1 : 0);
    }
}
