package com.renvivex.module.user.entity;

/**
 * One user setting: its name and its value as text.
 */
public class Setting {
	private String attr;
	private String value;

	public Setting(String attr, String value) {
		this.attr = attr;
		this.value = value;
	}

	public String getAttr() {
		return attr;
	}

	public String getValue() {
		return value;
	}
}
