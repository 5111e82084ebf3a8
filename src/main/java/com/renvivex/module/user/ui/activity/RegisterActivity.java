/*
 * Runs the phone-number registration screen. It checks that the username is 11 characters,
 * confirms through UserModule.checkUser that the account is new, and only then requests a
 * verification code, at most once per retry interval. It then submits username, password and code
 * to UserModule.register. The result stays RESULT_CANCELED unless registration succeeds.
 * Subclasses supply the layout through getContentView and switch on the second password field
 * through needPwd2.
 */
package com.renvivex.module.user.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.applicationutils.network.ErrorResponse;
import com.renvivex.log.L;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.User;
import com.renvivex.module.user.ui.R;
import com.renvivex.utils.F;
import com.renvivex.utils.ui.LoadingFrameLayout;
import com.renvivex.utils.ui.Toast;
import com.renvivex.verifyservice.VerifyServiceHandler;

public class RegisterActivity extends CBSActivity implements View.OnClickListener {

	private final static String	TAG						= RegisterActivity.class
		.getName();
	/**
	 * Epoch milliseconds of the last code request. Starting at 0 makes the first cooldown value
	 * negative, so the first request is never blocked.
	 */
	private long				lastVerifyCodeTimestamp	= 0;
	private static final int	VerifyCodeRetryInterval	= 60;
	private static final int	PasswordLength			= 6;
	private EditText			userNameView;
	private EditText			passwordView;
	private EditText			verifyCodeView;
	private EditText			passwordView2;
	private LoadingFrameLayout	loadingView;

	/**
	 * Subclass hook: when true, the second password field is shown and must match the first.
	 */
	protected boolean needPwd2() {
		return false;
	}

	protected int getContentView() {
		return R.layout.cbs_user_register;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so that back, finish or a system close all report RESULT_CANCELED, unless the
		// register success callback replaces it.
		setResult(Activity.RESULT_CANCELED);
		// Calls the superclass directly because this class's own setContentView override throws.
		super.setContentView(getContentView());

		userNameView = (EditText)findViewById(R.id.cbs_user_register_username);
		passwordView = (EditText)findViewById(R.id.cbs_user_register_password);
		passwordView2 = (EditText)findViewById(R.id.cbs_user_register_password2);
		verifyCodeView = (EditText)findViewById(R.id.cbs_user_register_verifycode);
		loadingView = (LoadingFrameLayout)findViewById(R.id.cbs_user_register_loading);
		findViewById(R.id.cbs_user_register_back).setOnClickListener(this);
		findViewById(R.id.cbs_user_register_getverifycode)
			.setOnClickListener(this);
		findViewById(R.id.cbs_user_register_submit).setOnClickListener(this);

		if (needPwd2()) {
			passwordView2.setVisibility(View.VISIBLE);
		} else {
			passwordView2.setVisibility(View.GONE);
		}

		// A user who is already registered leaves at once with RESULT_CANCELED and a message extra
		// for the caller.
		User user = UserModule.getUser();
		if (user != null && user.isRegistered()) {
			Intent intent = new Intent();
			intent.putExtra("message", "用户已经注册");
			setResult(Activity.RESULT_CANCELED, intent);
			finish();
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		throw new RuntimeException("can not call this method directly, "
			+ "override getContentView() instead");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cbs_user_register_back) {
			finish();
		} else if (v.getId() == R.id.cbs_user_register_getverifycode) {
			long curtime = System.currentTimeMillis();
			// Seconds of cooldown left, truncated by integer division. At 15,500 ms after the last
			// send this gives (60000 - 15500) / 1000 = 44. At 59,500 ms it gives 0, so a new
			// request is allowed.
			int timeleft = (int)((VerifyCodeRetryInterval * 1000 - (curtime - lastVerifyCodeTimestamp)) / 1000);

			if (timeleft > 0) {
				Toast.show("验证码已发送, 请" + timeleft + "秒后再发送");
				return;
			}

			String username = userNameView.getText().toString().trim();
			if (username.length() != 11) {
				Toast.show("手机号不足11位");
				return;
			}

			UserModule.checkUser(username, new ModuleHandler<Boolean>() {
				@Override
				public void onSuccess(Boolean exists) {
					if (exists) {
						Toast.show("用户已存在");
						return;
					}

					UserModule.sendVerifyCode(username, new DefaultVerifyServiceHandler());
					Toast.show("验证码已发送, 请查收");
					// The cooldown starts only here, so a failed existence check or an existing
					// user leaves the button free at once. Any later send failure arrives through
					// DefaultVerifyServiceHandler.onFailure.
					lastVerifyCodeTimestamp = System.currentTimeMillis();
				}

				@Override
				public void onFailure(int code, String message) {
					L.w(TAG, "code: " + code + "\tmessage: "
						+ message);
				}

				@Override
				public void onException(Exception e) {
					L.w(TAG, "", e);
				}
			});
		} else if (v.getId() == R.id.cbs_user_register_submit) {
			String username = userNameView.getText().toString().trim();
			if (username.length() != 11) {
				Toast.show("手机号不足11位");
				return;
			}

			String pwd1 = passwordView.getText().toString().trim(), pwd2 = passwordView2.getText()
				.toString()
				.trim();
			if (needPwd2()) {
				// With the second field on, both trimmed entries need at least PasswordLength
				// characters and must be equal.
				if (pwd1.length() < PasswordLength
					|| pwd2.length() < PasswordLength) {
					Toast.show("密码长度不能小于" + PasswordLength + "位");
					return;
				} else if (pwd1.equals("") || pwd2.equals("")) {
					Toast.show("密码不能为空");
					return;
				} else if (!pwd1.equals(pwd2)) {
					Toast.show("两次密码输入不一致");
					return;
				}
			} else {
				if (pwd1.length() < PasswordLength) {
					Toast.show("密码长度不能小于" + PasswordLength + "位");
					return;
				} else if (pwd1.equals("")) {
					Toast.show("密码不能为空");
					return;
				}
			}

			// Loading is stopped in the failure and exception callbacks; on success the activity
			// finishes instead.
			loadingView.startLoading();
			// Username and password are read again and trimmed; the verify code is sent as typed,
			// without trimming.
			UserModule.register(userNameView.getText()
				.toString()
				.trim(), passwordView.getText().toString().trim(), verifyCodeView.getText()
				.toString(), new ModuleHandler<User>() {
				@Override
				public void onSuccess(User entity) {
					setResult(Activity.RESULT_OK);
					finish();
				}

				@Override
				public void onFailure(int code, String message) {
					// Parses the failure message as a JSON ErrorResponse to show its text. If
					// parsing throws, no toast appears and only the log records the failure.
					try {
						ErrorResponse errorResponse = F.getGson()
							.fromJson(message, ErrorResponse.class);
						Toast.show(errorResponse.getErrorMsg());
					} catch (Exception e) {
					}
					loadingView.stopLoading();
					L.w(TAG, "code: " + code + "\tmessage: "
						+ message);
				}

				@Override
				public void onException(Exception e) {
					loadingView.stopLoading();
					Toast.show("注册错误, 请重启应用后重试");
					L.w(TAG, "", e);
				}
			});
		}
	}

	/**
	 * Callback for sendVerifyCode: a received code is only logged, and a failure message is shown
	 * as a toast.
	 */
	protected class DefaultVerifyServiceHandler implements VerifyServiceHandler {
		@Override
		public void onCodeReceived(String code) {
			L.e(TAG, "verify code received");
		}

		@Override
		public void onFailure(int code, String message) {
			Toast.show(message);
		}
	}

	private static class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	}
}
