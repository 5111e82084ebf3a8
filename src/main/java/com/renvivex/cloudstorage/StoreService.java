/*
 * Contract for asynchronous uploads: each upload returns an id that cancel accepts, and results
 * arrive through the handler under that id.
 */
package com.renvivex.cloudstorage;

import java.io.File;
import java.util.Hashtable;

public interface StoreService {
	public String upload(String key, String module, String operation, Hashtable<String, String> params, byte[] data, StoreServiceHandler handler);
	public String upload(String key, String module, String operation, Hashtable<String, String> params, File file, StoreServiceHandler handler);
	public void cancel(String id);
	public void setDebug(boolean debug);
}
