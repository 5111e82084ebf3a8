package com.renvivex.network;

/**
 * Receives the result of HttpClient.send on the main thread.
 */
public interface ResponseHandler {
	public void onResponse(Response response);

	public void onException(Request request, Exception e);
}
