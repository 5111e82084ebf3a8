package com.renvivex.module.user.cache;

import com.renvivex.runtimecache.RuntimeCacheItem;
import com.renvivex.utils.F;
import com.google.gson.reflect.TypeToken;

import java.util.Hashtable;

/**
 * Saved settings of the current user as last read from or written to the server, name to value.
 * Null until one is known.
 */
public class SettingCache extends RuntimeCacheItem {
	@Override
	public Object getDefaultValue() {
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
		return F.getGson().fromJson(svalue, new TypeToken<Hashtable<String, String>>() {
		}.getType());
	}

	@Override
	public String encode(Object ovalue) {
		return F.getGson().toJson(ovalue);
	}
}
