/*
 * Fetches the current user's profile and refreshes the cached user with it. process receives a
 * user from ConnectedModuleBase and puts that user's numeric id into the URL. It has the body
 * decoded as a User and, on success, copies the cached token onto that user. Only then does it
 * replace the cached user and call the handler.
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

public class UserModuleGetInformation extends ConnectedModuleBase {
    /**
     * The %d needs an integral id. For example, host H and id 42 give
     * H/user/api/v1/users/42/informations.
     */
    private static final String UrlTpl = "%s/user/api/v1/users/%d/informations";

    private ModuleHandler<User> moduleHandler = null;

    public UserModuleGetInformation(Context context, ModuleHandler<User> moduleHandler) {
        super(context);
        this.moduleHandler = moduleHandler;
    }

    @Override
    protected void process(User user) {
        Request request = new CBSUserRequest(String.format(UserModuleGetInformation.UrlTpl, Global.getServerHost(), user.getId())).setDecoder(new GsonDecoder(User.class)).setResponseHandler(new ResponseHandler() {
            @Override
            public void onResponse(Response response) {
                // The user is stored before the handler runs, so the handler already sees the new
                // cached user. Any status other than 200, or a 200 without a user, is a failure.
                if (response.getCode() == 200 && response.getResult() != null) {
                    User user = (User) response.getResult();
                    // keep the current user's token on the updated user
                    if (UserModule.getUser() != null) {
                        user.setToken(UserModule.getUser().getToken());
                    }
                    UserModule.setUser(user);
                    moduleHandler.onSuccess(user);
                } else {
                    // String.valueOf stops a failure with no body from throwing: a null result is
                    // passed on as the text "null".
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
