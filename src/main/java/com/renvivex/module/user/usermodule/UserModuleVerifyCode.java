/*
 * Checks a verification code for a phone number with the server, but only when that number equals
 * the current user's name. On a match, process sends a CBSRequest whose three callbacks each pass
 * straight through to the handler. On a mismatch the handler gets failure 999 at once and no
 * request is sent.
 */
package com.renvivex.module.user.usermodule;

import android.content.Context;
import android.net.Uri;

import com.renvivex.applicationutils.Global;
import com.renvivex.applicationutils.network.CBSRequest;
import com.renvivex.module.user.ConnectedModuleBase;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.entity.User;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;

public class UserModuleVerifyCode extends ConnectedModuleBase {
	private String phone;
	private String verifyCode;
	private ModuleHandler handler;
	/**
	 * Placeholders are filled in the order host, code, phone, which matches the argument order in
	 * process.
	 */
	private final static String UrlTpl=
			"%s/verify/api/v1/code?code=%s&phone=%s";

	public UserModuleVerifyCode(Context context, String phone,
			String verifyCode,
			ModuleHandler handler) {
		super(context);
		this.phone=phone;
		this.verifyCode=verifyCode;
		this.handler=handler;
	}

	@Override
	protected void process(User user) {
		// The comparison uses equals, so the phone must match the user name exactly, case
		// included, and nothing is trimmed.
		if(!user.getUserName().equals(this.phone)){
			this.handler.onFailure(999, "用户名不匹配");
		}else{
			// The code and phone go, encoded, into the query string after the host. Every callback
			// is passed straight to the module handler.
			Request request = new CBSRequest(String.format(UrlTpl,
					Global.getServerHost(),Uri.encode(this.verifyCode), Uri.encode(this.phone)))
					.setResponseHandler(new SimpleResponseHandler() {
						
						@Override
						public void onSuccess(Object result) {
							handler.onSuccess(result);
							
						}
						
						@Override
						public void onFailure(int code, String message) {
							handler.onFailure(code, message);
							
						}
						
						@Override
						public void onException(Request request, Exception exception) {
							handler.onException(exception);
							
						}
					});
			// This is the only place a request is sent, so a mismatch never reaches the network.
			httpClient.send(request);
		}
		
	}

}
