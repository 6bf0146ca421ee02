package com.brarinix.fenrinia.api.util;

import android.util.Log;

/**
 * The app's log: every call goes to android.util.Log under the caller's tag.
 */
public final class Logger
{

	private Logger()
	{
	}

	/** The "enableLogs" setting: debug lines are written only while it is on. */
	public static boolean enabled = true;

	public static void debug(String tag, String message)
	{
		if (enabled) Log.d(tag, String.valueOf(message));
	}

	public static void info(String tag, String message)
	{
		Log.i(tag, String.valueOf(message));
	}

	public static void warn(String tag, String message)
	{
		Log.w(tag, String.valueOf(message));
	}

	public static void warning(String tag, String message)
	{
		warn(tag, message);
	}

	public static void error(String tag, String message)
	{
		Log.e(tag, String.valueOf(message));
	}

	public static void log(String tag, String message)
	{
		debug(tag, message);
	}

	public static void logDebug(String tag, String message)
	{
		debug(tag, message);
	}

	public static void logInfo(String tag, String message)
	{
		info(tag, message);
	}

	public static void logError(String tag, String message)
	{
		error(tag, message);
	}

	public static void logException(String tag, String where, Exception e)
	{
		Log.e(tag, where, e);
	}

	public static void logException(Exception e)
	{
		Log.e("Logger", String.valueOf(e.getMessage()), e);
	}
}
