/*
 * Registers a new account on a worker thread and reports the outcome on the main thread. The
 * constructor picks a login listener and prepares a cloned HTTP client. doInBackground asks the
 * listener whether to go on, then sends a blocking PATCH with the new username, password and
 * verify code. It caches the returned user and calls afterLogin. onPostExecute sorts the returned
 * value into one of three private callbacks that forward to the module handler, and only the
 * success path reaches the login listener's loginFinished.
 */
package com.renvivex.module.user.usermodule;

import android.content.Context;
import android.os.AsyncTask;

import com.renvivex.applicationutils.Global;
import com.renvivex.log.L;
import com.renvivex.module.user.LoginListener;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.User;
import com.renvivex.module.user.network.CBSUserRequest;
import com.renvivex.network.HttpClient;
import com.renvivex.network.Request;
import com.renvivex.network.Response;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.runtimecache.RuntimeCache;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;

/**
 * Runs registration off the main thread. doInBackground returns a value whose type tells
 * onPostExecute the outcome: Boolean, Response, Exception or User (null when the body held none).
 */
public class RegisterModule extends AsyncTask {

        /**
         * String.format fills only the %s, with the server host, so the {uid} text stays in the
         * URL exactly as written.
         */
        private static final String UrlTpl = "%s/user/api/v1/users/{uid}";
        private static final String TAG = RegisterModule.class.getName();

        private String username = null;
        private String password = null;
        private String verifyCode = null;
        private LoginListener loginListener = null;
        private ModuleHandler<User> moduleHandler = null;
        protected HttpClient httpClient = null;
        protected RuntimeCache runtimeCache = null;

        public RegisterModule(Context context, String username, String password, String verifyCode, LoginListener loginListener, ModuleHandler<User> moduleHandler) {
            super();
            this.runtimeCache = new RuntimeCache(context, "cbs_user");
            // The debug flag from UserModule is set on the client returned by clone rather than on
            // the one Global hands out.
            this.httpClient = Global.getHttpClient().clone();
            this.httpClient.setDebug(UserModule.isDebug());
            this.username = username;
            this.password = password;
            this.verifyCode = verifyCode;
            // The caller's listener wins. If it is null, the default register listener is used,
            // and if that is also null, the default login listener is used. That one may itself be
            // null, so every later use of loginListener checks for null.
            if (loginListener == null) {
                if (UserModule.getDefaultRegisterLoginListener() == null) {
                    this.loginListener = UserModule.getDefaultLoginListener();
                } else {
                    this.loginListener = UserModule.getDefaultRegisterLoginListener();
                }
            } else {
                this.loginListener = loginListener;
            }
            this.moduleHandler = moduleHandler;
        }

        @Override
        protected Object doInBackground(Object... params) {
            User user;
            try {
                // If the listener vetoes, the task ends before any request is built. The false is
                // boxed to Boolean, which onPostExecute reports as code 999.
                if (loginListener != null && !loginListener.beforeLogin()) {
                    return false;
                }
                RequestBody requestBody = new FormEncodingBuilder().add("newusername", this.username)
                        .add("oldpassword", UserModule.getPassword(""))
                        .add("newpassword", UserModule.getPassword(this.password))
                        .add("verifycode", this.verifyCode)
                        .build();

                Request request = new CBSUserRequest(String.format(RegisterModule.UrlTpl, Global.getServerHost()))
                        .setDecoder(new GsonDecoder(User.class)).patch(requestBody);
                // sendSync blocks this worker thread until the server replies or an IOException is
                // thrown.
                Response response = this.httpClient.sendSync(request);
                // Only 201 counts as success. Any other status hands the whole Response to
                // onPostExecute, which reports its code and its result as text.
                if(response.getCode() != 201){
                    return response;
                }
                user = (User) response.getResult();
                // A 201 with an empty body leaves user null, so nothing is cached and afterLogin
                // still receives null. onPostExecute then reports that null result as 998
                // "unknown".
                if (user != null) {
                    UserModule.setUser(user);
                }
            } catch (IOException e) {
                L.e(TAG, "", e);
                return e;
            }

            if (loginListener != null) {
                loginListener.afterLogin(user);
            }

            return user;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result == null) {
                onFailure(998, "unknown");
            } else if (result.getClass().isAssignableFrom(Boolean.class)) {
                onFailure(999, "before login failed");
            } else if (result.getClass().isAssignableFrom(Response.class)) {
                Response response = (Response) result;
                onFailure(response.getCode(), response.getResult().toString());
            } else if (result instanceof Exception) {
                onException((Exception) result);
            } else if (result.getClass().isAssignableFrom(User.class)) {
                onSuccess((User) result);
            } else {
                onFailure(998, "unknown");
            }
        }

        /**
         * Runs on the main thread, and the login listener hears loginFinished before the module
         * handler gets the user.
         */
        private void onSuccess(User user) {
            if (loginListener != null) {
                loginListener.loginFinished(user);
            }
            if (moduleHandler != null) {
                moduleHandler.onSuccess(user);
            }
        }

        /**
         * Failures and exceptions go only to the module handler; the login listener is not told of
         * them.
         */
        private void onFailure(int code, String message) {
            if (moduleHandler != null) {
                moduleHandler.onFailure(code, message);
            }
        }

        private void onException(Exception e) {
            if (moduleHandler != null) {
                moduleHandler.onException(e);
            }
        }
    }
