/*
 * Reads one named setting of the current user. process formats the server host and the setting
 * name into the URL and asks for the body to be decoded as a Setting. On 200 it passes that
 * Setting to the handler; otherwise it reports the status and the result text.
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

public class UserModuleGetSetting extends ConnectedModuleBase {
    /**
     * The first %s takes the host and the second takes settingName, while {uid} stays in the URL
     * as literal text.
     */
    private static final String UrlTpl = "%s/user/api/v1/users/{uid}/settings/%s";

    private ModuleHandler<Setting> moduleHandler = null;
    /**
     * Defaults to empty, but the constructor always overwrites it. A null name would be formatted
     * into the URL as the text "null".
     */
    private String settingName = "";

    public UserModuleGetSetting(Context context, String settingName, ModuleHandler<Setting> moduleHandler) {
        super(context);
        this.settingName = settingName;
        this.moduleHandler = moduleHandler;
    }

    @Override
    protected void process(User user) {
        Request request = new CBSUserRequest(String.format(UserModuleGetSetting.UrlTpl, Global.getServerHost(), this.settingName)).setDecoder(new GsonDecoder(Setting.class)).setResponseHandler(new ResponseHandler() {
            @Override
            public void onResponse(Response response) {
                if (response.getCode() == 200) {
                    Setting setting = (Setting) response.getResult();
                    moduleHandler.onSuccess(setting);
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
