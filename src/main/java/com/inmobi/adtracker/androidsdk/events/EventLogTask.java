/*
 * Wraps EventStorage.upload in a Runnable so EventTracker can run it on a new thread.
 */
package com.inmobi.adtracker.androidsdk.events;

import android.content.Context;

import com.inmobi.common.util.Logger;

/**
 * Runs the event upload on a background thread.
 * 
 */
final class EventLogTask implements Runnable {
	final Context context;

	EventLogTask(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		try {
			EventStorage.upload(context);
		} catch (Exception e) {
			Logger.warn(
					"IMAdTrackerSDK_V_2_5_3",
					"Execption logging events",
					e);
		}
	}
}
