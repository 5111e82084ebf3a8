/*
 * Wraps every response handler set on the request, so a 412 reply whose JSON body has error number
 * 4123 opens the login screen instead of reaching the caller. After a successful login, a clone of
 * the request is sent again. If login is cancelled, the original 412 response goes to the wrapped
 * handler. The CBSActivity passed in is shared by clones and holds this request as an activity
 * result handler while login is open.
 */
package com.renvivex.module.user.ui.network;

import android.content.Intent;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.application.activity.CBSActivityResultHandler;
import com.renvivex.application.activity.CBSSimpleActivityResultHandler;
import com.renvivex.applicationutils.Global;
import com.renvivex.applicationutils.network.ErrorResponse;
import com.renvivex.log.L;
import com.renvivex.module.user.network.CBSUserRequest;
import com.renvivex.module.user.ui.UserModuleUI;
import com.renvivex.network.HttpClient;
import com.renvivex.network.Request;
import com.renvivex.network.Response;
import com.renvivex.network.ResponseHandler;
import com.google.gson.Gson;

// 需要登录授权处理的Request
public class CBSUserUIRequest extends CBSUserRequest implements
		CBSActivityResultHandler {

	private final static String TAG = CBSUserUIRequest.class.getName();

	private CBSActivity context;

	public CBSUserUIRequest(CBSActivity context, String url) {
		super(url);
		this.context = context;
	}

	/**
	 * Copy constructor used by clone; the copy keeps the same activity.
	 */
	public CBSUserUIRequest(CBSUserUIRequest request) {
		super(request);
		this.context = request.context;
	}

	@Override
	public Request setResponseHandler(ResponseHandler responseHandler) {
		// Each handler given is wrapped, so every response of this request passes the 412 check
		// before reaching it.
		return super.setResponseHandler(new UserUIResponseHandler(
				responseHandler));
	}

	@Override
	protected Request clone() throws CloneNotSupportedException {
		return new CBSUserUIRequest(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	// 处理412错误
	class UserUIResponseHandler implements ResponseHandler {

		private ResponseHandler outHandler;

		public UserUIResponseHandler(ResponseHandler handler) {
			this.outHandler = handler;
		}

		@Override
		public void onResponse(final Response response) {
			// Any other status, an error number other than 4123, or a body that parses to null
			// goes straight to the wrapped handler.
			if (response.getCode() == 412) {
				Gson gson = new Gson();
				ErrorResponse errorResponse = gson.fromJson(response
						.getResult().toString(), ErrorResponse.class);
				// 用户未登录
				if (errorResponse != null && errorResponse.getErrorNo() == 4123) {
					context.addActivityResultHandler(CBSUserUIRequest.this);
					UserModuleUI.login(context, new CBSSimpleActivityResultHandler() {
						@Override
						public void onSuccess(int requestCode, Intent data) {
							context.removeActivityResultHandler(CBSUserUIRequest.this);
							// The retry goes through a fresh copy of the global client, set to the
							// UI module's debug flag. A CloneNotSupportedException from cloning
							// the request is only logged.
							HttpClient httpClient = Global.getHttpClient()
									.clone();
							httpClient.setDebug(UserModuleUI.isDebug());

							try {
								Request request = CBSUserUIRequest.this
										.clone();
								httpClient.send(request);
							} catch (CloneNotSupportedException e) {
								L.e(TAG, "", e);
							}
						}

						@Override
						public void onCancel(int requestCode, Intent data) {
							context.removeActivityResultHandler(CBSUserUIRequest.this);
							outHandler.onResponse(response);
						}
					});
				} else {
					outHandler.onResponse(response);
				}
			} else {
				outHandler.onResponse(response);
			}
		}

		@Override
		public void onException(Request request, Exception e) {
			outHandler.onException(request, e);
		}
	}
}
