/*
 * Shows short toasts from any thread: a call on the main thread shows the toast at once, and a
 * call from another thread posts the same work to the main looper. Both paths read the one static
 * context, so setContext must run before the first show.
 */
package com.renvivex.utils.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Short toasts from any thread. The Application sets the context.
 */
public class Toast {

	/**
	 * Shared by every caller and set once by the Application, so it is the application context
	 * rather than a screen.
	 */
	private static Context context;

	public static void setContext(Context context) {
		Toast.context = context;
	}

	public static void show(final String text) {
		// Toasts are made on the main thread, so callers on other threads are routed through a
		// Handler bound to the main looper.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_SHORT).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
