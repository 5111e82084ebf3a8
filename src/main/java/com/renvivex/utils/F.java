/*
 * Keeps one shared Gson plus small static helpers for formatting times and encoding Base64.
 */
package com.renvivex.utils;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formatting helpers.
 */
public class F {

	/**
	 * Gson can be used from several threads at once, so one instance serves every caller.
	 */
	private static final Gson gson = new Gson();

	public static Gson getGson() {
		return gson;
	}

	/**
	 * Times are Unix seconds, shown in Asia/Shanghai time.
	 */
	public static class Date {

		public static String format(double seconds) {
			return format(seconds, "yyyy-MM-dd HH:mm");
		}

		public static String format(double seconds, String pattern) {
			// SimpleDateFormat keeps state while formatting, so a new one per call avoids sharing
			// it across threads.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
			format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
			// Fractions of a millisecond are dropped: 1.9999 seconds becomes 1999 ms.
			return format.format(new java.util.Date((long) (seconds * 1000)));
		}
	}

	public static class Base64 {

		public static byte[] base64Encode(byte[] data) {
			// NO_WRAP returns the encoding as one line with no line breaks.
			return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
		}
	}
}
