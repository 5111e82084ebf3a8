/*
 * Builds a date-picker dialog from fields set through chained setters before it is shown.
 * onCreateView reads the title and birthday once, so setter calls made after the view exists do
 * not change it. The stored birthday is parsed into the picker. The submit button formats the
 * picker's date back into a string for the confirm listener, and cancel goes to the base class's
 * onCancelListener.
 */
package com.renvivex.module.user.ui.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.renvivex.application.activity.CBSDialogFragment;
import com.renvivex.module.user.ui.R;

import java.util.Locale;

/**
 * Dialog to pick a date. It opens on the birthday given (yyyy-MM-dd), else on the picker's
 * default; confirm hands the date as yyyy-MM-dd to the listener and does not close the dialog.
 */
public class InformationBirthdayDialogFragment extends CBSDialogFragment {

	public static interface OnConfirmListener {
		void onConfirm(CBSDialogFragment dialogFragment, String birthday);
	}

	private String title;
	private String birthday;
	private OnConfirmListener onConfirmListener;

	public InformationBirthdayDialogFragment setTitle(String title) {
		this.title = title;
		return this;
	}

	public InformationBirthdayDialogFragment setBirthday(String birthday) {
		this.birthday = birthday;
		return this;
	}

	public InformationBirthdayDialogFragment setOnConfirmListener(OnConfirmListener onConfirmListener) {
		this.onConfirmListener = onConfirmListener;
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.cbs_user_dialog_birthday, container, false);
		((TextView) view.findViewById(R.id.cbs_user_dialog_birthday_title)).setText(title);
		final DatePicker dateView = (DatePicker) view.findViewById(R.id.cbs_user_dialog_birthday_date);
		// The whole string must be three runs of digits joined by dashes; anything else, null
		// included, leaves the picker on its default date.
		if (birthday != null && birthday.matches("\\d+-\\d+-\\d+")) {
			String[] date = birthday.split("-");
			// DatePicker months count from 0, so "1990-07-15" becomes updateDate(1990, 6, 15).
			dateView.updateDate(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
		}
		view.findViewById(R.id.cbs_user_dialog_birthday_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancelListener.onClick(InformationBirthdayDialogFragment.this);
			}
		});
		view.findViewById(R.id.cbs_user_dialog_birthday_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adds the month back and pads with Locale.US so the digits are ASCII: year 1990,
				// month 6, day 5 gives "1990-07-05". A confirm listener must be set before this
				// button is tapped, since it is called without a check.
				onConfirmListener.onConfirm(InformationBirthdayDialogFragment.this, String.format(Locale.US, "%04d-%02d-%02d",
						dateView.getYear(), dateView.getMonth() + 1, dateView.getDayOfMonth()));
			}
		});
		return view;
	}
}
