/*
 * Callback that CBSActivity runs after onResume, onPause or onDestroy, once per registration.
 */
package com.renvivex.application.activity;

public interface CBSLifeCyclerHandler {
	public void handler();
}
