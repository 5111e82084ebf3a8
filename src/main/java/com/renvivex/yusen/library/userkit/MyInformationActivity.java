/*
 * Extends the user module's information screen with a birthday row. On creation the row shows
 * either the next coming date of a stored birthday, greyed out and disabled, or a red prompt with
 * an arrow asking the user to set one. Tapping the row opens a picker dialog made by reflection
 * and then a confirm dialog, and only after both does it send the birthday through
 * UserModule.setUserInformation. The success callback runs the same next-date calculation on the
 * returned birthday, updates the three views held in fields, disables the row and shows a dialog
 * with that date.
 */
package com.renvivex.yusen.library.userkit;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivex.application.activity.CBSDialogFragment;
import com.renvivex.log.L;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.User;
import com.renvivex.module.user.ui.UserModuleUI;
import com.renvivex.module.user.ui.activity.InformationActivity;
import com.renvivex.module.user.ui.activity.InformationBirthdayDialogFragment;
import com.renvivex.utils.ui.Toast;
import com.renvivex.yusen.R;
import com.renvivex.yusen.dialog.BirthdayDialogFragment;
import com.renvivex.yusen.dialog.ConfirmDialogFragment;

import java.util.Calendar;

public class MyInformationActivity extends InformationActivity
{
    /**
     * Log tag, the fully qualified class name, used when creating the picker dialog fails.
     */
    private final static String TAG = MyInformationActivity.class
            .getName();
    /**
     * Kept as fields because the save callback, which runs after onCreate returns, updates these
     * same views.
     */
    private View birthdayClick2View;
    private TextView birthdayHintView;
    private ImageView arrowView;

    /**
     * Runs the superclass setup first, so the layout holding these ids is assumed to be set there;
     * each findViewById result is used without a null check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The user may be null here, and that case is handled as "no birthday" in the else branch
        // below.
        User user = UserModule.getUser();

        birthdayHintView = (TextView) findViewById(R.id
                .cbs_user_information_birthday2);
        birthdayClick2View = findViewById(R.id
                .cbs_user_information_birthdayclick2);
        arrowView = (ImageView) findViewById(R.id
                .cbs_user_information_birthday2_arrow);
        // A null user, a null birthday and an empty string all fall through to the prompt state.
        if(user != null && user.getBirthday()!=null && !user
                .getBirthday().equals(""))
        {
            arrowView.setVisibility(View.GONE);
            // The birthday is read as year-month-day text, such as "1990-05-20", so date[1] is the
            // month and date[2] the day; a string with fewer than three parts would throw here.
            String[] date = user.getBirthday().split("-");
            Calendar calendar = Calendar.getInstance();
            int currYear = calendar.get(Calendar.YEAR);
            // Calendar.MONTH counts from zero, so one is added to compare it with the one-based
            // month in the birthday text.
            int currMonth = calendar.get(Calendar.MONTH) + 1;
            int currDay = calendar.get(Calendar.DAY_OF_MONTH);
            // Picks the year of the next birthday, counting today itself: with today the 10th of
            // month 8 and a birthday on the 20th of month 5, 8 > 5 moves to next year; on the 20th
            // of month 5 itself, the day is not greater, so the current year stays.
            if(currMonth > Integer.parseInt(date[1]))
            {
                currYear++;
            }
            else if(currMonth == Integer.parseInt(date[1]))
            {
                if(currDay > Integer.parseInt(date[2]))
                    currYear++;
            }

            // Uses the raw month and day strings, so leading zeros such as "05" appear in the hint
            // as stored, while parseInt above reads them as 5.
            birthdayHintView.setText(
                    currYear + "年" +
                    date[1] + "月" +
                    date[2] + "日前," +
                    "送上生日特惠礼包");
            birthdayHintView.setTextColor(getResources().getColor(R
                    .color.font_gray_999999));
            // Once a birthday exists the row is switched off, so taps no longer open the picker;
            // the else branch never enables it again.
            birthdayClick2View.setEnabled(false);
        }
        else
        {
            // No birthday yet: the arrow and red prompt text show that the row can be tapped to
            // set one.
            arrowView.setVisibility(View.VISIBLE);
            birthdayHintView.setText("设置您的生日,送生日特惠礼包哦!");
            birthdayHintView.setTextColor(getResources().getColor(R
                    .color.font_red_d95455));
        }
        // Builds the whole picker, confirm and save chain on each tap, so each tap gets fresh
        // dialogs.
        birthdayClick2View.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    // The picker class comes from the user module's UI settings and is created by
                    // reflection. It needs an accessible no-argument constructor.
                    InformationBirthdayDialogFragment birthdayDialog
                            = UserModuleUI
                            .getUISetting()
                            .getInformationBirthdayDialogFragmentClass()
                            .newInstance();
                    // The picker is seeded with the current birthday, or with an empty string when
                    // there is no user.
                    birthdayDialog.setTitle("设置生日")
                            .setBirthday(UserModule.getUser() == null ? "" :
                                    UserModule
                                            .getUser().getBirthday())
                            .setOnConfirmListener(new InformationBirthdayDialogFragment
                                    .OnConfirmListener()
                            {
                                @Override
                                public void onConfirm(final CBSDialogFragment
                                                              dialogFragment,
                                                      final String
                                                              birthday)
                                {
                                    // An empty or null choice returns before dismiss, so the
                                    // picker stays open and nothing is saved.
                                    if(birthday == null ||
                                            birthday.equals(""))
                                        return;
                                    // The picker is closed before the confirm dialog opens, so
                                    // only one dialog is on screen at a time.
                                    dialogFragment.dismiss();
                                    final ConfirmDialogFragment
                                            confirmDialog = new
                                            ConfirmDialogFragment();
                                    // The title warns that the date cannot be changed after it is
                                    // confirmed, which matches the row being disabled after a
                                    // save.
                                    confirmDialog.setTitle("确认日期后将无法修改");
                                    // Splits the picked value the same way as the stored birthday:
                                    // year, month, day joined by '-'.
                                    String[] date = birthday
                                            .split("-");
                                    confirmDialog
                                            .setContent(
                                                    date[0] + "年" +
                                                            date[1] + "月" +
                                                            date[2] + "日"
                                            );
                                    confirmDialog
                                            .setOnConfirmListener(
                                                    new ConfirmDialogFragment
                                                            .OnConfirmListener()
                                            {
                                                @Override
                                                public void onConfirm(
                                                        final
                                                        CBSDialogFragment
                                                                dialog)
                                                {
                                                    // The confirm dialog closes before the request
                                                    // starts, so the screen is not blocked while it
                                                    // runs.
                                                    dialog.dismiss();
                                                    // Sends a User carrying only the birthday, so the
                                                    // update is built from this one field.
                                                    User user = new User()
                                                            .setBirthday(
                                                                    birthday);
                                                    UserModule.setUserInformation
                                                            (user, new
                                                                    ModuleHandler<User>()
                                                                    {
                                                                        @Override
                                                                        public
                                                                        void
                                                                        onSuccess
                                                                                (User
                                                                                         entity)
                                                                        {
                                                                            // The success path reads the birthday from the
                                                                            // entity passed back in the callback, not from the
                                                                            // value the user picked.
                                                                            Toast.show
                                                                                    ("设置成功");
                                                                            String[] date
                                                                                    = entity
                                                                                    .getBirthday()
                                                                                    .split("-");
                                                                            Calendar
                                                                                    calendar
                                                                                    =
                                                                                    Calendar
                                                                                            .getInstance();
                                                                            int currYear =
                                                                                    calendar
                                                                                            .get(Calendar.YEAR);
                                                                            int currMonth =
                                                                                    calendar
                                                                                            .get(Calendar.MONTH)
                                                                                            + 1;
                                                                            int currDay =
                                                                                    calendar
                                                                                            .get(Calendar.DAY_OF_MONTH);
                                                                            // Same next-birthday year rule as in onCreate: a
                                                                            // later month, or the same month with a later day,
                                                                            // moves to next year.
                                                                            if (currMonth >
                                                                                    Integer
                                                                                            .parseInt(date[1]))
                                                                            {
                                                                                currYear++;
                                                                            } else if (currMonth
                                                                                    == Integer
                                                                                    .parseInt(date[1]))
                                                                            {
                                                                                if (currDay >
                                                                                        Integer
                                                                                                .parseInt
                                                                                                        (date[2]))
                                                                                    currYear++;
                                                                            }

                                                                            birthdayHintView
                                                                                    .setText(
                                                                                            currYear +
                                                                                                    "年" +
                                                                                                    date[1] +
                                                                                                    "月" +
                                                                                                    date[2] +
                                                                                                    "日前," +
                                                                                                    "送上生日特惠礼包");
                                                                            birthdayHintView
                                                                                    .setTextColor(
                                                                                            getResources()
                                                                                                    .getColor(
                                                                                                            R.color.font_gray_999999));
                                                                            // Disables the row after a successful save, matching
                                                                            // the state onCreate sets when a birthday exists.
                                                                            birthdayClick2View
                                                                                    .setEnabled(
                                                                                            false);
                                                                            // Shows the next birthday date again in a separate
                                                                            // dialog, with the year worked out above.
                                                                            BirthdayDialogFragment birthdayDialogFragment = new BirthdayDialogFragment();
                                                                            birthdayDialogFragment.setContent(
                                                                                    currYear + "年" + date[1] + "月" + date[2] + "日");
                                                                            // The save can end after the app went to the
                                                                            // background, so the state may already be saved.
                                                                            getSupportFragmentManager().beginTransaction()
                                                                                    .add(birthdayDialogFragment, "success")
                                                                                    .commitAllowingStateLoss();
                                                                        }

                                                                        // Both the failure and exception paths only show a
                                                                        // toast and leave the views and the row state as
                                                                        // they were.
                                                                        @Override
                                                                        public
                                                                        void
                                                                        onFailure
                                                                                (int
                                                                                         code,
                                                                                 String
                                                                                         message)
                                                                        {
                                                                            Toast.show
                                                                                    ("设置失败");
                                                                        }

                                                                        @Override
                                                                        public
                                                                        void
                                                                        onException
                                                                                (Exception
                                                                                         exception)
                                                                        {
                                                                            Toast.show
                                                                                    ("设置失败");
                                                                        }
                                                                    }
                                                            );
                                                }
                                            });
                                    confirmDialog.show
                                            (getSupportFragmentManager(),
                                                    "confirm");
                                }
                            });

                    birthdayDialog.show(getSupportFragmentManager(),
                            "confirm");
                } catch (InstantiationException e)
                {
                    // The picker class is created by reflection; if that fails the error is only
                    // logged, and the tap shows nothing.
                    L.e(TAG, "", e);
                } catch (IllegalAccessException e)
                {
                    L.e(TAG, "", e);
                }

            }
        });
    }
}
