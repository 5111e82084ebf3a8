/*
 * Asks the server whether a username exists, using a HEAD request, and turns the status into a
 * Boolean for the module handler. A 200 means true, a 404 means false, and anything else is a
 * failure carrying the status and the result text. start fills the URL with the server host and
 * username and sends it asynchronously through the inherited httpClient.
 */
package com.renvivex.module.user.usermodule;

import android.content.Context;

import com.renvivex.applicationutils.Global;
import com.renvivex.applicationutils.network.CBSRequest;
import com.renvivex.module.user.ModuleBase;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.network.Request;
import com.renvivex.network.Response;
import com.renvivex.network.ResponseHandler;

public class UserModuleCheckUser extends ModuleBase {
    private static final String UrlTpl = "%s/user/api/v1/usernames/%s";

    private String username = null;
    private ModuleHandler<Boolean> moduleHandler = null;

    public UserModuleCheckUser(Context context, String username, ModuleHandler<Boolean> moduleHandler) {
        super(context);
        this.username = username;
        this.moduleHandler = moduleHandler;
    }

    @Override
    public void start() {
        Request request = new CBSRequest(String.format(UserModuleCheckUser.UrlTpl, Global.getServerHost(), this.username)).head().setResponseHandler(new ResponseHandler() {
            @Override
            public void onResponse(Response response) {
                // The answer comes from the status code alone, so a 404 becomes onSuccess(false),
                // not onFailure.
                if (response.getCode() == 200) {
                    moduleHandler.onSuccess(true);
                } else if (response.getCode() == 404) {
                    moduleHandler.onSuccess(false);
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
