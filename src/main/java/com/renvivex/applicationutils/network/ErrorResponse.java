package com.renvivex.applicationutils.network;

/**
 * The body of a CBS API error reply: {"errorno":4031,"errormsg":"..."}.
 */
public class ErrorResponse {

	private int errorno;
	private String errormsg;

	public int getErrorNo() {
		return errorno;
	}

	public String getErrorMsg() {
		return errormsg;
	}
}
