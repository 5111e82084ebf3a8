package com.renvivex.module.user.cache;

import com.renvivex.runtimecache.RuntimeCacheItem;

import java.util.UUID;

/**
 * Saved id of this device. With none stored yet, a new random one is the default; UserModule.init
 * stores it, so every later read gives the same id.
 */
public class DeviceIdCache extends RuntimeCacheItem {
	@Override
	public Object getDefaultValue() {
		return UUID.randomUUID().toString();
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
		return svalue;
	}

	@Override
	public String encode(Object ovalue) {
		return ovalue.toString();
	}
}
