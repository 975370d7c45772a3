package com.crittercism.app;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Crittercism crash-reporting agent (a monitoring service, not rebuilt). The
 * served agent accepts only app ids of its own servers and then reports to them, which this
 * machine must not reach; this one keeps the id and writes handled exceptions to the log.
 */
public class Crittercism {
	private static String sAppId;

	/**
	 * Ignores context and config, which the Crittercism agent applies.
	 */
	public static synchronized void initialize(Context context, String appId, CrittercismConfig config) {
		sAppId = appId;
	}

	public static void logHandledException(Throwable throwable) {
		Log.w("Crittercism", "Handled exception (app " + sAppId + ")", throwable);
	}
}
