package com.renvivex.network;

import com.squareup.okhttp.Headers;

/**
 * A reply as the handlers see it. The result is the decoded entity for a 2xx reply whose request
 * has a decoder, otherwise the body string ("" when empty).
 */
public class Response {

	private int code;
	private String message;
	private Object result;
	private Headers headers;

	Response(int code, String message, Object result, Headers headers) {
		this.code = code;
		this.message = message;
		this.result = result;
		this.headers = headers;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public Object getResult() {
		return result;
	}

	public boolean isSuccessful() {
		return code >= 200 && code < 300;
	}

	public String getHeader(String name) {
		return headers.get(name);
	}
}
