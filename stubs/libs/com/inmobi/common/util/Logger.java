package com.inmobi.common.util;

import android.util.Log;

/**
 * Stand-in for a piece of the InMobi ad-tracker SDK (an ad service, not rebuilt): just enough for
 * the SDK files of the first commit to compile and run; it sends nothing.
 */
public class Logger {
	public static void error(String tag, String message, Exception e) {
		Log.e(tag, message, e);
	}

	public static void warn(String tag, String message, Exception e) {
		Log.w(tag, message, e);
	}
}
