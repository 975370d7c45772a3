package com.inmobi.adtracker.androidsdk.core;

/**
 * Stand-in for a piece of the InMobi ad-tracker SDK (an ad service, not rebuilt): just enough for
 * the SDK files of the first commit to compile and run; it sends nothing.
 */
public class GoalEvent {
	private final String mName;
	private final int mId;

	public GoalEvent(String name, int id) {
		mName = name;
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public int getId() {
		return mId;
	}

	public long getDelay() {
		return 0;
	}

	public boolean isRetryable() {
		return false;
	}
}
