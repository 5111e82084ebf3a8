/*
 * Changes the current user's username. process builds a form-encoded PATCH with the current
 * password (passed through UserModule.getPassword), the new username and a verify code, and asks
 * for a User back. On a 201 with a user, it stores that user as the cached user before telling the
 * handler. Other replies become failures carrying the status and the result as text.
 */
package com.renvivex.module.user.usermodule;

import android.content.Context;

import com.renvivex.applicationutils.Global;
import com.renvivex.module.user.ConnectedModuleBase;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.User;
import com.renvivex.module.user.network.CBSUserRequest;
import com.renvivex.network.Request;
import com.renvivex.network.Response;
import com.renvivex.network.ResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

public class UserModuleModifyUsername extends ConnectedModuleBase {
    private static final String UrlTpl = "%s/user/api/v1/users/{uid}";

    private ModuleHandler<User> moduleHandler = null;
    /**
     * The constructor takes the password first, then the username, then the verify code. Swapping
     * the first two String arguments at a call site still compiles but sends the password as the
     * new username.
     */
    private String password = "";
    private String username = "";
    private String verifyCode = "";

    public UserModuleModifyUsername(Context context, String password, String username, String verifyCode, ModuleHandler<User> moduleHandler) {
        super(context);
        this.password = password;
        this.username = username;
        this.verifyCode = verifyCode;
        this.moduleHandler = moduleHandler;
    }

    @Override
    protected void process(User user) {
        // The password is sent as oldpassword, and, unlike UserModuleModifyPassword, the form has
        // no newpassword field.
        RequestBody requestBody = new FormEncodingBuilder().add("oldpassword", UserModule.getPassword(this.password))
                .add("newusername", this.username)
                .add("verifycode", this.verifyCode)
                .build();

        Request request = new CBSUserRequest(String.format(UserModuleModifyUsername.UrlTpl, Global.getServerHost())).setDecoder(new GsonDecoder(User.class)).patch(requestBody).setResponseHandler(new ResponseHandler() {
            @Override
            public void onResponse(Response response) {
                // Only 201 with a user counts as success. The returned user replaces the cached one
                // before the handler is called.
                if (response.getCode() == 201 && response.getResult() != null) {
                    User user = (User) response.getResult();
                    UserModule.setUser(user);
                    moduleHandler.onSuccess(user);
                } else {
                    // String.valueOf turns a null result into the text "null" instead of throwing.
                    moduleHandler.onFailure(response.getCode(), String.valueOf(response.getResult()));
                }
            }

            @Override
            public void onException(Request request, Exception e) {
                moduleHandler.onException(e);
            }
        });
        this.httpClient.send(request);
    }
}
