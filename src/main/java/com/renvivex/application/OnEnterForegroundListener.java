package com.renvivex.application;

import android.content.Context;

/**
 * Called with the CBSActivity being started when the app comes back to the foreground. Register
 * with CBSActivity.addOnEnterForegroundListener.
 */
public interface OnEnterForegroundListener {
	public void onEnterForeground(Context context);
}
