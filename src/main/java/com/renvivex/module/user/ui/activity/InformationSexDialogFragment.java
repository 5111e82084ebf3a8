/*
 * Builds a two-choice dialog whose title and starting choice come from chained setters, read once
 * when onCreateView makes the view. The starting int is mapped onto the radio group. On submit,
 * the checked button is mapped back to an int for the confirm listener, and cancel goes to the
 * base class's onCancelListener.
 */
package com.renvivex.module.user.ui.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renvivex.application.activity.CBSDialogFragment;
import com.renvivex.module.user.ui.R;

/**
 * Dialog to choose female (0) or male (1). Confirm hands the choice, or -1 when none is made, to
 * the listener and does not close the dialog.
 */
public class InformationSexDialogFragment extends CBSDialogFragment {

	public static interface OnConfirmListener {
		void onConfirm(CBSDialogFragment dialogFragment, int sex);
	}

	private String title;
	/**
	 * -1 means no choice, so a dialog opened without setSex starts with neither button checked.
	 */
	private int sex = -1;
	private OnConfirmListener onConfirmListener;

	public InformationSexDialogFragment setTitle(String title) {
		this.title = title;
		return this;
	}

	public InformationSexDialogFragment setSex(int sex) {
		this.sex = sex;
		return this;
	}

	public InformationSexDialogFragment setOnConfirmListener(OnConfirmListener onConfirmListener) {
		this.onConfirmListener = onConfirmListener;
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.cbs_user_dialog_sex, container, false);
		((TextView) view.findViewById(R.id.cbs_user_dialog_sex_title)).setText(title);
		final RadioGroup sexView = (RadioGroup) view.findViewById(R.id.cbs_user_dialog_sex_sex);
		// Any positive value counts as male, so setSex(2) checks the male button and a later
		// confirm reports 1; a negative value checks nothing.
		if (sex == 0) {
			sexView.check(R.id.cbs_user_dialog_sex_female);
		} else if (sex > 0) {
			sexView.check(R.id.cbs_user_dialog_sex_male);
		}
		view.findViewById(R.id.cbs_user_dialog_sex_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancelListener.onClick(InformationSexDialogFragment.this);
			}
		});
		view.findViewById(R.id.cbs_user_dialog_sex_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int checked = sexView.getCheckedRadioButtonId();
				// Any other checked id reports -1; that includes the -1 the group gives when
				// nothing is checked.
				int sex = checked == R.id.cbs_user_dialog_sex_female ? 0 : checked == R.id.cbs_user_dialog_sex_male ? 1 : -1;
				onConfirmListener.onConfirm(InformationSexDialogFragment.this, sex);
			}
		});
		return view;
	}
}
