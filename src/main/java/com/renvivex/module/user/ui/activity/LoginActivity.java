/*
 * Login screen that sends a user name and password to UserModule.login and returns RESULT_OK to
 * the caller when login succeeds, or when registration through UserModuleUI.register succeeds. The
 * result starts as RESULT_CANCELED, so going back or any other exit without success reads as not
 * logged in. A loading overlay covers the form while the login request runs, and a checkbox
 * toggles whether the password is visible. The layout comes from getContentView, because
 * setContentView throws.
 */
package com.renvivex.module.user.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.application.activity.CBSActivityResultHandler;
import com.renvivex.application.activity.CBSSimpleActivityResultHandler;
import com.renvivex.log.L;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.User;
import com.renvivex.module.user.ui.R;
import com.renvivex.module.user.ui.UserModuleUI;
import com.renvivex.utils.ui.LoadingFrameLayout;
import com.renvivex.utils.ui.Toast;

/**
 * 登录界面
 *
 */
public class LoginActivity extends CBSActivity implements View.OnClickListener, CheckBox.OnCheckedChangeListener {

	private static final String TAG = LoginActivity.class.getName();

	private EditText userNameView;

	private EditText passwordView;

	private CheckBox showPasswordView;

	private LoadingFrameLayout loadingView;

	protected int getContentView() {
		return R.layout.cbs_user_login;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The result stays cancelled until a login or a registration succeeds.
		setResult(RESULT_CANCELED);
		super.setContentView(getContentView());

		userNameView = (EditText) findViewById(R.id.cbs_user_login_username);
		passwordView = (EditText) findViewById(R.id.cbs_user_login_password);
		showPasswordView = (CheckBox) findViewById(R.id.cbs_user_login_showpassword);
		loadingView = (LoadingFrameLayout) findViewById(R.id.cbs_user_login_loading);

		findViewById(R.id.cbs_user_login_back).setOnClickListener(this);
		findViewById(R.id.cbs_user_login_forgotpassword).setOnClickListener(this);
		findViewById(R.id.cbs_user_login_register).setOnClickListener(this);
		findViewById(R.id.cbs_user_login_submit).setOnClickListener(this);

		showPasswordView.setOnCheckedChangeListener(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		throw new RuntimeException("can not call this method directly, override getContentView() instead");
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.cbs_user_login_back) {

			/**
			 * 退出activity, 用户未登录
			 */
			finish();

		} else if (viewId == R.id.cbs_user_login_submit) {

			// The overlay is stopped only on failure or exception; on success it stays up, because
			// the activity finishes.
			loadingView.startLoading();
			// Both fields are trimmed, so leading or trailing spaces in the user name or password
			// are dropped before sending.
			UserModule.login(userNameView.getText().toString().trim(), passwordView.getText().toString().trim(), new ModuleHandler<User>() {
				@Override
				public void onSuccess(User result) {

					setResult(RESULT_OK);
					finish();
				}

				@Override
				public void onFailure(int code, String message) {

					loadingView.stopLoading();
					// Every failure code shows the same wrong-credentials message; the code and
					// message go only to the log.
					Toast.show("用户名或密码错误, 请重新登录");
					L.e(TAG, "code: " + code + "\tmessage: " + message);
				}

				@Override
				public void onException(Exception e) {

					loadingView.stopLoading();
					Toast.show("登录失败, 请重新登录");
					L.e(TAG, "", e);
				}
			});

		} else if (viewId == R.id.cbs_user_login_forgotpassword) {

			// The forgot-password result is ignored, and the user stays on this screen to log in.
			UserModuleUI.forgotPassword(this, new CBSActivityResultHandler() {
				@Override
				public void onActivityResult(int requestCode, int result, Intent data) {
					
				}
			});

		} else if (viewId == R.id.cbs_user_login_register) {

			// A successful registration is reported to the caller as RESULT_OK, the same as a
			// login.
			UserModuleUI.register(this, new CBSSimpleActivityResultHandler() {
				@Override
				public void onSuccess(int requestCode, Intent data) {
					setResult(RESULT_OK);
					finish();
				}
				@Override
				public void onCancel(int requestCode, Intent data) {
					
				}
			});
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			// Switches between visible and masked password input; the lines after it put the
			// cursor back at the end of the text.
			passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		} else {
			passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		Editable passwordText = passwordView.getText();
		Selection.setSelection(passwordText, passwordText.length());
	}
}
