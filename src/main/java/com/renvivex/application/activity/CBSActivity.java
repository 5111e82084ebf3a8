package com.renvivex.application.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.renvivex.application.OnEnterForegroundListener;
import com.renvivex.application.utils.DelayedTask;
import com.renvivex.yusen.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base screen. Other code hooks into its results, lifecycle and keys through handlers; a handler
 * added twice is kept once, and handlers may remove themselves while they are called. A swipe to
 * the right closes the screen unless enableGesture() returns false.
 */
public class CBSActivity extends FragmentActivity {

	private final List<CBSActivityResultHandler> activityResultHandlers = new ArrayList<CBSActivityResultHandler>();
	private final List<CBSLifeCyclerHandler> resumeHandlers = new ArrayList<CBSLifeCyclerHandler>();
	private final List<CBSLifeCyclerHandler> pauseHandlers = new ArrayList<CBSLifeCyclerHandler>();
	private final List<CBSLifeCyclerHandler> destroyHandlers = new ArrayList<CBSLifeCyclerHandler>();
	private final List<CBSKeyEventHandler> keyDownHandlers = new ArrayList<CBSKeyEventHandler>();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private GestureDetector gestureDetector;

	/**
	 * Calls the listener with the CBSActivity being started whenever the app returns to the
	 * foreground, i.e. an activity starts while none was started. The first start after launch
	 * and restarts for a configuration change do not count.
	 */
	public static void addOnEnterForegroundListener(Application application, final OnEnterForegroundListener listener) {
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			private int started = 0;
			private boolean launched = false;
			private boolean changingConfigurations = false;

			@Override
			public void onActivityStarted(Activity activity) {
				if (started++ == 0 && launched && !changingConfigurations && activity instanceof CBSActivity) {
					listener.onEnterForeground(activity);
				}
				launched = true;
				changingConfigurations = false;
			}

			@Override
			public void onActivityStopped(Activity activity) {
				started--;
				changingConfigurations = activity.isChangingConfigurations();
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1 == null) {
					return false;
				}
				float dx = e2.getX() - e1.getX();
				float dy = Math.abs(e2.getY() - e1.getY());
				if (dx > getWindow().getDecorView().getWidth() / 3 && dy < dx / 2) {
					finish();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (enableGesture() && gestureDetector != null && gestureDetector.onTouchEvent(ev)) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	protected boolean enableGesture() {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		runHandlers(resumeHandlers);
	}

	@Override
	protected void onPause() {
		super.onPause();
		runHandlers(pauseHandlers);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		runHandlers(destroyHandlers);
	}

	private void runHandlers(List<CBSLifeCyclerHandler> handlers) {
		for (CBSLifeCyclerHandler handler : new ArrayList<CBSLifeCyclerHandler>(handlers)) {
			handler.handler();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		for (CBSKeyEventHandler handler : new ArrayList<CBSKeyEventHandler>(keyDownHandlers)) {
			if (handler.keyEvent(keyCode, event)) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (CBSActivityResultHandler handler : new ArrayList<CBSActivityResultHandler>(activityResultHandlers)) {
			handler.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void addActivityResultHandler(CBSActivityResultHandler handler) {
		if (!activityResultHandlers.contains(handler)) {
			activityResultHandlers.add(handler);
		}
	}

	public void removeActivityResultHandler(CBSActivityResultHandler handler) {
		activityResultHandlers.remove(handler);
	}

	public void addResumeHandler(CBSLifeCyclerHandler handler) {
		if (!resumeHandlers.contains(handler)) {
			resumeHandlers.add(handler);
		}
	}

	public void addPauseHandler(CBSLifeCyclerHandler handler) {
		if (!pauseHandlers.contains(handler)) {
			pauseHandlers.add(handler);
		}
	}

	public void addDestroyHandler(CBSLifeCyclerHandler handler) {
		if (!destroyHandlers.contains(handler)) {
			destroyHandlers.add(handler);
		}
	}

	public void addKeyDownHandler(CBSKeyEventHandler handler) {
		if (!keyDownHandlers.contains(handler)) {
			keyDownHandlers.add(handler);
		}
	}

	/**
	 * Runs the task on the main thread, after the messages already queued. Callable from any
	 * thread; each call runs the task once.
	 */
	public void doDelayed(DelayedTask task) {
		doDelayed(task, new Bundle(), 0);
	}

	public void doDelayed(DelayedTask task, long delayMillis) {
		doDelayed(task, new Bundle(), delayMillis);
	}

	public void doDelayed(DelayedTask task, Bundle data) {
		doDelayed(task, data, 0);
	}

	private void doDelayed(final DelayedTask task, final Bundle data, long delayMillis) {
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				task.doDelayed(data);
			}
		}, delayMillis);
	}

	/**
	 * Closes this screen and every screen below it in the task.
	 */
	public void exitApp() {
		finishAffinity();
	}

	public void startActivityForResult(Intent intent, int requestCode, int enterAnim, int exitAnim) {
		startActivityForResult(intent, requestCode);
		overridePendingTransition(enterAnim, exitAnim);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(getDefaultFinishInAnim(), getDefaultFinishOutAnim());
	}

	/**
	 * Animation of the screen that shows again when this one finishes.
	 */
	protected int getDefaultFinishInAnim() {
		return R.anim.cbs_slide_in_left;
	}

	/**
	 * Animation of this screen as it finishes.
	 */
	protected int getDefaultFinishOutAnim() {
		return R.anim.cbs_slide_out_right;
	}
}
