package com.inmobi.adtracker.androidsdk.goal;

import com.inmobi.adtracker.androidsdk.core.GoalEvent;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for a piece of the InMobi ad-tracker SDK (an ad service, not rebuilt): just enough for
 * the SDK files of the first commit to compile and run; it sends nothing.
 */
public class GoalQueue {
	public static final AtomicBoolean done = new AtomicBoolean(true);
	public static final AtomicBoolean skipDelay = new AtomicBoolean(false);
	public static final AtomicBoolean busy = new AtomicBoolean(false);
	public static final Object lock = new Object();
	public static final Goals goals = new Goals();
	public static boolean eventSequence;
	public static int errorCode;

	public static void finish() {
		busy.set(false);
	}

	public static boolean hasReferrer() {
		return false;
	}

	public static boolean isReferrerTimedOut() {
		return true;
	}

	public static boolean shouldSendWithReferrer() {
		return false;
	}

	public static long referrerWaitSeconds() {
		return 0;
	}

	/** There is no ad server here: nothing is sent. */
	public static boolean sendWithReferrer(String referrer, GoalEvent goal) {
		return false;
	}

	/** There is no ad server here: nothing is sent. */
	public static boolean sendPing(String referrer, GoalEvent goal) {
		return false;
	}

	public static void resume() {
	}

	public static void pause() {
	}

	public static class Goals extends ArrayList<GoalEvent> {
		public void reload() {
		}

		public void removeGoal(String name, int id) {
			for (int i = size() - 1; i >= 0; i--) {
				if (get(i).getName().equals(name) && get(i).getId() == id) {
					remove(i);
				}
			}
		}

		public void markFailed(String name, int id, boolean retryable) {
			if (!retryable) {
				removeGoal(name, id);
			}
		}
	}
}
