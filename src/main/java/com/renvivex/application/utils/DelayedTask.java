package com.renvivex.application.utils;

import android.os.Bundle;

/**
 * Work handed to CBSActivity.doDelayed; it runs on the main thread.
 */
public interface DelayedTask {
	public void doDelayed(Bundle data);
}
