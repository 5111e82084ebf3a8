package com.renvivex.utils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.renvivex.yusen.R;

/**
 * A frame that lays a loading overlay over its children between startLoading and stopLoading.
 * The overlay takes the touches meant for the views under it.
 */
public class LoadingFrameLayout extends FrameLayout {

	private View loadingView;

	public LoadingFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startLoading() {
		if (loadingView == null) {
			loadingView = LayoutInflater.from(getContext()).inflate(R.layout.cbs_application_loadres, this, false);
			addView(loadingView);
		}
		loadingView.setVisibility(View.VISIBLE);
		loadingView.bringToFront();
	}

	public void stopLoading() {
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}
	}
}
