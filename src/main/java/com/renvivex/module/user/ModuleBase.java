package com.renvivex.module.user;

import android.content.Context;

import com.renvivex.applicationutils.Global;
import com.renvivex.network.HttpClient;

/**
 * A user module call that runs when start is called, on its own copy of the global HttpClient.
 */
public abstract class ModuleBase {
	protected Context context;
	protected HttpClient httpClient;

	public ModuleBase(Context context) {
		this.context = context;
		this.httpClient = Global.getHttpClient().clone();
		this.httpClient.setDebug(UserModule.isDebug());
	}

	public abstract void start();
}
