package com.renvivex.verifyservice;

/**
 * Outcome of asking for an SMS verify code.
 */
public interface VerifyServiceHandler {
	void onCodeReceived(String code);

	void onFailure(int code, String message);
}
