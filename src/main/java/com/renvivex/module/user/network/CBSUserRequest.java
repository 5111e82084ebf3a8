/*
 * Builds CBS API requests that carry the current user's token and id as headers, and can fill the
 * user id into the URL. The headers are read from UserModule when the object is constructed, while
 * the "{uid}" placeholder is filled only when build runs. Every response handler is wrapped so
 * that a 403 with error number 4031 triggers UserModule.connect. After a successful connect, a
 * fresh copy of the request is resent through this instance's own HttpClient.
 */
package com.renvivex.module.user.network;

import com.renvivex.applicationutils.Global;
import com.renvivex.applicationutils.network.CBSRequest;
import com.renvivex.applicationutils.network.ErrorResponse;
import com.renvivex.log.L;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.User;
import com.renvivex.network.HttpClient;
import com.renvivex.network.Request;
import com.renvivex.network.Response;
import com.renvivex.network.ResponseHandler;
import com.google.gson.Gson;

/**
 * <p>
 * 功能:CBS API Request with User/Token support 
 * </p>
 * @Filename: CBSUserRequest.java
 */
public class CBSUserRequest extends CBSRequest {

	private static final String TAG = CBSUserRequest.class.getName();
	public static final String Mark="{uid}";
	public static final String CBSAUTHORIZATION="CBSAUTHORIZATION";
	public static final String CBSUSERID="USER-ID";
	/**
	 * Keeps the raw URL with its placeholder, because build overwrites the builder's URL; setUrl
	 * updates it so build never substitutes into a stale template.
	 */
	private String urlTpl="";
	
	/**
	 * Each instance clones the global client; the resend after reconnecting goes through this
	 * client.
	 */
	private HttpClient httpClient=Global.getHttpClient().clone();
	
	public CBSUserRequest(CBSUserRequest copy){
		super(copy);
		this.urlTpl = copy.urlTpl;
		// The copy rereads the current user instead of copying headers, so a request cloned after
		// reconnecting carries the refreshed token.
		if(UserModule.getUser()!=null){
			this.header(CBSAUTHORIZATION, UserModule.getUser().getToken());
			this.header(CBSUSERID, ""+UserModule.getUser().getId());
		}else{
			L.e(TAG, "user is null");
		}
	}
	
	public CBSUserRequest(String url) {
		super(url);
		this.urlTpl = url;
		httpClient.setDebug(UserModule.isDebug());
		if(UserModule.getUser()!=null){
			this.header(CBSAUTHORIZATION, UserModule.getUser().getToken());
			this.header(CBSUSERID, ""+UserModule.getUser().getId());
		}else{
			L.e(TAG, "user is null");
		}
	}
	@Override
	public Request setUrl(String url){
		this.urlTpl=url;
		return super.setUrl(url);
	}
	
	@Override
	public com.squareup.okhttp.Request build(){
		// For example, template "/users/{uid}/orders" with user id 42 becomes "/users/42/orders";
		// with no user, the builder URL is left unchanged.
		if(this.urlTpl.contains(Mark)){
			if(UserModule.getUser()!=null){
					this.builder.url(this.urlTpl.replace(Mark, ""+UserModule.getUser().getId()));
			}else{
				L.e(TAG, "user is null");
			}
		}
		return super.build();
	}
	
	@Override
	public Request setResponseHandler(ResponseHandler responseHandler) {
		return super.setResponseHandler(new UserResponseHandler(responseHandler));
	}

	class UserResponseHandler implements ResponseHandler{
		
		private ResponseHandler outHandler;
		
		public UserResponseHandler(ResponseHandler responseHandler){
			this.outHandler=responseHandler;
		}
		/* (non-Javadoc)
		 * @see com.renvivex.network.ResponseHandler#onResponse(com.renvivex.network.Response)
		 */
		@Override
		public void onResponse(final Response response) {
			
			// Only a 403 whose body parses to error number 4031 is intercepted; any other response
			// goes straight to the caller's handler.
			if(response.getCode()==403){
				Gson gson=new Gson();
				ErrorResponse errorResponse=gson.fromJson(response.getResult().toString(), ErrorResponse.class);
				// 4031: token expired, reconnect and resend the request
				if(errorResponse!=null && errorResponse.getErrorNo()==4031){
					UserModule.connect(new ModuleHandler<User>() {

						@Override
						public void onSuccess(User entity) {
							try {
								Request request=CBSUserRequest.this.clone();
								httpClient.send(request);
							} catch (CloneNotSupportedException e) {
								L.e(TAG, "", e);
							}
						}

						// If reconnecting fails or throws, the caller receives the original 403
						// response.
						@Override
						public void onFailure(int code, String msg) {
							outHandler.onResponse(response);
						}

						@Override
						public void onException(Exception e) {
							outHandler.onResponse(response);
						}
					});
				}else{
					this.outHandler.onResponse(response);
				}
			}else{
				this.outHandler.onResponse(response);
			}
		
		}

		/* (non-Javadoc)
		 * @see com.renvivex.network.ResponseHandler#onException(com.renvivex.network.Request, java.lang.Exception)
		 */
		@Override
		public void onException(Request request, Exception e) {
			this.outHandler.onException(request, e);
		}

	}

	@Override
	protected Request clone() throws CloneNotSupportedException {
		// Uses the copy constructor rather than Object.clone, so the auth headers reflect the user
		// at clone time.
		return new CBSUserRequest(this);
	}
	
}
