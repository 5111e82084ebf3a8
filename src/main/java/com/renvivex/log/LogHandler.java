package com.renvivex.log;

/**
 * Receives every message written through L, on the caller's thread.
 */
public interface LogHandler {
	public void handleLog(int level, String tag, String msg);
}
