package com.renvivex.module.user;

import android.content.Context;
import android.graphics.Bitmap;

import com.renvivex.applicationutils.Global;
import com.renvivex.applicationutils.network.CBSRequest;
import com.renvivex.applicationutils.network.ErrorResponse;
import com.renvivex.cloudstorage.StoreService;
import com.renvivex.module.user.cache.DeviceIdCache;
import com.renvivex.module.user.cache.SettingCache;
import com.renvivex.module.user.cache.UserCache;
import com.renvivex.module.user.entity.Setting;
import com.renvivex.module.user.entity.User;
import com.renvivex.module.user.usermodule.ConnectModule;
import com.renvivex.module.user.usermodule.LoginModule;
import com.renvivex.module.user.usermodule.LogoutModule;
import com.renvivex.module.user.usermodule.RegisterModule;
import com.renvivex.module.user.usermodule.UserModuleCheckUser;
import com.renvivex.module.user.usermodule.UserModuleForgotPassword;
import com.renvivex.module.user.usermodule.UserModuleGetSetting;
import com.renvivex.module.user.usermodule.UserModuleModifyPassword;
import com.renvivex.module.user.usermodule.UserModuleModifyUsername;
import com.renvivex.module.user.usermodule.UserModuleSetInformation;
import com.renvivex.module.user.usermodule.UserModuleSetSettings;
import com.renvivex.module.user.usermodule.UserModuleVerifyCode;
import com.renvivex.module.user.usermodule.setinformation.UserModuleSetUserAvatar;
import com.renvivex.module.user.usermodule.setinformation.UserModuleSetUserHomeImage;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.runtimecache.RuntimeCache;
import com.renvivex.utils.F;
import com.renvivex.verifyservice.VerifyServiceHandler;
import com.squareup.okhttp.FormEncodingBuilder;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Entry point of the user module. init must run first (the Application does it); the current user
 * is kept in the "cbs_user" cache, so it survives a restart.
 */
public class UserModule {
	private static final String CacheName = "cbs_user";
	private static final String VerifyCodeUrlTpl = "%s/verify/api/v1/code";

	private static Context context;
	private static StoreService storeService;
	private static volatile User user;
	private static boolean debug = false;
	private static LoginListener defaultLoginListener = null;
	private static LoginListener defaultConnectLoginListener = null;
	private static LoginListener defaultLoginLoginListener = null;
	private static LoginListener defaultLogoutLoginListener = null;
	private static LoginListener defaultRegisterLoginListener = null;
	/**
	 * The connect in progress, if any. A connect asked for meanwhile waits for it.
	 */
	private static ConnectModule connectModule;

	/**
	 * Reads the saved user and fixes the device id: the first run stores a new one, later runs
	 * read it back.
	 */
	public static void init(Context context, StoreService storeService) {
		UserModule.context = context;
		UserModule.storeService = storeService;
		RuntimeCache runtimeCache = new RuntimeCache(context, CacheName);
		runtimeCache.setValue(DeviceIdCache.class, runtimeCache.getValue(DeviceIdCache.class));
		user = (User) runtimeCache.getValue(UserCache.class);
	}

	public static User getUser() {
		return user;
	}

	/**
	 * Stores the user. Another user than before (a login or logout) drops the settings known for
	 * the previous one.
	 */
	public static void setUser(User user) {
		RuntimeCache runtimeCache = new RuntimeCache(context, CacheName);
		if (UserModule.user == null || user == null || UserModule.user.getId() != user.getId()) {
			runtimeCache.remove(SettingCache.class);
		}
		UserModule.user = user;
		runtimeCache.setValue(UserCache.class, user);
	}

	public static boolean isDebug() {
		return debug;
	}

	/**
	 * The form every password is sent in: the lower-case hex MD5 of its UTF-8 bytes.
	 */
	public static String getPassword(String password) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes(Charset.forName("UTF-8")));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static LoginListener getDefaultLoginListener() {
		return defaultLoginListener;
	}

	public static LoginListener getDefaultConnectLoginListener() {
		return defaultConnectLoginListener;
	}

	public static LoginListener getDefaultLoginLoginListener() {
		return defaultLoginLoginListener;
	}

	public static LoginListener getDefaultLogoutLoginListener() {
		return defaultLogoutLoginListener;
	}

	public static LoginListener getDefaultRegisterLoginListener() {
		return defaultRegisterLoginListener;
	}

	/**
	 * Connects as this device's user. While a connect runs, the handler joins it instead of
	 * starting another.
	 */
	public static void connect(ModuleHandler<User> moduleHandler) {
		if (connectModule != null && !connectModule.isFinish()) {
			connectModule.addModuleHandler(moduleHandler);
		} else {
			connectModule = new ConnectModule(context, null, moduleHandler);
			connectModule.execute();
		}
	}

	public static void login(String username, String password, ModuleHandler<User> moduleHandler) {
		new LoginModule(context, username, password, null, moduleHandler).execute();
	}

	public static void logout(ModuleHandler<User> moduleHandler) {
		new LogoutModule(context, null, moduleHandler).execute();
	}

	public static void register(String username, String password, String verifyCode, ModuleHandler<User> moduleHandler) {
		new RegisterModule(context, username, password, verifyCode, null, moduleHandler).execute();
	}

	public static void checkUser(String username, ModuleHandler<Boolean> moduleHandler) {
		new UserModuleCheckUser(context, username, moduleHandler).start();
	}

	/**
	 * Asks the server to send a code to the phone by SMS. A failure reaches the handler with the
	 * server's error message.
	 */
	public static void sendVerifyCode(String phone, final VerifyServiceHandler verifyServiceHandler) {
		Request request = new CBSRequest(String.format(VerifyCodeUrlTpl, Global.getServerHost()))
				.post(new FormEncodingBuilder().add("phone", phone).build())
				.setResponseHandler(new SimpleResponseHandler() {
					@Override
					public void onSuccess(Object result) {
						// The code goes to the phone by SMS; onCodeReceived is for a service that
						// reads it back, which this one does not.
					}

					@Override
					public void onFailure(int code, String message) {
						try {
							message = F.getGson().fromJson(message, ErrorResponse.class).getErrorMsg();
						} catch (Exception e) {
							// not an error response: the body itself is passed on
						}
						verifyServiceHandler.onFailure(code, message);
					}

					@Override
					public void onException(Request request, Exception e) {
						super.onException(request, e);
						verifyServiceHandler.onFailure(-1, "验证码发送失败");
					}
				});
		Global.getHttpClient().send(request);
	}

	public static void verifyCode(String phone, String verifyCode, ModuleHandler moduleHandler) {
		new UserModuleVerifyCode(context, phone, verifyCode, moduleHandler).start();
	}

	public static void forgotPassword(String username, String password, String verifyCode, ModuleHandler moduleHandler) {
		new UserModuleForgotPassword(context, username, password, verifyCode, moduleHandler).start();
	}

	public static void modifyPassword(String oldPassword, String newPassword, ModuleHandler<User> moduleHandler) {
		new UserModuleModifyPassword(context, oldPassword, newPassword, moduleHandler).start();
	}

	public static void modifyUsername(String password, String newUsername, String verifyCode, ModuleHandler<User> moduleHandler) {
		new UserModuleModifyUsername(context, password, newUsername, verifyCode, moduleHandler).start();
	}

	public static void setUserInformation(User user, ModuleHandler<User> moduleHandler) {
		new UserModuleSetInformation(context, user, moduleHandler).start();
	}

	public static void setUserAvatar(Bitmap bitmap, ModuleHandler<User> moduleHandler) {
		new UserModuleSetUserAvatar(context, storeService, bitmap, moduleHandler).start();
	}

	public static void setUserHomeImage(Bitmap bitmap, ModuleHandler<User> moduleHandler) {
		new UserModuleSetUserHomeImage(context, storeService, bitmap, moduleHandler).start();
	}

	/**
	 * Reads one setting from the server and remembers its value on this device.
	 */
	public static void getSetting(final String name, final ModuleHandler<Setting> moduleHandler) {
		new UserModuleGetSetting(context, name, new ModuleHandler<Setting>() {
			@Override
			public void onSuccess(Setting entity) {
				putLocalSetting(name, entity == null ? null : entity.getValue());
				moduleHandler.onSuccess(entity);
			}

			@Override
			public void onFailure(int code, String message) {
				moduleHandler.onFailure(code, message);
			}

			@Override
			public void onException(Exception e) {
				moduleHandler.onException(e);
			}
		}).start();
	}

	/**
	 * Saves one setting on the server and, once saved, remembers it on this device.
	 */
	public static void setSetting(final String name, final String value, final ModuleHandler moduleHandler) {
		List<Setting> settings = new ArrayList<Setting>();
		settings.add(new Setting(name, value));
		new UserModuleSetSettings(context, settings, new ModuleHandler() {
			@Override
			public void onSuccess(Object entity) {
				putLocalSetting(name, value);
				moduleHandler.onSuccess(entity);
			}

			@Override
			public void onFailure(int code, String message) {
				moduleHandler.onFailure(code, message);
			}

			@Override
			public void onException(Exception e) {
				moduleHandler.onException(e);
			}
		}).start();
	}

	/**
	 * The value of a setting of the current user as last read or saved on this device, or null.
	 */
	@SuppressWarnings("unchecked")
	public static String getLocalSetting(String name) {
		Hashtable<String, String> settings = (Hashtable<String, String>) new RuntimeCache(context, CacheName).getValue(SettingCache.class);
		return settings == null ? null : settings.get(name);
	}

	@SuppressWarnings("unchecked")
	private static void putLocalSetting(String name, String value) {
		RuntimeCache runtimeCache = new RuntimeCache(context, CacheName);
		Hashtable<String, String> settings = (Hashtable<String, String>) runtimeCache.getValue(SettingCache.class);
		settings = settings == null ? new Hashtable<String, String>() : new Hashtable<String, String>(settings);
		if (value == null) {
			settings.remove(name);
		} else {
			settings.put(name, value);
		}
		runtimeCache.setValue(SettingCache.class, settings);
	}
}
