package com.google.analytics.tracking.android;

/**
 * Stand-in for Google Analytics v3's Tracker (analytics service, not rebuilt).
 */
public class Tracker {
	final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}
}
