/*
 * Checks a username against a verification code before a gesture password is reset. The get-code
 * button allows one send every 60 seconds and needs an 11-character trimmed username. The submit
 * button also needs a code that is not empty. It shows the loading view while
 * UserModule.verifyCode runs, and on success opens ForgotModifyGesturePasswordActivity and closes
 * this screen.
 */
package com.renvivex.module.user.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.log.L;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.ui.R;
import com.renvivex.utils.ui.LoadingFrameLayout;
import com.renvivex.utils.ui.Toast;
import com.renvivex.verifyservice.VerifyServiceHandler;

public class ForgotGesturePasswordActivity extends CBSActivity {
	private static final String TAG = ForgotGesturePasswordActivity.class
			.getName();
	
	/**
	 * Cooldown between sends, in seconds.
	 */
	private static final int VerifyCodeRetryInterval = 60;

	private LoadingFrameLayout loadingView;
	private EditText usernameView;
	private EditText verifycodeView;

	/**
	 * Zero means no code has been sent yet, so the first press always gets a negative time left.
	 */
	private long lastVerifyCodeTimestamp = 0L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cbs_user_forgotgesturepassword);
		loadingView = findViewById(R.id.forgotgesturepassword_loading);
		usernameView = findViewById(R.id.forgotgesturepassword_username);
		verifycodeView = findViewById(R.id.forgotgesturepassword_verifycode);

		findViewById(R.id.forgotgesturepassword_back).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						ForgotGesturePasswordActivity.this.finish();
					}
				});
		findViewById(R.id.forgotgesturepassword_getcode).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						long curtime = System.currentTimeMillis();
						// Integer division truncates: after 20,000 ms, (60000 - 20000) / 1000 = 40
						// seconds are left; after 59,500 ms the result is 0, so a resend is
						// allowed.
						int timeleft = (int) ((VerifyCodeRetryInterval*1000 - (curtime - lastVerifyCodeTimestamp)) / 1000);

						if (timeleft > 0) {
							Toast.show("验证码已发送, 请" + timeleft + "秒后再发送");
						} else {
							String username = usernameView.getText().toString().trim();
							if (username.length() != 11) {
								Toast.show("手机号不足11位");
							}
							else {
								UserModule.sendVerifyCode(username,
										new DefaultVerifyServiceHandler());
								Toast.show("验证码已发送, 请查收");
								// The cooldown starts when the request is made, so a failure later
								// reported through DefaultVerifyServiceHandler still blocks
								// resending for 60 seconds.
								lastVerifyCodeTimestamp = System
										.currentTimeMillis();
							}
						}
					}
				});
		findViewById(R.id.forgotgesturepassword_submit).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						String username = usernameView.getText().toString()
								.trim();
						if (username.length() != 11) {
							Toast.show("手机号不足11位");
						}
						else {
							String verifyCode = verifycodeView.getText().toString().trim();
							// The code is only checked for being non-empty; the server call
							// decides whether it is correct.
							if (verifyCode.length() < 1) {
								Toast.show("请填写验证码");
							} else {
								// Each of the three callbacks stops the loading view, so it never
								// stays on after the call ends.
								loadingView.startLoading();
								UserModule.verifyCode(username, verifyCode, new ModuleHandler() {

									@Override
									public void onSuccess(Object entity) {
										loadingView.stopLoading();
										Intent intent = new Intent(ForgotGesturePasswordActivity.this, ForgotModifyGesturePasswordActivity.class);
										ForgotGesturePasswordActivity.this.startActivity(intent);
										// Finishing means Back from the next screen does not
										// return here.
										ForgotGesturePasswordActivity.this.finish();
									}

									@Override
									public void onFailure(int code, String message) {
										// Failure code 999 shows the message as received; any
										// other code shows a generic retry toast.
										if (code == 999) {
											Toast.show(message);
										} else {
											Toast.show("验证失败，请重试");
										}
										loadingView.stopLoading();
									}

									@Override
									public void onException(Exception e) {
										Toast.show("验证失败，请重试");
										loadingView.stopLoading();
									}

								});
							}
						}
					}
				});
	}

	/**
	 * Callback for sendVerifyCode: a received code is only logged, without its value, and a send
	 * failure shows the message as a toast.
	 */
	protected class DefaultVerifyServiceHandler implements
			VerifyServiceHandler {
		public void onCodeReceived(String code) {
			L.e(TAG, "verify code received");
		}

		public void onFailure(int code, String message) {
			Toast.show(message);
		}
	}

}
