/*
 * Wraps one OkHttpClient, turns a Request into an okhttp request, runs it, and converts the reply
 * into a Response through toResponse, which both send and sendSync use. For send, okhttp's
 * callback runs off the main thread. Each outcome, reply or failure, is posted through a Handler
 * on the main looper to the request's ResponseHandler, if it has one. The debug flag, shared by
 * all paths, logs each request line, each reply with its body and each failure.
 */
package com.renvivex.network;

import android.os.Handler;
import android.os.Looper;

import com.renvivex.log.L;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;

/**
 * Sends Requests with okhttp. send delivers the handler's callbacks on the main thread; sendSync
 * blocks the calling thread and returns the Response.
 */
public class HttpClient implements Cloneable {

	private static final String TAG = HttpClient.class.getName();

	private OkHttpClient client;
	private boolean debug = false;

	public HttpClient() {
		this.client = new OkHttpClient();
	}

	/**
	 * A copy with its own settings; it shares okhttp's connections and dispatcher.
	 */
	@Override
	public HttpClient clone() {
		HttpClient copy = new HttpClient();
		copy.client = client.clone();
		copy.debug = debug;
		return copy;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void send(final Request request) {
		// Made on the calling thread but bound to the main looper, so the posts below run on the
		// main thread whichever thread calls send.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		com.squareup.okhttp.Request okRequest = request.build();
		if (debug) {
			L.d(TAG, okRequest.method() + " " + okRequest.urlString());
		}
		client.newCall(okRequest).enqueue(new Callback() {
			@Override
			public void onFailure(com.squareup.okhttp.Request okRequest, final IOException e) {
				deliverException(mainHandler, request, e);
			}

			@Override
			public void onResponse(com.squareup.okhttp.Response okResponse) {
				final Response response;
				try {
					// A non-2xx code is not a failure here: it still reaches onResponse, and only
					// a read or decode error goes to onException.
					response = toResponse(request, okResponse);
				} catch (IOException e) {
					deliverException(mainHandler, request, e);
					return;
				}
				final ResponseHandler handler = request.getResponseHandler();
				if (handler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							handler.onResponse(response);
						}
					});
				}
			}
		});
	}

	public Response sendSync(Request request) throws IOException {
		com.squareup.okhttp.Request okRequest = request.build();
		if (debug) {
			L.d(TAG, okRequest.method() + " " + okRequest.urlString());
		}
		// Read and decode errors are thrown to the caller as IOException, the same as network
		// errors.
		return toResponse(request, client.newCall(okRequest).execute());
	}

	public void cancel(String tag) {
		client.cancel(tag);
	}

	private void deliverException(Handler mainHandler, final Request request, final Exception e) {
		if (debug) {
			L.d(TAG, "", e);
		}
		final ResponseHandler handler = request.getResponseHandler();
		if (handler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					handler.onException(request, e);
				}
			});
		}
	}

	private Response toResponse(Request request, com.squareup.okhttp.Response okResponse) throws IOException {
		// Reads the whole body into one string before anything else, so a large reply is held in
		// memory in full.
		String body = okResponse.body().string();
		if (debug) {
			L.d(TAG, okResponse.code() + " " + okResponse.request().urlString() + " " + body);
		}
		Object result = body;
		// Only a 2xx reply whose request has a decoder is decoded; an error reply keeps its raw
		// body string as the result.
		if (okResponse.isSuccessful() && request.getDecoder() != null) {
			try {
				result = request.getDecoder().decode(body);
			} catch (RuntimeException e) {
				// Wrapping the decoder's unchecked exception as an IOException sends it down the
				// same failure path as a network error.
				throw new IOException("cannot decode: " + body, e);
			}
		}
		return new Response(okResponse.code(), okResponse.message(), result, okResponse.headers());
	}
}
