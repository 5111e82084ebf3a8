package com.renvivex.runtimecache;

/**
 * Declares one entry of a RuntimeCache. The entry is keyed by its class; isSave() entries are
 * kept across restarts as the string encode() gives, read back with decode().
 */
public abstract class RuntimeCacheItem {

	public abstract Object getDefaultValue();

	public abstract int getDataType();

	public abstract boolean isSave();

	public abstract boolean isNotify();

	public abstract Object decode(String svalue);

	public abstract String encode(Object ovalue);
}
