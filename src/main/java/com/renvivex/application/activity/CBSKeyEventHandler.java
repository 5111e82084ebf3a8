package com.renvivex.application.activity;

import android.view.KeyEvent;

/**
 * Returns true when it consumed the key.
 */
public interface CBSKeyEventHandler {
	public boolean keyEvent(int keyCode, KeyEvent event);
}
