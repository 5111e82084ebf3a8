package com.renvivex.cloudstorage;

/**
 * Callbacks of one upload, named by the id StoreService.upload returned.
 */
public interface StoreServiceHandler {
	public void onSuccess(String id, String key, String result);

	public void onException(String id, String key, Exception e);

	public void onProgress(String id, String key, double percent);
}
