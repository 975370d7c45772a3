/*
 * EventTracker calls onFlush each time its sampling count resets.
 */
package com.inmobi.adtracker.androidsdk.events;

public interface EventCallback {
	public void onStart();
	public void onStop();
	public void onFlush();
}
