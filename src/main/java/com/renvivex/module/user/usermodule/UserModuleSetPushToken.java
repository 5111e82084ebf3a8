/*
 * Registers a push token for the current user. process posts the token with a fixed device type.
 * On 201 it hands the handler the token it sent rather than anything taken from the reply; any
 * other status becomes a failure carrying the status and the result text.
 */
package com.renvivex.module.user.usermodule;

import android.content.Context;

import com.renvivex.applicationutils.Global;
import com.renvivex.module.user.ConnectedModuleBase;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.entity.User;
import com.renvivex.module.user.network.CBSUserRequest;
import com.renvivex.network.Request;
import com.renvivex.network.Response;
import com.renvivex.network.ResponseHandler;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

public class UserModuleSetPushToken extends ConnectedModuleBase {

    private static final String UrlTpl = "%s/user/api/v1/users/{uid}/pushtoken";

    /**
     * The handler is a raw ModuleHandler, so onSuccess accepts the String token without a type
     * parameter.
     */
    private ModuleHandler moduleHandler = null;
    private String pushToken = "";

    public UserModuleSetPushToken(Context context, String pushToken, ModuleHandler moduleHandler) {
        super(context);
        this.pushToken = pushToken;
        this.moduleHandler = moduleHandler;
    }

    @Override
    protected void process(User user) {
        RequestBody requestBody = new FormEncodingBuilder().add("pushtoken", this.pushToken)
                .add("devicetype", "0")
                .build();
        Request request = new CBSUserRequest(String.format(UserModuleSetPushToken.UrlTpl, Global.getServerHost())).post(requestBody).setResponseHandler(new ResponseHandler() {
            @Override
            public void onResponse(Response response) {
                if (response.getCode() == 201) {
                    // The token passed to the handler is the field set in the constructor, not
                    // anything parsed from the reply.
                    moduleHandler.onSuccess(pushToken);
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
