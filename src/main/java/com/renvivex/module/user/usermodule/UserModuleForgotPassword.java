/*
 * Resets the password of the named user using a verify code. start sends a form-encoded PUT with
 * the processed new password and the code. On 201 it passes the result to the module handler;
 * otherwise it reports the status and the result text. Unlike the classes built on
 * ConnectedModuleBase, it neither reads nor writes the cached user.
 */
package com.renvivex.module.user.usermodule;

import android.content.Context;

import com.renvivex.applicationutils.Global;
import com.renvivex.applicationutils.network.CBSRequest;
import com.renvivex.module.user.ModuleBase;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.network.Request;
import com.renvivex.network.Response;
import com.renvivex.network.ResponseHandler;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

public class UserModuleForgotPassword extends ModuleBase {
    private static final String UrlTpl = "%s/user/api/v1/users/%s/password";

    private String username = null;
    private String password = null;
    private String verifyCode = null;
    /**
     * The handler is a raw ModuleHandler, so onSuccess receives whatever Object the response
     * result holds; no decoder is set on this request.
     */
    private ModuleHandler moduleHandler = null;

    public UserModuleForgotPassword(Context context, String username, String password, String verifyCode, ModuleHandler moduleHandler) {
        super(context);
        this.username = username;
        this.password = password;
        this.verifyCode = verifyCode;
        this.moduleHandler = moduleHandler;
    }

    @Override
    public void start() {
        // The new password goes through UserModule.getPassword before sending, as in the other
        // password forms, while the verify code is sent as given.
        RequestBody requestBody = new FormEncodingBuilder().add("newpassword", UserModule.getPassword(this.password)).add("verifycode", this.verifyCode).build();
        Request request = new CBSRequest(String.format(UserModuleForgotPassword.UrlTpl, Global.getServerHost(), this.username)).put(requestBody).setResponseHandler(new ResponseHandler() {
            @Override
            public void onResponse(Response response) {
                if (response.getCode() == 201) {
                    moduleHandler.onSuccess(response.getResult());
                } else {
                    moduleHandler.onFailure(response.getCode(), response.getResult().toString());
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
