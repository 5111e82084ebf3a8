/*
 * Receives every activity result that CBSActivity gets, after the base class has handled it.
 */
package com.renvivex.application.activity;

import android.content.Intent;

public interface CBSActivityResultHandler {
	public void onActivityResult(int requestCode, int resultCode, Intent data);
}
