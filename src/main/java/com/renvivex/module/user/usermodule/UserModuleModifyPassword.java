/*
 * Changes the current user's password. process sends a form-encoded PATCH with the old and new
 * passwords, each passed through UserModule.getPassword, and asks for the reply to be decoded as a
 * User. On a 201 with a user, it replaces the cached user before calling the handler. Any other
 * reply becomes a failure carrying its status and the result as text.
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

public class UserModuleModifyPassword extends ConnectedModuleBase {
    /**
     * Same template as RegisterModule and UserModuleModifyUsername; only the form fields differ
     * between these PATCH requests.
     */
    private static final String UrlTpl = "%s/user/api/v1/users/{uid}";

    private String oldPassword = "";
    private String newPassword = "";
    private ModuleHandler<User> moduleHandler = null;

    public UserModuleModifyPassword(Context context, String oldPassword, String newPassword, ModuleHandler<User> moduleHandler) {
        super(context);
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.moduleHandler = moduleHandler;
    }

    @Override
    protected void process(User user) {
        // Both fields go through the same getPassword call, so the old and new values are encoded
        // alike.
        RequestBody requestBody = new FormEncodingBuilder().add("oldpassword", UserModule.getPassword(this.oldPassword))
                .add("newpassword", UserModule.getPassword(this.newPassword))
                .build();

        Request request = new CBSUserRequest(String.format(UserModuleModifyPassword.UrlTpl, Global.getServerHost())).setDecoder(new GsonDecoder(User.class)).patch(requestBody).setResponseHandler(new ResponseHandler() {
            @Override
            public void onResponse(Response response) {
                // Only 201 with a user counts as success. The cached user is replaced before the
                // handler is told.
                if (response.getCode() == 201 && response.getResult() != null) {
                    User user = (User) response.getResult();
                    // Unlike the information updates, this one copies no token onto the returned
                    // user before caching it.
                    UserModule.setUser(user);
                    moduleHandler.onSuccess(user);
                } else {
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
