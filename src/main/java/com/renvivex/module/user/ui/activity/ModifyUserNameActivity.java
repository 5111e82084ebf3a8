/*
 * Changes the username, which must be an 11-character phone number, using the account password and
 * a verification code. The get-code button is rate-limited by lastVerifyCodeTimestamp, and it asks
 * UserModule.checkUser whether the number is taken before requesting a code. Submit sends
 * password, new username and code to UserModule.modifyUsername and finishes with RESULT_OK on
 * success. onCreate closes the screen with RESULT_CANCELED and a "message" extra when there is no
 * registered user.
 */
package com.renvivex.module.user.ui.activity;

import android.content.Intent;
import android.os.Bundle;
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

public class ModifyUserNameActivity extends CBSActivity implements View.OnClickListener {
    private static final String TAG = ModifyUserNameActivity.class.getName();
    /**
     * Seconds a user must wait between code requests.
     */
    private static final int VerifyCodeRetryInterval = 60;
    private LoadingFrameLayout loadingView;
    private EditText passwordView;
    private EditText verifyCodeView;
    private EditText userNameView;
    /**
     * Starts at 0, so the first request is allowed; it is set only after a code request has been
     * issued for a free number.
     */
    private long lastVerifyCodeTimestamp = 0;

    protected int getContentView() {
        return R.layout.cbs_user_modifyusername;
    }

    @Override
    public void setContentView(int layoutResID) {
        throw new RuntimeException("can not call this method directly, override getContentView() instead");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setResult(RESULT_CANCELED);

        super.setContentView(getContentView());

        passwordView = (EditText) findViewById(R.id.cbs_user_modifyusername_password);
        userNameView = (EditText) findViewById(R.id.cbs_user_modifyusername_username);
        verifyCodeView = (EditText) findViewById(R.id.cbs_user_modifyusername_verifycode);
        loadingView = (LoadingFrameLayout) findViewById(R.id.cbs_user_modifyusername_loading);

        findViewById(R.id.cbs_user_modifyusername_back).setOnClickListener(this);
        findViewById(R.id.cbs_user_modifyusername_getverifycode).setOnClickListener(this);
        findViewById(R.id.cbs_user_modifyusername_submit).setOnClickListener(this);

        User user = UserModule.getUser();
        if (user == null || !user.isRegistered()) {
            Intent intent = new Intent();
            intent.putExtra("message", "用户尚未注册");
            setResult(RESULT_CANCELED, intent);

            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cbs_user_modifyusername_back) {

            finish();

        } else if (v.getId() == R.id.cbs_user_modifyusername_getverifycode) {
            long curtime = System.currentTimeMillis();
            // Integer division truncates. A code sent 20,500 ms ago gives (60000 − 20500) / 1000 =
            // 39 seconds left, while one sent 59,500 ms ago gives 500 / 1000 = 0, so a new request
            // is allowed.
            int timeleft = (int) ((VerifyCodeRetryInterval * 1000 - (curtime - lastVerifyCodeTimestamp)) / 1000);
            if (timeleft > 0) {
                Toast.show("验证码已发送, 请" + timeleft + "秒后再发送");
            } else {
                final String username = userNameView.getText().toString().trim();
                // Only the length is checked, so any 11 characters pass this test.
                if (username.length() != 11) {
                    Toast.show("手机号不足11位");
                } else {
                    // The check runs asynchronously and the cooldown starts only inside its
                    // success callback, so taps made before it answers are not blocked by the
                    // timer.
                    UserModule.checkUser(username, new ModuleHandler<Boolean>() {
                        @Override
                        public void onSuccess(Boolean exists) {
                            if (exists) {
                                Toast.show("用户已存在");
                            } else {
                                // The toast and timestamp follow the call at once rather than
                                // waiting for a result; a failed send reports through
                                // DefaultVerifyServiceHandler.onFailure.
                                UserModule.sendVerifyCode(username, new DefaultVerifyServiceHandler());
                                Toast.show("验证码已发送, 请查收");
                                lastVerifyCodeTimestamp = System.currentTimeMillis();
                            }
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            // A failed existence check is only logged; no toast is shown and the
                            // timestamp is unchanged, so the user can ask again right away.
                            L.w(TAG, "code: " + code + "\tmessage: " + message);
                        }

                        @Override
                        public void onException(Exception exception) {
                            L.w(TAG, "", exception);
                        }
                    });
                }
            }
        } else if (v.getId() == R.id.cbs_user_modifyusername_submit) {
            // Submit repeats only the length check; whether the number is free is left to
            // modifyUsername.
            String username = userNameView.getText().toString().trim();
            if (username.length() != 11) {
                Toast.show("手机号不足11位");
            } else {
                loadingView.startLoading();
                // Password and username are trimmed, but the verification code is passed as typed.
                UserModule.modifyUsername(passwordView.getText().toString().trim(), userNameView.getText().toString().trim(), verifyCodeView.getText().toString(), new ModuleHandler<User>() {
                    @Override
                    public void onSuccess(User entity) {
                        // Loading is left running because the activity closes right after.
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        loadingView.stopLoading();
                        try {
                            // Same handling as on the password screen: a message that does not
                            // parse gives no toast but is still logged below.
                            ErrorResponse errorResponse = F.getGson().fromJson(message, ErrorResponse.class);
                            Toast.show(errorResponse.getErrorMsg());
                        } catch (Exception e) {
                            // message is not an error response; it is still logged below
                        }

                        L.w(TAG, "code: " + code + "\tmessage: " + message);
                    }

                    @Override
                    public void onException(Exception exception) {
                        loadingView.stopLoading();
                        L.w(TAG, "", exception);
                    }
                });
            }
        }
    }

    /**
     * Callback for sendVerifyCode; the code arriving here is not put into verifyCodeView, so the
     * user types it in.
     */
    protected class DefaultVerifyServiceHandler implements VerifyServiceHandler {
        @Override
        public void onCodeReceived(String verifyCode) {
            // the code itself is not written to the log
            L.e(TAG, "verify code received");
        }

        @Override
        public void onFailure(int code, String message) {
            // The service's message is shown as it is.
            Toast.show(message);
        }
    }
}
