/*
 * Posts the current user's settings to the server as one JSON object and reports the result to a
 * ModuleHandler. The constructor keeps a copy of the settings list. process maps each setting's
 * attribute to its value, serializes that map with Gson and posts it to the settings endpoint on
 * the configured host. Only status 201 counts as success; any other status goes to onFailure with
 * the code, and transport errors go to onException.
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
import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class UserModuleSetSettings extends ConnectedModuleBase{
	private List<Setting> settings;
	private ModuleHandler moduleHandler;
	private static final String UrlTpl=
			"%s/user/api/v1/users/{uid}/settings/heap";
	public UserModuleSetSettings(Context context,
			List<Setting> settings,ModuleHandler moduleHandler) {
		super(context);
		// Copying the list means later changes to the caller's list don't alter what gets sent.
		this.settings=new ArrayList<Setting>(settings);
		this.moduleHandler=moduleHandler;
	}
	@Override
	protected void process(User user) {
		// Hashtable throws NullPointerException on a null attribute or value, and when two
		// settings share an attribute the later one overwrites the earlier.
		Hashtable<String, String> input = new Hashtable<String, String>();		
		for(Setting setting:this.settings){
			input.put(setting.getAttr(), setting.getValue());
		}
		Gson gson = new Gson();
        RequestBody jsonBody = RequestBody.create(MediaType.parse("application/json"),gson.toJson(input));
        // String.format fills only the %s slot with the host, so the {uid} text reaches
        // CBSUserRequest exactly as written.
        Request request = new CBSUserRequest(String.format(UrlTpl, Global.getServerHost())
        		).post(jsonBody).setResponseHandler(new ResponseHandler() {
			
			@Override
			public void onResponse(Response response) {
				if(response.getCode()==201){
					moduleHandler.onSuccess(response.getResult());
				}else{
					
					moduleHandler.onFailure(response.getCode(), response.getResult().toString());
				}
				
			}
			
			@Override
			public void onException(Request request, Exception exception) {
				moduleHandler.onException(exception);
				
			}
		});
		
		httpClient.send(request);
		
	}

}
