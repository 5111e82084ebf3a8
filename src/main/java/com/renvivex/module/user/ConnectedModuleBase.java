package com.renvivex.module.user;

import android.content.Context;

import com.renvivex.log.L;
import com.renvivex.module.user.entity.User;

/**
 * A call that needs a user: it runs process with the current user, connecting as the device user
 * first when there is none. A failed connect is only logged, because the subclasses keep their
 * handlers to themselves.
 */
public abstract class ConnectedModuleBase extends ModuleBase {
	private static final String TAG = ConnectedModuleBase.class.getName();

	public ConnectedModuleBase(Context context) {
		super(context);
	}

	@Override
	public void start() {
		User user = UserModule.getUser();
		if (user != null) {
			process(user);
		} else {
			UserModule.connect(new ModuleHandler<User>() {
				@Override
				public void onSuccess(User entity) {
					process(entity);
				}

				@Override
				public void onFailure(int code, String message) {
					L.e(TAG, "code: " + code + "\tmessage: " + message);
				}

				@Override
				public void onException(Exception e) {
					L.e(TAG, "", e);
				}
			});
		}
	}

	protected abstract void process(User user);
}
