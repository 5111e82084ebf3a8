package com.renvivex.network;

import com.renvivex.log.L;

/**
 * Splits a reply: a 2xx goes to onSuccess with the decoded entity (or the body string when no
 * decoder is set), any other code to onFailure with the code and the body string.
 */
public abstract class SimpleResponseHandler<T> implements ResponseHandler {

	private static final String TAG = SimpleResponseHandler.class.getName();

	public abstract void onSuccess(T entity);

	public abstract void onFailure(int code, String message);

	@SuppressWarnings("unchecked")
	@Override
	public void onResponse(Response response) {
		if (response.isSuccessful()) {
			onSuccess((T) response.getResult());
		} else {
			onFailure(response.getCode(), response.getResult().toString());
		}
	}

	@Override
	public void onException(Request request, Exception e) {
		L.e(TAG, "", e);
	}
}
