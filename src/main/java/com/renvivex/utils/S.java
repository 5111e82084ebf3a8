package com.renvivex.utils;

public class S {

	/**
	 * The current Unix time in seconds.
	 */
	public static double getTimeStamp() {
		return System.currentTimeMillis() / 1000.0;
	}
}
