package com.inmobi.adtracker.androidsdk.events;

import android.content.Context;

import com.inmobi.adtracker.androidsdk.config.ConfigManager;
import com.inmobi.adtracker.androidsdk.config.EventConfig;

public class EventTracker {

	private static String sessionId = null;

	/**
	 * Starting at MAX_VALUE - 1 makes the first increment reach MAX_VALUE, which meets any
	 * sampling factor, so the first check returns true.
	 */
	private static Integer eventCount = Integer.MAX_VALUE - 1;
	private static final Object countLock = new Object();

	
	
	public static EventCallback listener = null;
	/**
	 * Log an event to report
	 * 
	 * The event is queued; the queue is dumped once the dump threshold is
	 * reached, and an upload is started once max events or the refresh
	 * interval is reached.
	 *  
	 * @param context Application context.
	 * @param record Event to be logged.
	 */
	public static void logEvent(Context context, EventRecord record) {
		// Storage is set up before the config lookup and before anything is queued.
		EventStorage.init(context);
		EventConfig config = ConfigManager.getConfig(context).getEventConfig();
		
		// Add a new log to the queue.
		EventQueue.instance.add(record);

		// Check if dump threshold is reached.
		if (EventQueue.instance.size >= config.getDumpThreshold()) {
			// Dumps whenever the queue size is at or above the threshold.
			EventStorage.dump(context);
		}
		// if there is something to send, send.
		if (EventStorage.pendingCount >= config.getMaxEvents()
				|| (EventStorage.startTime + config.getRefreshInterval()) <= System
						.currentTimeMillis() / 1000) {
			
			// Every call that meets the condition starts another upload thread.
			new Thread(new EventLogTask(context)).start();
			
		}
	}
	/**
	 * Counts a call and returns true once the sampling factor is reached,
	 * notifying the listener.
	 */
	public static boolean incrementAndCheck(Context context)
	{
		synchronized (countLock) {
			++eventCount;

			// compare against the sampling factor from config
			if (eventCount >= ConfigManager.getConfig(context).getEventConfig()
					.getSamplingFactor()) {
				// Restarts the count, so with sf 1000 every 1000th call returns true.
				eventCount = 0;

				//if a listener is registered, notify them that flush call has been called
				if (listener != null) {
					try
					{
						listener.onFlush();
					} catch (Exception e)
					{
						//notifying listener should not crash the app
					}
				}
				
				return true;
			}
		}

		return false;
	}

}
