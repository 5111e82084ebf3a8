/*
 * Uploads one byte array in two steps: it fetches an upload token from the server over HttpClient,
 * then hands the data, key and token to the Qiniu UploadManager. upload stores the id, key, data
 * and handler in fields that every later callback reads, so one instance carries one upload at a
 * time. Progress, success and each failure path reach the handler. cancel stops the token request
 * by its id tag and clears the flag that the upload's cancellation signal polls.
 */
package com.renvivex.cloudstorage.qiniu;

import android.net.Uri;

import com.renvivex.cloudstorage.StoreServiceHandler;
import com.renvivex.cloudstorage.qiniu.entity.UpToken;
import com.renvivex.network.HttpClient;
import com.renvivex.network.Request;
import com.renvivex.network.Response;
import com.renvivex.network.ResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.util.Hashtable;

import org.json.JSONObject;

public class Uploader {
	
	/**
	 * The placeholders are server, module, operation and the pre-joined query pairs, which are
	 * either empty or end in '&'.
	 */
	private final static String TokenUrlTpl = "%s/qiniustorage/api/v1/uptoken?module=%s&operation=%s&%s";
	
	private HttpClient httpClient = new HttpClient();

	private UploadManager uploadManager;
	private String id;
	private StoreServiceHandler handler;
	private String key;
	private byte[] data;
	private String server = "";
	
	private boolean debug = false;
	/**
	 * Starts true. cancel sets it false once, and the cancellation signal reads it on the upload's thread.
	 */
	private volatile boolean isUploading = true;
	
	public Uploader(String server)
	{
		Configuration configuration = new Configuration.Builder()
		.connectTimeout(10)// 链接超时
		.responseTimeout(60) // 服务器响应超时
		.zone(new Zone(new ServiceAddress(server), new ServiceAddress(server))).build(); // uploads go to the given server
		uploadManager = new UploadManager(configuration);
		this.server = server;
	}
	
	public void upload(String id, final String key, final String module, final String operation, final Hashtable<String, String> params,
			final byte[] data, final StoreServiceHandler handler)
	{
		StringBuilder sb = new StringBuilder();
		if (params != null && params.size() > 0) 
		{
			for (String pk : params.keySet()) 
			{
				// Keys are appended as given, values URL-encoded. Order follows the Hashtable's iteration.
				sb.append(pk).append("=").append(Uri.encode(params.get(pk)));
				sb.append("&");
			}
		}
		
		final String url = String.format(TokenUrlTpl, this.server, module, operation, sb.toString());
		
		this.id = id;
		this.handler = handler;
		this.key = key;
		this.data = data;
		
		if (uploadManager != null) 
		{
			// The id doubles as the request tag, which cancel passes to httpClient.cancel, and the
			// JSON reply is decoded into an UpToken.
			Request request = new Request(url).setTag(id).setDecoder(new GsonDecoder(UpToken.class)).setResponseHandler(new ResponseHandler() 
			{
				@Override
				public void onResponse(Response response) 
				{
					// Only a 200 reply is read as a token; any other code becomes an exception
					// that carries the code and message.
					if (response.getCode() == 200) 
					{
						UpToken token = (UpToken) response.getResult();
						uploadManager.put(Uploader.this.data, Uploader.this.key, token.getUptoken(), new UpCompletionHandler() 
						{
							@Override
							public void complete(String key, ResponseInfo responseInfo, JSONObject result) 
							{
								// This key is the one the upload manager reports, shadowing the
								// method's parameter, and the result is passed on as its JSON
								// text.
								if (responseInfo.isOK()) 
								{
									// The field is read, not the parameter, so a handler cleared
									// by cancel silences late callbacks.
									if (Uploader.this.handler != null) {
										Uploader.this.handler.onSuccess(Uploader.this.id, key, result.toString());
									}
								}
								else
								{
									if (Uploader.this.handler != null) {
										Uploader.this.handler.onException(Uploader.this.id, key, new Exception(responseInfo.error));
									}
								}
							}
						}, new UploadOptions(null, null, false, new UpProgressHandler() 
						{
							@Override
							public void progress(String key, double percent)
							{
								if (Uploader.this.handler != null) 
								{
									Uploader.this.handler.onProgress(Uploader.this.id, key, percent);
								}
							}
						}, new UpCancellationSignal() {
							
							@Override
							public boolean isCancelled() 
							{
								// Returns true once cancel has cleared isUploading, which lets the
								// upload manager stop this upload.
								return !isUploading;
							}
						}));
					}
					else
					{
						if (Uploader.this.handler != null) 
						{
							Uploader.this.handler.onException(Uploader.this.id, Uploader.this.key, new Exception(String.format("code: %d\tmessage: %s", response.getCode(), response.getMessage())));
						}
					}
				}
				
				@Override
				public void onException(Request request, Exception e) 
				{
					if (Uploader.this.handler != null) 
					{
						Uploader.this.handler.onException(Uploader.this.id, Uploader.this.key, e);
					}
				}
			});
			
			httpClient.setDebug(debug);
			httpClient.send(request);
			
		} else {
			if (handler != null) {
				handler.onException(id, key, new Exception("qiniu service is not inited"));
			}
		}
	}
	
	public void cancel() 
	{
		// Runs at most once. Later calls do nothing and raise no second callback, and the handler is
		// dropped so the stopped request or upload raises none either.
		if (isUploading) 
		{
			// The token request is cancelled through the tag set in upload, and clearing the flag
			// also stops an upload already running.
			this.httpClient.cancel(this.id);
			isUploading = false;
			if (this.handler != null) 
			{
				this.handler.onException(id, key, new Exception("user canceled"));
				this.handler = null;
			}
		}
	}
	
	public void setDebug(boolean debug) 
	{
		this.debug = debug;
		this.httpClient.setDebug(debug);
	}
}
