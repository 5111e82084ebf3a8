/*
 * Screen for resetting a forgotten password. The user enters an 11-digit phone number as the user
 * name, asks for an SMS code, then submits that code with a new password. onClick serves the back,
 * get-code and submit buttons. Code requests are spaced by the time of the last send, kept in
 * lastVerifyCodeTimestamp. The submit calls UserModule.forgotPassword behind a loading overlay and
 * closes the screen with RESULT_OK on success.
 */
package com.renvivex.module.user.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.applicationutils.network.ErrorResponse;
import com.renvivex.log.L;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.ui.R;
import com.renvivex.utils.F;
import com.renvivex.utils.ui.LoadingFrameLayout;
import com.renvivex.utils.ui.Toast;
import com.renvivex.verifyservice.VerifyServiceHandler;

/**
 * Sets a new login password for a user name (a phone number) with a verify code sent to it.
 */
public class ForgotPasswordActivity extends CBSActivity implements View.OnClickListener {
	private static final String TAG = ForgotPasswordActivity.class.getName();
	/**
	 * Seconds that must pass between two code requests.
	 */
	private static final int VerifyCodeRetryInterval = 60;
	/**
	 * Minimum length of the new password after trimming.
	 */
	private static final int PasswordLength = 6;
	/**
	 * 0 means no code has been sent yet, so the first request always passes the wait check because
	 * the time since 0 is far beyond 60 s.
	 */
	private long lastVerifyCodeTimestamp = 0;
	private EditText userNameView;
	private EditText verifyCodeView;
	private EditText passwordView;
	private LoadingFrameLayout loadingView;

	protected int getContentView() {
		return R.layout.cbs_user_forgotpassword;
	}

	/**
	 * Blocks direct calls so that a subclass chooses its layout by overriding getContentView.
	 * onCreate goes through the super version instead.
	 */
	@Override
	public void setContentView(int layoutResID) {
		throw new RuntimeException("can not call this method directly, override getContentView() instead");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The result stays canceled unless a reset succeeds.
		setResult(RESULT_CANCELED);
		super.setContentView(getContentView());

		userNameView = (EditText) findViewById(R.id.cbs_user_forgotpassword_username);
		verifyCodeView = (EditText) findViewById(R.id.cbs_user_forgotpassword_verifycode);
		passwordView = (EditText) findViewById(R.id.cbs_user_forgotpassword_password);
		loadingView = (LoadingFrameLayout) findViewById(R.id.cbs_user_forgotpassword_loading);
		findViewById(R.id.cbs_user_forgotpassword_back).setOnClickListener(this);
		findViewById(R.id.cbs_user_forgotpassword_getverifycode).setOnClickListener(this);
		findViewById(R.id.cbs_user_forgotpassword_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Read once for all three buttons. It is trimmed so that surrounding spaces don't count
		// toward the 11 digits.
		final String username = userNameView.getText().toString().trim();
		if (v.getId() == R.id.cbs_user_forgotpassword_back) {
			finish();
		} else if (v.getId() == R.id.cbs_user_forgotpassword_getverifycode) {
			// Whole seconds left of the wait, truncated. If a code was sent 45.5 s ago, (60000 -
			// 45500) / 1000 = 14 and the toast says 14. At 59.5 s it gives 500 / 1000 = 0, so a
			// new code may be sent.
			int timeleft = (int) ((VerifyCodeRetryInterval * 1000 - (System.currentTimeMillis() - lastVerifyCodeTimestamp)) / 1000);
			if (timeleft > 0) {
				Toast.show("验证码已发送, 请" + timeleft + "秒后再发送");
			} else if (username.length() != 11) {
				Toast.show("手机号不足11位");
			} else {
				UserModule.sendVerifyCode(username, new VerifyServiceHandler() {
					@Override
					public void onCodeReceived(String code) {
						L.e(TAG, "verify code received");
					}

					@Override
					public void onFailure(int code, String message) {
						Toast.show(message);
					}
				});
				// The toast and the timestamp are set right away, without waiting for the server.
				// A later failure shows its own toast, but the wait still applies.
				Toast.show("验证码已发送, 请查收");
				lastVerifyCodeTimestamp = System.currentTimeMillis();
			}
		} else if (v.getId() == R.id.cbs_user_forgotpassword_submit) {
			String verifyCode = verifyCodeView.getText().toString().trim();
			String password = passwordView.getText().toString().trim();
			if (username.length() != 11) {
				Toast.show("手机号不足11位");
			} else if (verifyCode.length() < 1) {
				Toast.show("请填写验证码");
			} else if (password.length() < PasswordLength) {
				Toast.show("密码长度不能小于" + PasswordLength + "位");
			} else {
				loadingView.startLoading();
				UserModule.forgotPassword(username, password, verifyCode, new ModuleHandler() {
					@Override
					public void onSuccess(Object entity) {
						Toast.show("密码已重置, 请登录");
						// RESULT_OK tells the caller the password changed. The overlay is left on
						// because the screen closes.
						setResult(RESULT_OK);
						finish();
					}

					@Override
					public void onFailure(int code, String message) {
						loadingView.stopLoading();
						try {
							// Shows the server's own error text when the body parses as an
							// ErrorResponse. Any parse failure falls back to the generic retry
							// message.
							Toast.show(F.getGson().fromJson(message, ErrorResponse.class).getErrorMsg());
						} catch (Exception e) {
							Toast.show("重置失败, 请重试");
						}
						L.w(TAG, "code: " + code + "\tmessage: " + message);
					}

					@Override
					public void onException(Exception e) {
						loadingView.stopLoading();
						Toast.show("重置失败, 请重试");
						L.w(TAG, "", e);
					}
				});
			}
		}
	}
}
