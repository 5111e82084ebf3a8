/*
 * Runs each upload on its own Uploader, kept in a map under a random UUID id so that cancel can
 * find it. The byte-array upload checks the data, registers the uploader, then starts it with an
 * UploaderHandler wrapper, and the file overload reads the whole file into memory first. The
 * wrapper drops the map entry when an upload succeeds or fails, then forwards every event to the
 * caller's handler. The debug flag is copied into each uploader when it is created, so a later
 * setDebug call reaches only new uploads.
 */
package com.renvivex.cloudstorage.qiniu;

import com.renvivex.cloudstorage.StoreService;
import com.renvivex.cloudstorage.StoreServiceHandler;
import com.renvivex.log.L;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.UUID;

public class QiniuService implements StoreService {
	private final static String TAG = QiniuService.class.getName();
	
	public static class UploaderHandler implements StoreServiceHandler
	{
		private QiniuService service;
		private StoreServiceHandler handler;
		
		public UploaderHandler(QiniuService service, StoreServiceHandler handler) {
			super();
			this.service = service;
			this.handler = handler;
		}

		@Override
		public void onSuccess(String id, String key, String result) {
			this.service.removeUploader(id);
			this.handler.onSuccess(id, key, result);
		}

		@Override
		public void onException(String id, String key, Exception e) {
			this.service.removeUploader(id);
			this.handler.onException(id, key, e);
		}

		@Override
		public void onProgress(String id, String key, double percent) {
			this.handler.onProgress(id, key, percent);
		}
	}
	
	private String server = "";
	private boolean debug = false;
	
	public Hashtable<String, Uploader> uploaders = new Hashtable<String, Uploader>();
	private final Object lock = new Object();
	
	public QiniuService(String server)
	{
		this.server = server;
	}

	@Override
	public String upload(String key, String module, String operation, Hashtable<String, String> params, byte[] data, StoreServiceHandler handler) 
	{
		String id = UUID.randomUUID().toString();
		
		if (data == null || data.length == 0) 
		{
			// Null or zero-length data, including a file that failed to read, is reported at once
			// on the caller's thread, with an id that is never registered.
			handler.onException(id, key, new Exception("file is null"));
			return id;
		}
		
		Uploader uploader = new Uploader(server);
		uploader.setDebug(debug);
		addUploader(id, uploader);
		
		uploader.upload(id, key, module, operation, params, data, new UploaderHandler(this, handler));
		return id;
	}

	@Override
	public String upload(String key, String module, String operation, Hashtable<String, String> params, File file,
			StoreServiceHandler handler) 
	{
		byte[] data = file2byte(file);
		return upload(key, module, operation, params, data, handler);
	}

	@Override
	public void cancel(String id) 
	{
		if (uploaders.containsKey(id)) 
		{
			Uploader uploader = uploaders.get(id);
			if (uploader != null) {
				uploader.cancel();
			}
			// When the uploader's cancel raised its exception through the wrapper, the entry is
			// already gone, and removeUploader tolerates the missing key.
			removeUploader(id);
		}
	}
	
	private void addUploader(String id, Uploader uploader)
	{
		synchronized (lock) 
		{
			uploaders.put(id, uploader);
		}
	}
	
	private void removeUploader(String id)
	{
		synchronized (lock) 
		{
			if (uploaders.containsKey(id))
			{
				uploaders.remove(id);
			}
		}
	}

	@Override
	public void setDebug(boolean debug) 
	{
		this.debug = debug;
	}
	
	private byte[] file2byte(File file) {
		byte[] buffer = null;
		try (FileInputStream fis = new FileInputStream(file)) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int n;
			while ((n = fis.read(b)) != -1) {
				bos.write(b, 0, n);
			}
			bos.close();
			buffer = bos.toByteArray();
		} catch (Exception e) {
			// On any read error the failure is logged and null is returned, which upload then
			// reports as missing data.
			L.e(TAG, "", e);
		}
	    return buffer;
	 }
}
