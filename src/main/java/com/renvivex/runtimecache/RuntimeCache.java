/*
 * Each get or set makes a fresh instance of the item class by reflection to learn whether it is
 * saved, its default and its string form. Saved items go through a SharedPreferences file per
 * name. The others go into a per-name map inside one static map, so every instance with the same
 * name sees the same values.
 */
package com.renvivex.runtimecache;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Values keyed by RuntimeCacheItem class, shared by every RuntimeCache of the same name. Saved
 * items live in the SharedPreferences of that name, the others in memory for the process. A
 * missing value reads as the item's default.
 */
public class RuntimeCache {

	private static final Map<String, Map<String, Object>> memory = new HashMap<String, Map<String, Object>>();

	private Map<String, Object> values;
	private SharedPreferences preferences;

	public RuntimeCache(Context context, String name) {
		this.preferences = context.getSharedPreferences("runtimecache_" + name, Context.MODE_PRIVATE);
		synchronized (memory) {
			values = memory.get(name);
			if (values == null) {
				values = new HashMap<String, Object>();
				memory.put(name, values);
			}
		}
	}

	public Object getValue(Class<? extends RuntimeCacheItem> itemClass) {
		RuntimeCacheItem item = newItem(itemClass);
		String key = itemClass.getName();
		if (item.isSave()) {
			String svalue = preferences.getString(key, null);
			// A stored string is decoded again on every read, and saved values are never kept in
			// memory.
			return svalue == null ? item.getDefaultValue() : item.decode(svalue);
		}
		synchronized (values) {
			// Uses containsKey rather than a null check, so a value set to null reads back as
			// null, not as the default.
			return values.containsKey(key) ? values.get(key) : item.getDefaultValue();
		}
	}

	public void setValue(Class<? extends RuntimeCacheItem> itemClass, Object value) {
		RuntimeCacheItem item = newItem(itemClass);
		String key = itemClass.getName();
		if (item.isSave()) {
			preferences.edit().putString(key, item.encode(value)).commit();
		} else {
			synchronized (values) {
				values.put(key, value);
			}
		}
	}

	public void remove(Class<? extends RuntimeCacheItem> itemClass) {
		String key = itemClass.getName();
		// Removes the key from both stores whatever isSave says, so afterwards both read as the
		// default.
		preferences.edit().remove(key).commit();
		synchronized (values) {
			values.remove(key);
		}
	}

	/**
	 * The item class needs an accessible no-argument constructor and must not be abstract;
	 * otherwise every get and set throws IllegalArgumentException carrying the class name.
	 */
	private static RuntimeCacheItem newItem(Class<? extends RuntimeCacheItem> itemClass) {
		try {
			return itemClass.newInstance();
		} catch (InstantiationException e) {
			throw new IllegalArgumentException(itemClass.getName(), e);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(itemClass.getName(), e);
		}
	}
}
