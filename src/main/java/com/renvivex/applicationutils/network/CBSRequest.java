package com.renvivex.applicationutils.network;

import com.renvivex.network.Request;

/**
 * A request to the CBS API without user credentials.
 */
public class CBSRequest extends Request {

	public CBSRequest(String url) {
		super(url);
	}

	public CBSRequest(CBSRequest copy) {
		super(copy);
	}
}
