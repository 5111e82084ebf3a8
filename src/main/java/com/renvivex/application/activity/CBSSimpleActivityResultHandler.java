/*
 * Splits activity results into success and cancel callbacks. Once registered through
 * CBSActivity.addActivityResultHandler, it sees every request code, so subclasses must check
 * requestCode themselves.
 */
package com.renvivex.application.activity;

import android.app.Activity;
import android.content.Intent;

/**
 * RESULT_OK goes to onSuccess, any other result to onCancel.
 */
public abstract class CBSSimpleActivityResultHandler implements CBSActivityResultHandler {

	public abstract void onSuccess(int requestCode, Intent data);

	public abstract void onCancel(int requestCode, Intent data);

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			onSuccess(requestCode, data);
		} else {
			onCancel(requestCode, data);
		}
	}
}
