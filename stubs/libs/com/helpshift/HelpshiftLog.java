package com.helpshift;

import android.util.Log;

/**
 * Stand-in for the Helpshift SDK's log facade (a support service, not rebuilt): writes to the
 * Android log.
 */
public class HelpshiftLog {
	public static void warn(String tag, String message) {
		Log.w(tag, message);
	}

	public static void info(String tag, String message) {
		Log.i(tag, message);
	}

	public static void error(String tag, String message) {
		Log.e(tag, message);
	}

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}
}
