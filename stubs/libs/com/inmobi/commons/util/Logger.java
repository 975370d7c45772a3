package com.inmobi.commons.util;

import android.util.Log;

/**
 * Stand-in for a piece of the InMobi ad-tracker SDK (an ad service, not rebuilt): just enough for
 * the SDK files of the first commit to compile and run; it sends nothing.
 */
public class Logger {
	public static void logInternal(String tag, String message) {
		Log.v(tag, message);
	}

	public static void logInternal(String tag, String message, Exception e) {
		Log.v(tag, message, e);
	}

	public static void logPublic(String tag, String message) {
		Log.i(tag, message);
	}
}
