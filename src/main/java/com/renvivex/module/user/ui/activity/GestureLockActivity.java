/*
 * Lock screen that asks for the user's gesture. Each block touched is collected in pwdList. When
 * the finger lifts, the blocks are turned into a string and compared with the gesture password
 * fetched from the server through UserModule.getSetting. A match, or no password on the server,
 * closes the screen; a mismatch or a failed fetch clears the pattern for another try. The static
 * showing flag is set in onCreate and cleared in onDestroy, so needShow does not ask for a second
 * lock while one is open.
 */
package com.renvivex.module.user.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.Setting;
import com.renvivex.module.user.entity.User;
import com.renvivex.module.user.ui.R;
import com.renvivex.utils.ui.LoadingFrameLayout;
import com.renvivex.utils.ui.Toast;
import com.sevenheaven.gesturelock.GestureLock;
import com.sevenheaven.gesturelock.GestureLockView;
import com.sevenheaven.gesturelock.widget.MyStyleLockView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lock screen: it closes once the gesture drawn equals the "gesturepassword" setting, encoded as
 * the other gesture screens encode it. Back leaves the app instead of the lock.
 */
public class GestureLockActivity extends CBSActivity {
	private static final String GesturePassword = "gesturepassword";
	/**
	 * Shared by every instance: it is true from a lock's onCreate until its onDestroy.
	 */
	private static boolean showing = false;

	private GestureLock gestureLockView;
	private LoadingFrameLayout loadingView;
	/**
	 * Block ids of the gesture in progress, in touch order. The list is emptied at each lift.
	 */
	private List<Integer> pwdList = new ArrayList<Integer>();

	/**
	 * True for a registered user whose gesture password is known on this device, unless the lock
	 * is on screen already.
	 */
	public static boolean needShow() {
		User user = UserModule.getUser();
		String gesture = UserModule.getLocalSetting(GesturePassword);
		// Uses only the value remembered on this device, so no network is needed. An empty string
		// counts as no password.
		return !showing && user != null && user.isRegistered() && gesture != null && !gesture.equals("");
	}

	@Override
	protected boolean enableGesture() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showing = true;
		setContentView(R.layout.cbs_user_gesturelock);
		loadingView = (LoadingFrameLayout) findViewById(R.id.cbs_user_gesturelock_loading);
		findViewById(R.id.cbs_user_gesturelock_forgot).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(GestureLockActivity.this, ForgotGesturePasswordActivity.class));
			}
		});

		gestureLockView = (GestureLock) findViewById(R.id.cbs_user_gesturelock_password);
		gestureLockView.setAdapter(new GestureLock.GestureLockAdapter() {
			@Override
			public int getDepth() {
				return 3;
			}

			@Override
			public int[] getCorrectGestures() {
				// The widget gets no correct gesture. The comparison is done by check against the
				// server value, which is why onGestureEvent and onUnmatchedExceedBoundary are left
				// empty.
				return new int[0];
			}

			@Override
			public int getUnmatchedBoundary() {
				return 0;
			}

			@Override
			public int getBlockGapSize() {
				return 80;
			}

			@Override
			public GestureLockView getGestureLockViewInstance(Context context, int index) {
				return new MyStyleLockView(context);
			}
		});
		gestureLockView.setOnGestureEventListener(new GestureLock.OnGestureEventListener() {
			@Override
			public void onBlockSelected(int cId) {
				pwdList.add(cId);
			}

			@Override
			public void onGestureEvent(boolean matched) {
			}

			@Override
			public void onUnmatchedExceedBoundary() {
			}
		});
		gestureLockView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A lift without any block selected is not an attempt.
				if (event.getAction() == MotionEvent.ACTION_UP && pwdList.size() > 0) {
					StringBuilder sb = new StringBuilder();
					for (Integer i : pwdList) {
						// Each id becomes one character counted from '0'; for example, blocks 0, 4
						// and 8 give "048".
						sb.append((char) ('0' + i));
					}
					// Cleared before the check, so the next gesture starts empty even while the
					// server is still answering.
					pwdList.clear();
					check(sb.toString());
				}
				// Returning false passes the touch on to the widget, so it keeps tracking the
				// gesture itself.
				return false;
			}
		});
	}

	private void check(final String gesture) {
		loadingView.startLoading();
		UserModule.getSetting(GesturePassword, new ModuleHandler<Setting>() {
			@Override
			public void onSuccess(Setting setting) {
				loadingView.stopLoading();
				// A null setting is treated the same as an empty value.
				String value = setting == null ? null : setting.getValue();
				// A gesture password removed meanwhile unlocks as well.
				if (value == null || value.equals("") || value.equals(gesture)) {
					finish();
				} else {
					Toast.show("密码错误, 请重新输入");
					gestureLockView.clear();
				}
			}

			@Override
			public void onFailure(int code, String message) {
				loadingView.stopLoading();
				Toast.show("验证失败, 请重试");
				gestureLockView.clear();
			}

			@Override
			public void onException(Exception exception) {
				loadingView.stopLoading();
				Toast.show("验证失败, 请重试");
				gestureLockView.clear();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Sends the whole task to the background rather than finishing, so back cannot dismiss the
		// lock.
		moveTaskToBack(true);
	}

	@Override
	protected void onDestroy() {
		// Cleared before super, so needShow allows a lock again once this one is gone.
		showing = false;
		super.onDestroy();
	}
}
