/*
 * Fetches the current user's settings as a list. process sends a request to the settings URL with
 * a decoder built from a Gson TypeToken for List<Setting>. On 200 it hands the decoded list to the
 * handler; otherwise it reports the status and the result text.
 */
package com.renvivex.module.user.usermodule;

import android.content.Context;

import com.renvivex.applicationutils.Global;
import com.renvivex.module.user.ConnectedModuleBase;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.entity.Setting;
import com.renvivex.module.user.entity.User;
import com.renvivex.module.user.network.CBSUserRequest;
import com.renvivex.network.Request;
import com.renvivex.network.Response;
import com.renvivex.network.ResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class UserModuleGetSettings extends ConnectedModuleBase {
    private static final String UrlTpl = "%s/user/api/v1/users/{uid}/settings";

    private ModuleHandler<List<Setting>> moduleHandler = null;

    public UserModuleGetSettings(Context context, ModuleHandler<List<Setting>> moduleHandler) {
        super(context);
        this.moduleHandler = moduleHandler;
    }

    @Override
    protected void process(User user) {
        // The anonymous TypeToken subclass captures the generic type List<Setting>, which a plain
        // class literal cannot express, so Gson can build Setting objects for each element.
        Request request = new CBSUserRequest(String.format(UserModuleGetSettings.UrlTpl, Global.getServerHost())).setDecoder(new GsonDecoder(new TypeToken<List<Setting>>() {
        }.getType())).setResponseHandler(new ResponseHandler() {
            @Override
            public void onResponse(Response response) {
                if (response.getCode() == 200) {
                    // The cast is unchecked; it holds only while the decoder above is the
                    // List<Setting> one.
                    List<Setting> settings = (List<Setting>) response.getResult();
                    moduleHandler.onSuccess(settings);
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
