package com.inmobi.adtracker.androidsdk.core;

import android.content.Context;

/**
 * Stand-in for a piece of the InMobi ad-tracker SDK (an ad service, not rebuilt): just enough for
 * the SDK files of the first commit to compile and run; it sends nothing.
 */
public class TrackerUtils {
	private static Context sContext;

	public static Context getContext() {
		return sContext;
	}

	public static String readReferrerFromLogs() {
		return null;
	}

	public static void saveReferrer(Context context, String referrer) {
		sContext = context;
	}

	public static void markDownloadReported() {
	}
}
