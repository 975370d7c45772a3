package com.inmobi.commons.util;

import android.content.Context;

/**
 * Stand-in for a piece of the InMobi ad-tracker SDK (an ad service, not rebuilt): just enough for
 * the SDK files of the first commit to compile and run; it sends nothing.
 */
public class NetworkUtils {
	public static boolean isNetworkAvailable(Context context) {
		return false;
	}
}
