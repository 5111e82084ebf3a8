/*
 * Asks for a new gesture twice, compares the two entries and saves the gesture through
 * UserModule.setSetting under "gesturepassword". The step field drives this: 0 records the first
 * gesture, 1 records the confirmation, 2 waits for the save. Block selections go into the list for
 * the current step, and each touch release moves the step on. The activity result stays
 * RESULT_CANCELED unless the save succeeds.
 */
package com.renvivex.module.user.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.ui.R;
import com.renvivex.utils.ui.LoadingFrameLayout;
import com.renvivex.utils.ui.Toast;
import com.sevenheaven.gesturelock.GestureLock;
import com.sevenheaven.gesturelock.GestureLockView;
import com.sevenheaven.gesturelock.widget.MyStyleLockView;

import java.util.ArrayList;
import java.util.List;

public class ForgotModifyGesturePasswordActivity extends CBSActivity {
	private GestureLock gestureLockView;
	private LoadingFrameLayout loadingView;
	private List<Integer> firstGestureIds = new ArrayList<Integer>();
	private List<Integer> confirmGestureIds = new ArrayList<Integer>();
	/**
	 * 0 = first entry, 1 = confirmation, 2 = save in progress; a mismatch or a failed save resets
	 * it to 0.
	 */
	private int step = 0;

	@Override
	protected boolean enableGesture() {
		return false;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cbs_user_gesturepassword);
        // Set at once so that Back, or any finish before a successful save, reports a cancel.
        setResult(RESULT_CANCELED);
		loadingView = (LoadingFrameLayout)findViewById(R.id.cbs_user_gesturepassword_loading);
        
        findViewById(R.id.cbs_user_gesturepassword_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ForgotModifyGesturePasswordActivity.this.finish();
			}
		});
        
        gestureLockView = (GestureLock)findViewById(R.id.cbs_user_gesturepassword_password);
        
        // No correct gestures are given to the widget; the two entries are compared by this
        // activity's touch listener instead.
        gestureLockView.setAdapter(new GestureLock.GestureLockAdapter() {
			
			@Override
			public int getUnmatchedBoundary() {
				return 0;
			}
			
			@Override
			public int[] getCorrectGestures() {
				return new int[0];
			}
			
			@Override
			public int getDepth() {
				return 3;
			}

			@Override
			public GestureLockView getGestureLockViewInstance(Context context, int pos) {
				return new MyStyleLockView(context);
			}
			
			@Override
			public int getBlockGapSize() {
				return 80;
			}
		});
        
        gestureLockView.setOnGestureEventListener(new GestureLock.OnGestureEventListener() {
			@Override
			public void onUnmatchedExceedBoundary() {
				
			}
			@Override
			public void onGestureEvent(boolean matched) {
			}
			@Override
			public void onBlockSelected(int pos) {
				// Selections made at step 2 fall through both branches, so touches during a save
				// leave the stored gestures unchanged.
				if (step == 0) {
					firstGestureIds.add(pos);
				} else if (step == 1) {
					confirmGestureIds.add(pos);
				}
			}
		});
        
        gestureLockView.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// The listener returns false, so the event is not consumed and the widget still
				// handles the same touches itself.
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					// The widget is cleared for the confirmation, but firstGestureIds is kept for
					// the comparison.
					if (step == 0) {
						step = 1;
						gestureLockView.clear();
						Toast.show("请再次输入密码");
					} else if (step == 1) {
						// Moving to step 2 before comparing means further releases do nothing
						// while the save is running.
						step = 2;
						StringBuilder firstGesture = new StringBuilder();
						for (int pos : firstGestureIds) {
							// Each position becomes one character offset from '0', so positions 0,
							// 4, 8 give "048"; both entries are encoded the same way before
							// comparing.
							firstGesture.append((char)('0' + pos));
						}
						StringBuilder confirmGesture = new StringBuilder();
						for (int pos : confirmGestureIds) {
							confirmGesture.append((char)('0' + pos));
						}
						// An empty gesture is refused like a mismatch.
						if (firstGesture.length() == 0 || !firstGesture.toString().equals(confirmGesture.toString())) {
							Toast.show("两次输入密码不一致,请重新输入新密码");
				        	gestureLockView.clear();
							step = 0;
							firstGestureIds.clear();
							confirmGestureIds.clear();
						} else {
							loadingView.startLoading();
							updatePassword(confirmGesture.toString());
						}
					}
				}
				return false;
			}
        });
        
        Toast.show("请输入新密码");
    }
    
	/**
	 * Success sets RESULT_OK and finishes. A failure or an exception clears the widget and both
	 * lists and returns to step 0, so the user starts the whole entry again.
	 */
	private void updatePassword(String password) {
        UserModule.setSetting("gesturepassword", password, new ModuleHandler() {
			
			@Override
			public void onSuccess(Object entity) {
				loadingView.stopLoading();
				setResult(RESULT_OK);
				ForgotModifyGesturePasswordActivity.this.finish();
			}
			
			@Override
			public void onFailure(int code, String message) {
				Toast.show("密码设置失败, 请重新输入密码");
				step = 0;
	        	gestureLockView.clear();
				firstGestureIds.clear();
				confirmGestureIds.clear();
				loadingView.stopLoading();
			}
			
			@Override
			public void onException(Exception e) {
				Toast.show("密码设置失败, 请重新输入密码");
				step = 0;
	        	gestureLockView.clear();
				firstGestureIds.clear();
				confirmGestureIds.clear();
				loadingView.stopLoading();
			}
		});
	}
}
