package com.helpshift;

import android.util.Log;

/**
 * Stand-in for the Helpshift SDK's log facade (a support service, not rebuilt): writes to the
 * Android log.
 */
public class c_2 {
	/** warning */
	public static void a(String tag, String message) {
		Log.w(tag, message);
	}

	/** info */
	public static void b(String tag, String message) {
		Log.i(tag, message);
	}

	/** error */
	public static void c(String tag, String message) {
		Log.e(tag, message);
	}

	/** debug */
	public static void d(String tag, String message) {
		Log.d(tag, message);
	}
}
