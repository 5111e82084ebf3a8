/*
 * Runtime cache item holding the current user, saved across restarts, without notification, and
 * converted to and from JSON by the shared Gson instance.
 */
package com.renvivex.module.user.cache;

import com.renvivex.module.user.entity.User;
import com.renvivex.runtimecache.RuntimeCacheItem;
import com.renvivex.utils.F;

/**
 * Saved current user, as JSON. Null until a user has been stored.
 */
public class UserCache extends RuntimeCacheItem {
	@Override
	public Object getDefaultValue() {
		// With nothing stored, this null is what UserModule.init reads as the user.
		return null;
	}

	@Override
	public int getDataType() {
		return 6;
	}

	@Override
	public boolean isSave() {
		return true;
	}

	@Override
	public boolean isNotify() {
		return false;
	}

	@Override
	public Object decode(String svalue) {
		return F.getGson().fromJson(svalue, User.class);
	}

	@Override
	public String encode(Object ovalue) {
		return F.getGson().toJson(ovalue);
	}
}
