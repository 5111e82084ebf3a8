package com.renvivex.network;

import com.renvivex.network.decoder.Decoder;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.RequestBody;

/**
 * An okhttp request builder that also carries the decoder and the handler of its reply. GET until
 * another method is set.
 */
public class Request {

	protected com.squareup.okhttp.Request.Builder builder;

	private Decoder decoder;
	private ResponseHandler responseHandler;
	private Object tag;

	public Request(String url) {
		this.builder = new com.squareup.okhttp.Request.Builder().url(url);
	}

	/**
	 * Copies url, method, body, headers, tag, decoder and handler. The handler is taken as it is,
	 * not passed through setResponseHandler, so subclasses that wrap it are not wrapped twice.
	 */
	public Request(Request copy) {
		this.builder = copy.builder.build().newBuilder().tag(copy.tag);
		this.decoder = copy.decoder;
		this.responseHandler = copy.responseHandler;
		this.tag = copy.tag;
	}

	public Request header(String name, String value) {
		builder.header(name, value);
		return this;
	}

	public Request setUrl(String url) {
		builder.url(url);
		return this;
	}

	public com.squareup.okhttp.Request build() {
		return builder.build();
	}

	public Request setDecoder(Decoder decoder) {
		this.decoder = decoder;
		return this;
	}

	public Request setResponseHandler(ResponseHandler responseHandler) {
		this.responseHandler = responseHandler;
		return this;
	}

	public Request setTag(String tag) {
		this.tag = tag;
		builder.tag(tag);
		return this;
	}

	public Request post(RequestBody body) {
		builder.post(body);
		return this;
	}

	public Request put(RequestBody body) {
		builder.put(body);
		return this;
	}

	public Request patch(RequestBody body) {
		builder.patch(body);
		return this;
	}

	public Request delete(RequestBody body) {
		builder.delete(body);
		return this;
	}

	public Request head() {
		builder.head();
		return this;
	}

	public Request cacheControl(CacheControl cacheControl) {
		builder.cacheControl(cacheControl);
		return this;
	}

	Decoder getDecoder() {
		return decoder;
	}

	ResponseHandler getResponseHandler() {
		return responseHandler;
	}
}
