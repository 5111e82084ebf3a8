/*
 * Updates profile fields of the current user. process copies into the form only those fields of
 * the supplied User that are set, then sends them as a PATCH whose reply is decoded as a User. On
 * a 201 with a user, it copies the cached token onto the returned user, caches that user and calls
 * the handler. All form values come from the User given to the constructor (this.user), not from
 * the process parameter of the same name.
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

public class UserModuleSetInformation extends ConnectedModuleBase {
    private static final String UrlTpl = "%s/user/api/v1/users/{uid}/information";

    private ModuleHandler<User> moduleHandler = null;
    /**
     * Must not be null, because process calls its getters without a check.
     */
    private User user = null;

    public UserModuleSetInformation(Context context, User user, ModuleHandler<User> moduleHandler) {
        super(context);
        this.user = user;
        this.moduleHandler = moduleHandler;
    }

    @Override
    protected void process(User user) {
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();

        // Null and empty strings are both skipped, so an empty value is never sent. For example,
        // nickname "" and realname "X" put only realname into the form.
        if (this.user.getNickName() != null && !this.user.getNickName().equals("")) {
            formEncodingBuilder.add("nickname", this.user.getNickName());
        }
        if (this.user.getRealName() != null && !this.user.getRealName().equals("")) {
            formEncodingBuilder.add("realname", this.user.getRealName());
        }
        // -1 marks an unset sex; any other int is sent as its decimal text, so 1 becomes "1".
        if (this.user.getSex() != -1) {
            formEncodingBuilder.add("sex", "" + this.user.getSex());
        }
        // Birthday is checked only for null, so an empty birthday string is still sent.
        if (this.user.getBirthday() != null) {
            formEncodingBuilder.add("birthday", this.user.getBirthday());
        }
        if (this.user.getAvatar() != null && !this.user.getAvatar().equals("")) {
            formEncodingBuilder.add("avatar", this.user.getAvatar());
        }
        if (this.user.getHomeImage() != null && !this.user.getHomeImage().equals("")) {
            formEncodingBuilder.add("homeimage", this.user.getHomeImage());
        }

        // If no field is set, the form is empty and the PATCH is still sent.
        RequestBody requestBody = formEncodingBuilder.build();
        Request request = new CBSUserRequest(String.format(UserModuleSetInformation.UrlTpl, Global.getServerHost())).setDecoder(new GsonDecoder(User.class)).patch(requestBody).setResponseHandler(new ResponseHandler() {
            @Override
            public void onResponse(Response response) {
                if (response.getCode() == 201 && response.getResult() != null) {
                    User modifiedUser = (User) response.getResult();
                    // keep the current user's token on the updated user
                    if (UserModule.getUser() != null) {
                        modifiedUser.setToken(UserModule.getUser().getToken());
                    }
                    UserModule.setUser(modifiedUser);
                    moduleHandler.onSuccess(modifiedUser);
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
