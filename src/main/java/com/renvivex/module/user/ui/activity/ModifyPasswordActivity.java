/*
 * Changes the account password from a form with the old password and the new one typed twice.
 * onCreate closes the screen with RESULT_CANCELED and a "message" extra when there is no
 * registered user. Submit checks the two new fields locally, then calls UserModule.modifyPassword
 * and finishes with RESULT_OK on success. A failure message is read as a JSON ErrorResponse to
 * show its text, and is logged either way.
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

public class ModifyPasswordActivity extends CBSActivity implements View.OnClickListener {
    private static final String TAG = ModifyPasswordActivity.class.getName();
    /**
     * Minimum length in characters, measured after trimming.
     */
    private static final int PasswordLength = 6;
    private LoadingFrameLayout loadingView;
    private EditText oldPasswordView;
    private EditText newPasswordView;
    private EditText newPasswordView2;

    protected int getContentView() {
        return R.layout.cbs_user_modifypassword;
    }

    @Override
    public void setContentView(int layoutResID) {
        throw new RuntimeException("can not call this method directly, override getContentView() instead");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the user check so that an early finish reports cancelled even without the
        // message extra.
        setResult(RESULT_CANCELED);

        super.setContentView(getContentView());

        oldPasswordView = (EditText) findViewById(R.id.cbs_user_modifypassword_oldpassword);
        newPasswordView = (EditText) findViewById(R.id.cbs_user_modifypassword_newpassword);
        newPasswordView2 = (EditText) findViewById(R.id.cbs_user_modifypassword_newpassword2);
        loadingView = (LoadingFrameLayout) findViewById(R.id.cbs_user_modifypassword_loading);

        findViewById(R.id.cbs_user_modifypassword_back).setOnClickListener(this);
        findViewById(R.id.cbs_user_modifypassword_submit).setOnClickListener(this);

        User user = UserModule.getUser();
        // The views and listeners are already set up before this check, and finish() does not
        // return from onCreate, so the method still runs to its end.
        if (user == null || !user.isRegistered()) {
            Intent intent = new Intent();
            intent.putExtra("message", "用户尚未注册");
            setResult(RESULT_CANCELED, intent);

            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cbs_user_modifypassword_back) {

            finish();

        } else if (v.getId() == R.id.cbs_user_modifypassword_submit) {
            String pwd1 = newPasswordView.getText().toString().trim();
            String pwd2 = newPasswordView2.getText().toString().trim();
            // Lengths are taken after trim, so "abc123  " counts as 6 characters and passes, while
            // "abc12" with spaces around it counts as 5 and fails.
            if (pwd1.length() < PasswordLength || pwd2.length() < PasswordLength) {
                Toast.show("密码长度不得小于" + PasswordLength + "位");
            } else if (pwd1.equals("") || pwd2.equals("")) {
                Toast.show("密码不能为空");
            } else if (!pwd1.equals(pwd2)) {
                Toast.show("两次密码输入不一致");
            } else {
                loadingView.startLoading();
                // The old password is trimmed too, and the new one is read again from the first
                // field with the same trim, so it matches pwd1.
                UserModule.modifyPassword(oldPasswordView.getText().toString().trim(), newPasswordView.getText().toString().trim(), new ModuleHandler() {
                    @Override
                    public void onSuccess(Object entity) {
                        // Loading is left running because the activity closes right after.
                        setResult(RESULT_OK);
                        Toast.show("修改成功");
                        finish();
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        loadingView.stopLoading();
                        try {
                            // If the message is not JSON of that shape, or parsing yields null,
                            // the exception is caught and no toast appears; the log line below
                            // still runs.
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
}
