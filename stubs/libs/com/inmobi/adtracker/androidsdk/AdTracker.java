package com.inmobi.adtracker.androidsdk;

import android.content.Context;

/**
 * Stand-in for a piece of the InMobi ad-tracker SDK (an ad service, not rebuilt): just enough for
 * the SDK files of the first commit to compile and run; it sends nothing.
 */
public class AdTracker {
	private static final AdTracker sInstance = new AdTracker();
	private Context mContext;
	private String mAppId;

	public static AdTracker getInstance() {
		return sInstance;
	}

	/** Initialises the tracker for an app id. */
	public void init(Context context, String appId) {
		mContext = context;
		mAppId = appId;
	}

	/** Reports the download goal: there is no ad server here, so nothing is sent. */
	public void reportDownloadGoal() {
	}
}
