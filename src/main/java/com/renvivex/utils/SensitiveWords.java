package com.renvivex.utils;

/**
 * Checks user text against a short list of words that may not be published.
 */
public class SensitiveWords {

	private static final String[] WORDS = { "法轮功", "台独", "藏独", "六四", "傻逼", "操你", "他妈的", "fuck", "shit" };

	/**
	 * Returns the first listed word the text contains, or null when it contains none.
	 */
	public static String verify(String text) {
		if (text == null) {
			return null;
		}
		String lower = text.toLowerCase();
		for (String word : WORDS) {
			if (lower.contains(word)) {
				return word;
			}
		}
		return null;
	}
}
