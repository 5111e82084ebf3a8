/*
 * Holds the classes and sizes the user module's UI opens and uses. The register, login, user name,
 * password, forgot password, QR code and gesture password screens are fixed classes. The
 * information screen is a field that setInformationActivityClass can replace. Every other getter
 * returns a constant, so changing one of those values needs a subclass that overrides the getter.
 */
package com.renvivex.module.user.ui;

import com.renvivex.module.user.ui.activity.ForgotPasswordActivity;
import com.renvivex.module.user.ui.activity.InformationActivity;
import com.renvivex.module.user.ui.activity.InformationBirthdayDialogFragment;
import com.renvivex.module.user.ui.activity.InformationInputDialogFragment;
import com.renvivex.module.user.ui.activity.InformationSexDialogFragment;
import com.renvivex.module.user.ui.activity.LoginActivity;
import com.renvivex.module.user.ui.activity.ModifyGesturePasswordActivity;
import com.renvivex.module.user.ui.activity.ModifyPasswordActivity;
import com.renvivex.module.user.ui.activity.ModifyUserNameActivity;
import com.renvivex.module.user.ui.activity.QrCodeActivity;
import com.renvivex.module.user.ui.activity.RegisterActivity;

/**
 * The screens, dialogs and image sizes the user module's UI uses. Each defaults to the module's
 * own; the app can name its own information screen.
 */
public class UISetting {

	/**
	 * Maps a stored image key to the address it is loaded from.
	 */
	public static interface ImagePathTranslator {
		/**
		 * Turns a stored avatar key into the address to load; homeImagePath does the same for the
		 * home image.
		 */
		String avatarPath(String path);

		String homeImagePath(String path);
	}

	/**
	 * Starts as the module's own screen, and only setInformationActivityClass changes it.
	 */
	private Class<?> informationActivityClass = InformationActivity.class;

	public Class<?> getRegisterActivityClass() {
		return RegisterActivity.class;
	}

	public Class<?> getLoginActivityClass() {
		return LoginActivity.class;
	}

	public Class<?> getModifyUserNameActivityClass() {
		return ModifyUserNameActivity.class;
	}

	public Class<?> getModifyPasswordActivityClass() {
		return ModifyPasswordActivity.class;
	}

	public Class<?> getForgotPasswordActivityClass() {
		return ForgotPasswordActivity.class;
	}

	public Class<?> getInformationActivityClass() {
		return informationActivityClass;
	}

	/**
	 * The bound keeps any replacement a subclass of InformationActivity. Returning this lets the
	 * call be chained.
	 */
	public UISetting setInformationActivityClass(Class<? extends InformationActivity> informationActivityClass) {
		this.informationActivityClass = informationActivityClass;
		return this;
	}

	public Class<?> getQrCodeActivityClass() {
		return QrCodeActivity.class;
	}

	public Class<?> getGesturePasswordActivityClass() {
		return ModifyGesturePasswordActivity.class;
	}

	/**
	 * Null: images are loaded by their stored keys.
	 */
	public ImagePathTranslator getImagePathTranslator() {
		return null;
	}

	/**
	 * The avatar is square at 200 by 200. The home image below is 640 by 360, which is 16:9 (640 /
	 * 40 = 16, 360 / 40 = 9).
	 */
	public int getAvatarWidth() {
		return 200;
	}

	public int getAvatarHeight() {
		return 200;
	}

	public int getHomeWidth() {
		return 640;
	}

	public int getHomeHeight() {
		return 360;
	}

	/**
	 * Each dialog getter is typed to its base fragment class, so an override can only return that
	 * class or a subclass of it.
	 */
	public Class<? extends InformationInputDialogFragment> getInformationInputDialogFragmentClass() {
		return InformationInputDialogFragment.class;
	}

	public Class<? extends InformationSexDialogFragment> getInformationSexDialogFragmentClass() {
		return InformationSexDialogFragment.class;
	}

	public Class<? extends InformationBirthdayDialogFragment> getInformationBirthdayDialogFragmentClass() {
		return InformationBirthdayDialogFragment.class;
	}
}
