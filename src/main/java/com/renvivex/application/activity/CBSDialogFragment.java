package com.renvivex.application.activity;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.renvivex.yusen.R;

/**
 * A dialog without title on the MyDialogFrame style. onCancelListener dismisses the dialog unless
 * a subclass sets another.
 */
public class CBSDialogFragment extends DialogFragment {

	public static interface OnClickListener {
		void onClick(CBSDialogFragment dialogFragment);
	}

	protected OnClickListener onCancelListener = new OnClickListener() {
		@Override
		public void onClick(CBSDialogFragment dialogFragment) {
			dialogFragment.dismiss();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialogFrame);
	}
}
