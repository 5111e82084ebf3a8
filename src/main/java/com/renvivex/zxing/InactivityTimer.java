package com.renvivex.zxing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Finishes the activity after five minutes in the foreground without a scan result, so that a
 * forgotten scanner does not keep the screen and the camera on.
 */
final class InactivityTimer {

	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Activity activity;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable finishTask = new Runnable() {
		@Override
		public void run() {
			activity.finish();
		}
	};

	InactivityTimer(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Starts the five minutes again.
	 */
	void onActivity() {
		handler.removeCallbacks(finishTask);
		handler.postDelayed(finishTask, INACTIVITY_DELAY_MS);
	}

	void onPause() {
		handler.removeCallbacks(finishTask);
	}

	void onResume() {
		onActivity();
	}

	void shutdown() {
		handler.removeCallbacks(finishTask);
	}
}
