/*
 * Keeps screens behind a registered user and launches the register, login, user name, password,
 * forgot-password and information screens for a result, sending each result back to the caller's
 * handler. The single instance built by init holds a UISetting, which supplies the screen classes,
 * and two maps keyed by request code: the caller's handler and a weak reference to the launching
 * activity. Each flow method records that pair, attaches the shared MyActivityResultHandler to the
 * activity and starts the screen with its fixed request code. When the result comes back, the
 * entries are removed and the result is forwarded. The static entry points do nothing, or return
 * false or null, until init has been called.
 */
package com.renvivex.module.user.ui;

import android.content.Context;
import android.content.Intent;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.application.activity.CBSActivityResultHandler;
import com.renvivex.application.activity.CBSSimpleActivityResultHandler;
import com.renvivex.log.L;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.User;
import com.renvivex.module.user.ui.activity.GestureLockActivity;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Map;

/*
 * Pending result handlers and their activities are kept in static state, keyed by request code.
 */
public class UserModuleUI {
	/**
	 * Six fixed request codes, 0xffff down to 0xfffa (65535 to 65530), let MyActivityResultHandler
	 * tell this module's results apart from the activity's other requests.
	 */
	public static final int UserModuleRegister = 0xffff;
	public static final int UserModuleLogin = 0xfffe;
	public static final int UserModuleModifyUserName = 0xfffd;
	public static final int UserModuleModifyPassword = 0xfffc;
	public static final int UserModuleForgotPassword = 0xfffb;
	public static final int UserModuleInformation = 0xfffa;
		
	private static final String TAG = UserModuleUI.class.getName();
	
	private static UserModuleUI instance = null;
	private static boolean debug = false;
	
	private UISetting uiSetting;
	
	/**
	 * A key being present means that flow is pending, so a second call for the same code returns
	 * false until the first result arrives; Hashtable rejects null values, so handlers must not be
	 * null.
	 */
	private Map<Integer, CBSActivityResultHandler> handlers = new Hashtable<Integer, CBSActivityResultHandler>();
	/**
	 * Held weakly so a pending entry does not keep a finished activity in memory.
	 */
	private Map<Integer, WeakReference<CBSActivity>> contexts = new Hashtable<Integer, WeakReference<CBSActivity>>();
	/**
	 * One handler object serves every flow and tells them apart by request code.
	 */
	private MyActivityResultHandler activityResultHandler = new MyActivityResultHandler();
	
	private UserModuleUI(UISetting uiSetting) {
		this.uiSetting = uiSetting;
	}

	/**
	 * Only the first call takes effect; a UISetting passed to a later call is ignored.
	 */
	static public void init(UISetting uiSetting) {
		if (instance == null) {
			instance = new UserModuleUI(uiSetting);
		}
	}
	
	static public void init() {
		init(new UISetting());
	}
	
	public static boolean isDebug() {
		return UserModuleUI.debug;
	}

	public static void setDebug(boolean debug) {
		UserModuleUI.debug = debug;
	}
	
	/**
	 * A registered user gets the intent started at once; otherwise login runs first and the intent
	 * starts only from onSuccess, so a cancelled login drops it.
	 */
	private void _startActivity(final CBSActivity context, final Intent intent) {
		final User user = UserModule.getUser();
		if (user != null && user.isRegistered()) {
			context.startActivity(intent);
		} else {
			login(context, new CBSSimpleActivityResultHandler() {
				@Override
				public void onSuccess(int requestCode, Intent data) {
					context.startActivity(intent);
				}

				@Override
				public void onCancel(int requestCode, Intent data) {
				}
			});
		}
	}
	
	public static void startActivity(CBSActivity context, Intent intent) {
		if (instance != null) {
			instance._startActivity(context, intent);
		}
	}
	
	/**
	 * The target's own requestCode is captured for the deferred start; the login result arrives
	 * under UserModuleLogin, passed in as loginRequestCode, and does not replace it.
	 */
	private void _startActivityForResult(final CBSActivity context, final Intent intent, final int requestCode) {
		final User user = UserModule.getUser();
		if (user != null && user.isRegistered()) {
			context.startActivityForResult(intent, requestCode);
		} else {
			login(context, new CBSSimpleActivityResultHandler() {
				@Override
				public void onSuccess(int loginRequestCode, Intent data) {
					context.startActivityForResult(intent, requestCode);
				}

				@Override
				public void onCancel(int requestCode, Intent data) {
				}
			});
		}
	}
	
	public static void startActivityForResult(CBSActivity context, Intent intent, int requestCode) {
		if (instance != null) {
			instance._startActivityForResult(context, intent, requestCode);
		}
	}
	
	/**
	 * Returns false without starting anything if a register flow is already pending; otherwise it
	 * stores the handler and activity under UserModuleRegister before launching.
	 */
	private boolean _register(CBSActivity context, CBSActivityResultHandler handler) {
		if (!handlers.containsKey(UserModuleRegister)) {
			handlers.put(UserModuleRegister, handler);
			contexts.put(UserModuleRegister, new WeakReference<CBSActivity>(context));
			// Attached before the screen starts, so the activity can already deliver the result to
			// this module.
			context.addActivityResultHandler(activityResultHandler);
			Intent intent = new Intent(context, uiSetting.getRegisterActivityClass());
			context.startActivityForResult(intent, UserModuleRegister);
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean register(CBSActivity context, CBSActivityResultHandler handler) {
		if (instance != null) {
			return instance._register(context, handler);
		} else {
			return false;
		}
	}
	
	/**
	 * Same pattern under UserModuleLogin; _startActivity and _startActivityForResult depend on it
	 * to delay their intents until login succeeds.
	 */
	private boolean _login(CBSActivity context, CBSActivityResultHandler handler) {
		if (!handlers.containsKey(UserModuleLogin)) {
			handlers.put(UserModuleLogin, handler);
			contexts.put(UserModuleLogin, new WeakReference<CBSActivity>(context));
			context.addActivityResultHandler(activityResultHandler);
			Intent intent = new Intent(context, uiSetting.getLoginActivityClass());
			context.startActivityForResult(intent, UserModuleLogin);
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean login(CBSActivity context, CBSActivityResultHandler handler) {
		if (instance != null) {
			return instance._login(context, handler);
		} else {
			return false;
		}
	}
	
	/**
	 * Same pending check and launch as _register, under UserModuleModifyUserName.
	 */
	private boolean _modifyUserName(CBSActivity context, CBSActivityResultHandler handler) {
		if (!handlers.containsKey(UserModuleModifyUserName)) {
			handlers.put(UserModuleModifyUserName, handler);
			contexts.put(UserModuleModifyUserName, new WeakReference<CBSActivity>(context));
			context.addActivityResultHandler(activityResultHandler);
			Intent intent = new Intent(context, uiSetting.getModifyUserNameActivityClass());
			context.startActivityForResult(intent, UserModuleModifyUserName);
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean modifyUserName(CBSActivity context, CBSActivityResultHandler handler) {
		if (instance != null) {
			return instance._modifyUserName(context, handler);
		} else {
			return false;
		}
	}
	
	/**
	 * Same pattern under UserModuleModifyPassword.
	 */
	private boolean _modifyPassword(CBSActivity context, CBSActivityResultHandler handler) {
		if (!handlers.containsKey(UserModuleModifyPassword)) {
			handlers.put(UserModuleModifyPassword, handler);
			contexts.put(UserModuleModifyPassword, new WeakReference<CBSActivity>(context));
			context.addActivityResultHandler(activityResultHandler);
			Intent intent = new Intent(context, uiSetting.getModifyPasswordActivityClass());
			context.startActivityForResult(intent, UserModuleModifyPassword);
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean modifyPassword(CBSActivity context, CBSActivityResultHandler handler) {
		if (instance != null) {
			return instance._modifyPassword(context, handler);
		} else {
			return false;
		}
	}
	
	/**
	 * Same pattern under UserModuleForgotPassword.
	 */
	private boolean _forgotPassword(CBSActivity context, CBSActivityResultHandler handler) {
		if (!handlers.containsKey(UserModuleForgotPassword)) {
			handlers.put(UserModuleForgotPassword, handler);
			contexts.put(UserModuleForgotPassword, new WeakReference<CBSActivity>(context));
			context.addActivityResultHandler(activityResultHandler);
			Intent intent = new Intent(context, uiSetting.getForgotPasswordActivityClass());
			context.startActivityForResult(intent, UserModuleForgotPassword);
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean forgotPassword(CBSActivity context, CBSActivityResultHandler handler) {
		if (instance != null) {
			return instance._forgotPassword(context, handler);
		} else {
			return false;
		}
	}
	
	/**
	 * Same pattern under UserModuleInformation.
	 */
	private boolean _setUserInformation(CBSActivity context, CBSActivityResultHandler handler) {
		if (!handlers.containsKey(UserModuleInformation)) {
			handlers.put(UserModuleInformation, handler);
			contexts.put(UserModuleInformation, new WeakReference<CBSActivity>(context));
			context.addActivityResultHandler(activityResultHandler);
			Intent intent = new Intent(context, uiSetting.getInformationActivityClass());
			context.startActivityForResult(intent, UserModuleInformation);
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean setUserInformation(CBSActivity context, CBSActivityResultHandler handler) {
		if (instance != null) {
			return instance._setUserInformation(context, handler);
		} else {
			return false;
		}
	}
	
	/**
	 * Starts GestureLockActivity only when GestureLockActivity.needShow() is true, uses neither
	 * map, and returns true either way; only the static wrapper can return false, before init.
	 */
	private boolean _showGestureLock(Context context) {
		if (GestureLockActivity.needShow()) {
			Intent intent = new Intent(context, GestureLockActivity.class);
			context.startActivity(intent);
		}
		return true;
	}

	public static boolean showGestureLock(Context context) {
		if (instance != null) {
			return instance._showGestureLock(context);
		} else {
			return false;
		}
	}
	
	class MyActivityResultHandler implements CBSActivityResultHandler {

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			 // Results for other request codes are left alone, so other handlers on the same
			 // activity still receive them.
			 if (requestCode != UserModuleRegister && requestCode != UserModuleLogin && requestCode != UserModuleModifyUserName &&
					 requestCode != UserModuleModifyPassword && requestCode != UserModuleForgotPassword && requestCode != UserModuleInformation)
				 return;
			 WeakReference<CBSActivity> contextRef = contexts.get(requestCode);
			 CBSActivity activity = contextRef.get();
			 // The activity entry is removed only while its reference still resolves; if it was
			 // collected, a warning is logged and the entry stays.
			 if (activity == null) {
				 L.w(TAG, "context is null");
			 } else {
				 contexts.remove(requestCode);
			 }
			 
			 CBSActivityResultHandler handler = handlers.get(requestCode);
			 if (handler == null) {
				 L.w(TAG, "handler is null");
			 } else {
				 // The handler is removed before it is called, so the handler can start the same
				 // flow again, for example a fresh login, without being refused as pending.
				 handlers.remove(requestCode);
				 handler.onActivityResult(requestCode, resultCode, data);
			 }
		}
	}
	
	/**
	 * Returns null before init.
	 */
	public static UISetting getUISetting() {
		if (instance != null) {
			return instance.uiSetting;
		} else {
			return null;
		}
	}
}
