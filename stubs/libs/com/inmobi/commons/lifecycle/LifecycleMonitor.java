package com.inmobi.commons.lifecycle;

/**
 * Stand-in for a piece of the InMobi ad-tracker SDK (an ad service, not rebuilt): just enough for
 * the SDK files of the first commit to compile and run; it sends nothing.
 */
public class LifecycleMonitor {
	public interface Listener {
		void onResume();

		void onPause();
	}
}
