/*
 * Builds a one-line text dialog whose title and starting text come from chained setters, read once
 * when onCreateView makes the view. The submit button passes the field's current text to the
 * confirm listener, and cancel goes to the base class's onCancelListener.
 */
package com.renvivex.module.user.ui.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renvivex.application.activity.CBSDialogFragment;
import com.renvivex.module.user.ui.R;

/**
 * Dialog with one line of text. Confirm hands the trimmed text to the listener and does not close
 * the dialog; the listener dismisses it once the text is accepted.
 */
public class InformationInputDialogFragment extends CBSDialogFragment {

	public static interface OnConfirmListener {
		void onConfirm(CBSDialogFragment dialogFragment, String content);
	}

	private String title;
	private String content;
	private OnConfirmListener onConfirmListener;

	public InformationInputDialogFragment setTitle(String title) {
		this.title = title;
		return this;
	}

	public InformationInputDialogFragment setContent(String content) {
		this.content = content;
		return this;
	}

	public InformationInputDialogFragment setOnConfirmListener(OnConfirmListener onConfirmListener) {
		this.onConfirmListener = onConfirmListener;
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.cbs_user_dialog_input, container, false);
		((TextView) view.findViewById(R.id.cbs_user_dialog_input_title)).setText(title);
		final EditText contentView = (EditText) view.findViewById(R.id.cbs_user_dialog_input_content);
		// A null content leaves the field empty, and a given starting text is shown as it is,
		// untrimmed.
		contentView.setText(content);
		view.findViewById(R.id.cbs_user_dialog_input_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancelListener.onClick(InformationInputDialogFragment.this);
			}
		});
		view.findViewById(R.id.cbs_user_dialog_input_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only leading and trailing whitespace is removed, so "  abc  " arrives as "abc"
				// and a field holding only spaces arrives as an empty string. A confirm listener
				// must be set before this button is tapped.
				onConfirmListener.onConfirm(InformationInputDialogFragment.this, contentView.getText().toString().trim());
			}
		});
		return view;
	}
}
