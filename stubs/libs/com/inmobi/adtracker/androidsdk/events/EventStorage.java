package com.inmobi.adtracker.androidsdk.events;

import android.content.Context;

/**
 * Stand-in for a piece of the InMobi ad-tracker SDK (an ad service, not rebuilt): just enough for
 * the SDK files of the first commit to compile and run; it sends nothing.
 */
public class EventStorage {
	public static int pendingCount;
	public static long startTime = System.currentTimeMillis() / 1000;

	public static void init(Context context) {
	}

	public static void dump(Context context) {
		pendingCount += EventQueue.instance.size;
		EventQueue.instance.size = 0;
	}

	public static void upload(Context context) {
		pendingCount = 0;
		startTime = System.currentTimeMillis() / 1000;
	}
}
