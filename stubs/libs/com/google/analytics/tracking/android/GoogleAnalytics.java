package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * Stand-in for Google Analytics v3's GoogleAnalytics (analytics service, not rebuilt): hands out
 * trackers and a logger; no network.
 */
public class GoogleAnalytics {
	private static GoogleAnalytics sInstance;
	private Tracker mDefaultTracker;
	private final Logger mLogger = new Logger();

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public Tracker getTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	public void setDefaultTracker(Tracker tracker) {
		mDefaultTracker = tracker;
	}

	public Logger getLogger() {
		return mLogger;
	}
}
