/*
 * Fragment base whose getCBSActivity casts its host to CBSActivity, so other hosts fail the cast.
 */
package com.renvivex.application.activity;

import android.support.v4.app.Fragment;

public class CBSFragment extends Fragment {

	public CBSActivity getCBSActivity() {
		return (CBSActivity) getActivity();
	}
}
