/*
 * Logs in on a background thread by device id. When the server answers 401, it registers a new
 * account for that device id and stores any returned user with UserModule.setUser. doInBackground
 * returns a User, a Response, an IOException or false, and onPostExecute on the UI thread turns
 * that value into success, failure or exception calls. One run can serve several callers: handlers
 * queued through the constructor and addModuleHandler are each called once, in order.
 */
package com.renvivex.module.user.usermodule;

import android.content.Context;
import android.os.AsyncTask;

import com.renvivex.applicationutils.Global;
import com.renvivex.applicationutils.network.CBSRequest;
import com.renvivex.log.L;
import com.renvivex.module.user.LoginListener;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.cache.DeviceIdCache;
import com.renvivex.module.user.entity.User;
import com.renvivex.network.HttpClient;
import com.renvivex.network.Request;
import com.renvivex.network.Response;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.runtimecache.RuntimeCache;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public class ConnectModule extends AsyncTask {
	private final static String UrlTpl = "%s/user/api/v1/users?username=%s&password=%s&deviceid=%s";
	private final static String RegUrlTpl = "%s/user/api/v1/users";
	private final static String TAG = ConnectModule.class.getName();

	/**
	 * LinkedBlockingQueue rejects null elements, so passing a null handler to the constructor or
	 * to addModuleHandler throws NullPointerException.
	 */
	private LinkedBlockingQueue<ModuleHandler<User>> moduleHandlers = new LinkedBlockingQueue<ModuleHandler<User>>();
	/**
	 * Set at the start of onPostExecute. A handler added after the queue has been drained is not
	 * called by this task.
	 */
	private boolean isFinish = false;

	protected RuntimeCache runtimeCache;
	protected HttpClient httpClient;
	private LoginListener loginListener;

	public ConnectModule(Context context, LoginListener loginListener,
			ModuleHandler<User> moduleHandler) {
		runtimeCache = new RuntimeCache(context, "cbs_user");
		httpClient = Global.getHttpClient().clone();
		httpClient.setDebug(UserModule.isDebug());

		// Picks the listener given, else the connect default, else the general default. It may
		// still be null, and every use checks for that.
		if (loginListener == null) {
			if (UserModule.getDefaultConnectLoginListener() == null) {
				this.loginListener = UserModule.getDefaultLoginListener();
			} else {
				this.loginListener = UserModule
						.getDefaultConnectLoginListener();
			}
		} else {
			this.loginListener = loginListener;
		}

		moduleHandlers.add(moduleHandler);
	}

	public boolean isFinish() {
		return isFinish;
	}

	public void addModuleHandler(ModuleHandler<User> moduleHandler) {
		moduleHandlers.add(moduleHandler);
	}

	@Override
	protected Object doInBackground(Object... params) {
		// A listener whose beforeLogin returns false stops the request; the false result becomes
		// failure code 999.
		if (loginListener == null || loginListener.beforeLogin()) {
			String username = "";
			String password = "";
			String deviceId = runtimeCache.getValue(DeviceIdCache.class)
					.toString();

			try {
				// The login sends an empty username, the value UserModule.getPassword derives from
				// an empty password, and the cached device id.
				Request request = new CBSRequest(String.format(
						UrlTpl,
						Global.getServerHost(),
						username,
						UserModule.getPassword(password),
						deviceId)).setDecoder(new GsonDecoder<User>(User.class));

				Response response = httpClient.sendSync(request);

				if (response.getCode() == 200) {
					User user = (User) response.getResult();
					if (user != null) {
						UserModule.setUser(user);
					}

					if (loginListener != null) {
						loginListener.afterLogin(user);
					}
					return user;
				} else if (response.getCode() == 401) {
					RequestBody requestBodyReg = new FormEncodingBuilder().add(
							"deviceid", deviceId).build();

					Request requestReg = new CBSRequest(String.format(RegUrlTpl,
							Global.getServerHost())).post(requestBodyReg)
							.setDecoder(new GsonDecoder<User>(User.class));

					response = httpClient.sendSync(requestReg);

					if (response.getCode() == 201) {
						User user = (User) response.getResult();
						if (user != null) {
							UserModule.setUser(user);
						}

						if (loginListener != null) {
							loginListener.afterLogin(user);
						}
						return user;
					}
				}

				// Any other status, including a registration reply other than 201, is returned as
				// the Response and reported as a failure with its code and body text.
				return response;
			} catch (IOException e) {
				// An IOException from either request is returned as the result and delivered
				// through onException.
				L.e(TAG, "", e);
				return e;
			}
		}

		return false;
	}

	@Override
	protected void onPostExecute(Object result) {
		isFinish = true;
		// A 200 or 201 reply whose decoded user is null returns null. It ends as failure 998 even
		// though afterLogin has already run with null.
		if (result == null) {
			onFailure(998, "unknown");
		} else if (result.getClass().isAssignableFrom(Boolean.class)) {
			onFailure(999, "before login failed");
		} else if (result.getClass().isAssignableFrom(Response.class)) {
			Response response = (Response) result;
			onFailure(response.getCode(), response.getResult().toString());
		} else if (result instanceof Exception) {
			onException((Exception) result);
		} else if (result.getClass().isAssignableFrom(User.class)) {
			onSuccess((User) result);
		} else {
			onFailure(998, "unknown");
		}
	}

	private void onSuccess(User user) {
		if (loginListener != null) {
			loginListener.loginFinished(user);
		}

		// Handlers are polled until the queue is empty, so each is called once. loginFinished runs
		// only on success, before the handlers.
		while (moduleHandlers.size() > 0) {
			ModuleHandler<User> moduleHandler = moduleHandlers.poll();
			if (moduleHandler != null) {
				moduleHandler.onSuccess(user);
			}
		}

		moduleHandlers.clear();
	}

	private void onFailure(int code, String message) {
		while (moduleHandlers.size() > 0) {
			ModuleHandler<User> moduleHandler = moduleHandlers.poll();
			if (moduleHandler != null) {
				moduleHandler.onFailure(code, message);
			}
		}

		moduleHandlers.clear();
	}

	private void onException(Exception e) {
		while (moduleHandlers.size() > 0) {
			ModuleHandler<User> moduleHandler = moduleHandlers.poll();
			if (moduleHandler != null) {
				moduleHandler.onException(e);
			}
		}

		moduleHandlers.clear();
	}
}
