/*
 * Gets the current user for a caller: it reuses the user cached in UserModule, or connects when
 * none is cached. Failed or exceptional connects are reported to the caller and then retried
 * through a Handler after growing delays, up to a fixed number of tries.
 */
package com.renvivex.yusen.utils;

import android.os.Handler;
import android.os.Message;

import com.renvivex.log.L;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.User;

public class AutoLoginTask {
    private static final String TAG = AutoLoginTask.class.getName();
    private ModuleHandler<User> moduleHandler;
    /**
     * Counts failures over the whole life of this instance and is never reset, so the retry limit
     * applies across all start calls, not per call.
     */
    private int failCount = 0;
    /**
     * Handler() binds to the Looper of the thread that builds this object, so the task must be
     * created on a thread with a Looper, and retries run on that thread.
     */
    private ResendHandler resendHandler = new ResendHandler();
    private LoginModuleHandler loginModuleHandler = new LoginModuleHandler();

    /**
     * With a cached user the callback fires at once, on the calling thread; otherwise the result
     * arrives through LoginModuleHandler. Retries call this again, so a user cached in the
     * meantime ends them.
     */
    public void start(ModuleHandler<User> moduleHandler) {
        User user = UserModule.getUser();
        this.moduleHandler = moduleHandler;
        if (user == null) {
            UserModule.connect(loginModuleHandler);
        } else {
            moduleHandler.onSuccess(user);
        }
    }

    private class ResendHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            start(moduleHandler);
        }
    }

    private class LoginModuleHandler implements ModuleHandler<User> {

        @Override
        public void onSuccess(User entity) {
            if (moduleHandler != null) {
                moduleHandler.onSuccess(entity);
            }
        }

        @Override
        public void onFailure(int code, String message) {
            L.e(TAG, "code: " + code + "\tmessage: " + message);
            if (moduleHandler != null) {
                moduleHandler.onFailure(code, message);
            }
            failCount++;
            // Delay grows by 5 seconds per failure: 5 s after the first, 30 s after the sixth. The
            // seventh failure schedules nothing, so there are at most seven attempts.
            if (failCount < 7) {
                resendHandler.sendEmptyMessageDelayed(0, failCount * 5000);
            }
        }

        @Override
        public void onException(Exception e) {
            L.e(TAG, "", e);
            if (moduleHandler != null) {
                moduleHandler.onException(e);
            }
            failCount++;
            if (failCount < 7) {
                resendHandler.sendEmptyMessageDelayed(0, failCount * 5000);
            }
        }
    }
}
