package de.daltalix.android.idhashlib;

import android.util.Log;

/**
 * IRLogger is used for output of log messages.
 * The logger output is disabled by default.
 * Logging can be enabled or disabled using the {@link #mode} field.
 */
public class IRLogger {

	/**
	 * Public and mutable; every log call checks it, so changing it affects the next message.
	 */
	public static DebugMode mode = DebugMode.OFF;
	
	IRLogger() {}
	
	public static void logDebugMessage(String tag, String msg)
	{
		if(mode == DebugMode.ON)
		Log.d(tag, msg);
	}
	
	public static void logErrorMessage(String tag, String msg)
	{
		if(mode == DebugMode.ON)
		Log.e(tag, msg);		
	}
	
	public static void logInfoMessage(String tag, String msg)
	{
		if(mode == DebugMode.ON)
		Log.i(tag, msg);		
	}
}
