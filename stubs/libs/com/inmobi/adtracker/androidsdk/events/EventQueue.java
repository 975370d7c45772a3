package com.inmobi.adtracker.androidsdk.events;

/**
 * Stand-in for a piece of the InMobi ad-tracker SDK (an ad service, not rebuilt): just enough for
 * the SDK files of the first commit to compile and run; it sends nothing.
 */
public class EventQueue {
	public static final EventQueue instance = new EventQueue();
	public int size;

	public synchronized void add(EventRecord record) {
		size++;
	}
}
