package com.renvivex.log;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * write log
 */
public final class L
{
	/**
	 * Levels rise with verbosity. LOG_LEVEL is compared with >=, so a higher setting covers all
	 * lower ones.
	 */
	public static final int NONE = 0;
	public static final int ERROR = 1;
	public static final int WARN = 2;
	public static final int INFO = 3;
	public static final int DEBUG = 4;
	public static final int VERBOSE = 5;
	
	/**
	 * Line written by the es, ws, is, ds and vs methods as a visual separator.
	 */
	private static final String SEPARATOR = "------------------------------";

	/**
	 * Created lazily on first use by any static method.
	 */
	private static L instance = null;
	
	public static int LOG_LEVEL = DEBUG;

	private List<LogHandler> handlers;
	
	/**
	 * Private constructor used to prevent external instance creation.
	 */
	private L()
	{
		handlers = new ArrayList<LogHandler>();
	}
	
	private static L getInstance()
	{
		if (instance == null)
		{
			instance = new L();
		}
		return instance;
	}

	private void logError(String tag, String msg)
	{
		handleLog(ERROR, tag, msg);
		// Handlers get the raw msg, even when null; android.util.Log gets it only at or under LOG_LEVEL.
		if (LOG_LEVEL >= ERROR) Log.e(tag, msg == null ? "<no message>" : msg);
	}

	private void logWarn(String tag, String msg)
	{
		handleLog(WARN, tag, msg);
		if (LOG_LEVEL >= WARN) Log.w(tag, msg == null ? "<no message>" : msg);
	}

	private void logInfo(String tag, String msg)
	{
		handleLog(INFO, tag, msg);
		if (LOG_LEVEL >= INFO) Log.i(tag, msg == null ? "<no message>" : msg);
	}

	private void logDebug(String tag, String msg)
	{
		handleLog(DEBUG, tag, msg);
		if (LOG_LEVEL >= DEBUG) Log.d(tag, msg == null ? "<no message>" : msg);
	}

	private void logVerbose(String tag, String msg)
	{
		handleLog(VERBOSE, tag, msg);
		if (LOG_LEVEL >= VERBOSE) Log.v(tag, msg == null ? "<no message>" : msg);
	}

	private void logError(String tag, String msg, Throwable throwable)
	{
		handleLog(ERROR, tag, msg);
		if (LOG_LEVEL >= ERROR) Log.e(tag, msg == null ? "<no message>" : msg, throwable);
	}

	private void logWarn(String tag, String msg, Throwable throwable)
	{
		handleLog(WARN, tag, msg);
		if (LOG_LEVEL >= WARN) Log.w(tag, msg == null ? "<no message>" : msg, throwable);
	}

	private void logInfo(String tag, String msg, Throwable throwable)
	{
		handleLog(INFO, tag, msg);
		if (LOG_LEVEL >= INFO) Log.i(tag, msg == null ? "<no message>" : msg, throwable);
	}

	private void logDebug(String tag, String msg, Throwable throwable)
	{
		handleLog(DEBUG, tag, msg);
		if (LOG_LEVEL >= DEBUG) Log.d(tag, msg == null ? "<no message>" : msg, throwable);
	}

	private void logVerbose(String tag, String msg, Throwable throwable)
	{
		handleLog(VERBOSE, tag, msg);
		if (LOG_LEVEL >= VERBOSE) Log.v(tag, msg == null ? "<no message>" : msg, throwable);
	}
	
	/**
	 * Handlers run in the order they were added, on the caller's thread.
	 */
	private void handleLog(int level, String tag, String msg)
	{
		for (LogHandler handler : handlers)
		{
			handler.handleLog(level, tag, msg);
		}
	}
	
	/**
	 * Get the level of the log output
	 *
	 * @return		int
	 */
	public static int getLogLevel()
	{
		return LOG_LEVEL;
	}

	/**
	 * Set the level of the log output
	 *
	 * @param		logLevel		int
	 */
	public static void setLogLevel(int logLevel)
	{
		// The value is stored as given, with no check that it is in the NONE to VERBOSE range.
		LOG_LEVEL = logLevel;
	}
	
	/**
	 * Add log handler to this L instance
	 *
	 * @param		handler			LogHandler
	 */
	public static void addHandler(LogHandler handler)
	{
		// Adding the same handler twice makes it receive each message twice.
		getInstance().handlers.add(handler);
	}
	
	
	/**
	 * Remove a specific log handler from this L instance
	 *
	 * @param		handler			LogHandler
	 */
	public static void removeHandler(LogHandler handler)
	{
		// Removes only the first matching entry.
		getInstance().handlers.remove(handler);
	}

	/**
	 * Log error message
	 *
	 * @param 	    tag			    String		
	 * @param 	    msg    		    String   
	 */
	public static void e(String tag, String msg)
	{
		getInstance().logError(tag, msg);
	}
	
	/**
	 * Log warning message
	 *
	 * @param 	    tag			    String		
	 * @param 	    msg    		    String	   
	 */
	public static void w(String tag, String msg)
	{
		getInstance().logWarn(tag, msg);
	}
	
	/**
	 * Log info message
	 *
	 * @param 	    tag			    String		
	 * @param 	    msg    		    String	   
	 */
	public static void i(String tag, String msg)
	{
		getInstance().logInfo(tag, msg);
	}
	
	
	/**
	 * Log debug message
	 *
	 * @param 	    tag			    String		
	 * @param 	    msg    		    String	   
	 */
	public static void d(String tag, String msg)
	{
		getInstance().logDebug(tag, msg);
	}
	
	
	/**
	 * Log verbose message
	 *
	 * @param 	    tag			    String		
	 * @param 	    msg    		    String	   
	 */
	public static void v(String tag, String msg)
	{
		getInstance().logVerbose(tag, msg);
	}
	
	public static void e(String tag, String msg, Throwable throwable) 
	{
		getInstance().logError(tag, msg, throwable);
	}

	public static void w(String tag, String msg, Throwable throwable) 
	{
		getInstance().logWarn(tag, msg, throwable);
	}
	
	public static void i(String tag, String msg, Throwable throwable) 
	{
		getInstance().logInfo(tag, msg, throwable);
	}
	
	
	public static void d(String tag, String msg, Throwable throwable) 
	{
		getInstance().logDebug(tag, msg, throwable);
	}
	
	
	public static void v(String tag, String msg, Throwable throwable) 
	{
		getInstance().logVerbose(tag, msg, throwable);
	}
	
	
	public static void es(String tag)
	{
		getInstance().logError(tag, SEPARATOR);
	}
	
	
	public static void ws(String tag)
	{
		getInstance().logWarn(tag, SEPARATOR);
	}
	
	
	public static void is(String tag)
	{
		getInstance().logInfo(tag, SEPARATOR);
	}
	
	
	public static void ds(String tag)
	{
		getInstance().logDebug(tag, SEPARATOR);
	}
	
	
	public static void vs(String tag)
	{
		getInstance().logVerbose(tag, SEPARATOR);
	}
}
