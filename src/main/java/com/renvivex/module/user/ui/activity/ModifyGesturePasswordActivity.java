/*
 * Lets the user replace the stored gesture password in three passes on the same lock view: the old
 * gesture, the new one, then the new one again. The block-selection listener appends each touched
 * position to the list chosen by `step`, and the touch listener advances `step` on each finger
 * lift. On the third lift the three lists become digit strings, new and confirmation are compared,
 * and only then is the stored "gesturepassword" setting fetched and compared with the old gesture
 * before updatePassword saves the new string. A wrong old gesture or any failed call clears all
 * three lists and restarts at step 0, while a mismatched confirmation restarts at step 1.
 */
package com.renvivex.module.user.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.Setting;
import com.renvivex.module.user.ui.R;
import com.renvivex.utils.ui.LoadingFrameLayout;
import com.renvivex.utils.ui.Toast;
import com.sevenheaven.gesturelock.GestureLock;
import com.sevenheaven.gesturelock.GestureLockView;
import com.sevenheaven.gesturelock.widget.MyStyleLockView;

import java.util.ArrayList;
import java.util.List;

public class ModifyGesturePasswordActivity extends CBSActivity {

    private LoadingFrameLayout loadingView;

    private GestureLock gestureLockView;
    /**
     * Positions from step 0, in the order they were touched; they are kept through steps 1 and 2
     * so the final check can compare them with the stored setting.
     */
    private List<Integer> oldGestureIds = new ArrayList<Integer>();
    private List<Integer> newGestureIds = new ArrayList<Integer>();
    private List<Integer> confirmGestureIds = new ArrayList<Integer>();
    /**
     * 0 collects the old gesture, 1 the new one, and any larger value the confirmation; only the
     * touch listener advances it, and the reset paths set it back to 0 or 1.
     */
    private int step = 0;

    protected int getContentView() {
        return R.layout.cbs_user_gesturepassword;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Throwing here means a layout can only come from getContentView(); onCreate reaches the
        // real method through super.setContentView.
        throw new RuntimeException("can not call this method directly, override getContentView() instead");
    }

    @Override
    protected boolean enableGesture() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(getContentView());

        // Set before anything else so that leaving by the back button, or any path that ends
        // without saving, reports RESULT_CANCELED; only a successful save in updatePassword
        // changes it.
        setResult(RESULT_CANCELED);

        loadingView = (LoadingFrameLayout) findViewById(R.id.cbs_user_gesturepassword_loading);
        findViewById(R.id.cbs_user_gesturepassword_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        gestureLockView = (GestureLock) findViewById(R.id.cbs_user_gesturepassword_password);
        // The adapter gives no correct gesture, so the view's own matching is not relied on and
        // the activity compares the gestures itself.
        gestureLockView.setAdapter(new GestureLock.GestureLockAdapter() {
            @Override
            public int getDepth() {
                return 3;
            }

            @Override
            public int[] getCorrectGestures() {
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
            public void onBlockSelected(int position) {
                // Each position goes to the list of the pass in progress; because step changes
                // only on finger lift, one stroke always lands in a single list.
                if (step == 0) {
                    oldGestureIds.add(position);
                } else if (step == 1) {
                    newGestureIds.add(position);
                } else {
                    confirmGestureIds.add(position);
                }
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

                // Only a lift ends a pass; down and move events fall through to the return below
                // without touching step.
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    if (step == 0) {

                        // Clearing resets only the drawn path. oldGestureIds is kept for the final
                        // check.
                        step = 1;
                        gestureLockView.clear();
                        Toast.show("请输入新密码");

                    } else if (step == 1) {

                        step = 2;
                        gestureLockView.clear();
                        Toast.show("请再次输入密码");

                    } else {

                        StringBuilder oldGesture = new StringBuilder();
                        for (Integer position : oldGestureIds) {
                            // Each id becomes one char offset from '0'. For example, ids 0,
                            // 4, 8 give "048", and an id of 10 gives ':'.
                            oldGesture.append((char) ('0' + position));
                        }

                        // Encoded the same way as the old gesture, so two strings are equal only
                        // when the same blocks were touched in the same order.
                        StringBuilder newGesture = new StringBuilder();
                        for (Integer position : newGestureIds) {
                            newGesture.append((char) ('0' + position));
                        }

                        StringBuilder confirmGesture = new StringBuilder();
                        for (Integer position : confirmGestureIds) {
                            confirmGesture.append((char) ('0' + position));
                        }

                        // Only new and confirmation are compared locally, and an empty new gesture
                        // is refused like a mismatch. The old gesture is checked against the
                        // stored "gesturepassword" setting.
                        if (newGesture.length() > 0 && newGesture.toString().equals(confirmGesture.toString())) {

                            // The loading view stays up across both asynchronous calls; each
                            // failure callback and the save's success stop it.
                            loadingView.startLoading();
                            UserModule.getSetting("gesturepassword", new ModuleHandler<Setting>() {

                                @Override
                                public void onSuccess(Setting setting) {

                                    // If no setting came back or getValue() returns null, this
                                    // counts as a wrong old gesture.
                                    if (setting == null || !oldGesture.toString().equals(setting.getValue())) {

                                        Toast.show("原密码不正确,请重新输入原密码");

                                        // Restarting at step 0 with all lists cleared makes the
                                        // user redraw the old gesture, so no positions from this
                                        // attempt carry into the next one.
                                        step = 0;
                                        gestureLockView.clear();

                                        oldGestureIds.clear();
                                        newGestureIds.clear();
                                        confirmGestureIds.clear();

                                        loadingView.stopLoading();

                                    } else {
                                        // Loading is not stopped here because updatePassword's
                                        // callbacks stop it once the save finishes.
                                        updatePassword(newGesture.toString());
                                    }
                                }

                                @Override
                                public void onFailure(int code, String message) {

                                    // A failed read of the setting is handled like a wrong old
                                    // gesture: full reset to step 0.
                                    Toast.show("密码设置失败, 请重新输入原密码");

                                    step = 0;
                                    gestureLockView.clear();

                                    oldGestureIds.clear();
                                    newGestureIds.clear();
                                    confirmGestureIds.clear();

                                    loadingView.stopLoading();
                                }

                                @Override
                                public void onException(Exception exception) {

                                    Toast.show("密码设置失败, 请重新输入原密码");

                                    step = 0;
                                    gestureLockView.clear();

                                    oldGestureIds.clear();
                                    newGestureIds.clear();
                                    confirmGestureIds.clear();

                                    loadingView.stopLoading();
                                }
                            });

                        } else {
                            Toast.show("两次输入密码不一致,请重新输入新密码");
                            gestureLockView.clear();
                            // The old gesture in oldGestureIds is kept, so only the new gesture and its
                            // confirmation are entered again.
                            step = 1;
                            newGestureIds.clear();
                            confirmGestureIds.clear();
                        }
                    }
                }
                // Returning false leaves the event unconsumed, so the lock view still receives it
                // to draw the path and report block selections.
                return false;
            }
        });

        // Opening prompt for step 0, the old gesture.
        Toast.show("请输入原密码");
    }

    /**
     * Stores the encoded gesture under the same key that was just read; on success it stops
     * loading, reports RESULT_OK and closes, and on failure or exception it resets to step 0 like
     * a wrong old gesture.
     */
    private void updatePassword(final String password) {
        UserModule.setSetting("gesturepassword", password, new ModuleHandler() {
            @Override
            public void onSuccess(Object entity) {

                loadingView.stopLoading();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(int code, String message) {

                Toast.show("密码设置失败, 请重新输入原密码");

                step = 0;
                gestureLockView.clear();

                oldGestureIds.clear();
                newGestureIds.clear();
                confirmGestureIds.clear();

                loadingView.stopLoading();
            }

            @Override
            public void onException(Exception exception) {

                Toast.show("密码设置失败, 请重新输入原密码");

                step = 0;
                gestureLockView.clear();

                oldGestureIds.clear();
                newGestureIds.clear();
                confirmGestureIds.clear();

                loadingView.stopLoading();
            }
        });
    }
}
