/*
 * Sends queued goal pings one at a time as a Runnable: it takes the head of GoalQueue.goals, waits
 * out that goal's capped retry delay and, if needed, waits for a referrer, then removes the goal
 * on success or marks it failed. The class shares static state with GoalQueue, namely the done and
 * busy flags, skipDelay, lock, errorCode and eventSequence. Every exit path calls
 * GoalQueue.finish(), including an empty list, no network and any exception.
 */
package com.inmobi.adtracker.androidsdk.goal;

import com.inmobi.adtracker.androidsdk.core.GoalEvent;
import com.inmobi.adtracker.androidsdk.core.TrackerUtils;
import com.inmobi.adtracker.androidsdk.config.ConfigManager;
import com.inmobi.adtracker.androidsdk.events.EventTracker;
import com.inmobi.commons.util.Logger;
import com.inmobi.commons.util.NetworkUtils;
import com.inmobi.commons.util.PreferenceUtils;

final class GoalReporter implements Runnable {

	final String referrer;

	GoalReporter(String referrer) {
		this.referrer = referrer;
	}

	@Override
	public void run() {
		try {
			while (!GoalQueue.done.get()) {
				if (GoalQueue.goals != null) {
					GoalQueue.goals.reload();
				}
				// Done is set before the list is drained, so the outer loop ends after this pass
				// unless done is cleared elsewhere while the pass runs.
				GoalQueue.done.set(true);
				if (null == GoalQueue.goals || GoalQueue.goals.isEmpty()) {
					Logger.logInternal("IMAdTrackerSDK_V_2_5_3", "GoalList Empty");
					GoalQueue.finish();
					return;
				}
				try {
					while (!GoalQueue.goals.isEmpty()) {
						// The list is reloaded before each goal is read, so index 0 reflects the
						// reloaded list.
						GoalQueue.goals.reload();
						GoalQueue.eventSequence = EventTracker.incrementAndCheck(TrackerUtils.getContext());
						GoalEvent goal = GoalQueue.goals.get(0);
						String goalName = goal.getName();
						int goalId = goal.getId();
						long delay = goal.getDelay();
						boolean isRetryable = goal.isRetryable();

						if (!NetworkUtils.isNetworkAvailable(TrackerUtils.getContext())) {
							Logger.logPublic("IMAdTrackerSDK_V_2_5_3",
									"Network Unavailable");
							GoalQueue.errorCode = 1;
							GoalQueue.finish();
							return;
						}

						int maxDelay = ConfigManager.getConfig(TrackerUtils.getContext()).getGoalSettings()
								.getMaxRetryDelay();
						// When skipDelay is set the goal is sent at once; otherwise the delay is
						// capped, so a 90000 ms delay with a maxDelay of 60000 sleeps 60000 ms.
						if (GoalQueue.skipDelay.get()) {
							delay = 0;
						} else if (delay > maxDelay) {
							delay = maxDelay;
						}

						if (delay > 0) {
							Logger.logPublic("IMAdTrackerSDK_V_2_5_3", "Retrying goalname: "+goalName+" after " + delay/1000 + " secs");
						}

						synchronized (GoalQueue.lock) {
							Thread.sleep(delay);
						}

						// The referrer wait happens only when no referrer is known and the wait
						// has not timed out; it can end early if lock is notified.
						if (!GoalQueue.hasReferrer() && !GoalQueue.isReferrerTimedOut()) {
							Logger.logInternal("IMAdTrackerSDK_V_2_5_3",
									"Getting wait time for referrer");
							long referrerWaitTime = GoalQueue.referrerWaitSeconds();
							Logger.logInternal("IMAdTrackerSDK_V_2_5_3",
									"Waiting for referrer for "
											+ referrerWaitTime + "secs");
							if (!GoalQueue.hasReferrer()) {
								synchronized (GoalQueue.lock) {
									// The wait time is in seconds, so a value of 5 becomes a 5000
									// ms wait.
									GoalQueue.lock.wait(referrerWaitTime * 1000);
								}
							}
							if (!GoalQueue.hasReferrer()) {
								// Wait timed out. Try getting referrer from logs
								String logReferrer = TrackerUtils.readReferrerFromLogs();
								if (null != logReferrer) {
									Logger.logInternal("IMAdTrackerSDK_V_2_5_3",
											"Saving referrer from logs: "
													+ logReferrer);
									TrackerUtils.saveReferrer(TrackerUtils.getContext(), logReferrer);
								}
							}
						}

						boolean success = GoalQueue.shouldSendWithReferrer() ? GoalQueue.sendWithReferrer(referrer, goal) : GoalQueue.sendPing(referrer, goal);
						// A failed goal stays queued, and markFailed receives isRetryable to
						// decide its fate.
						if (success) {
							PreferenceUtils.setBoolean(TrackerUtils.getContext(), "IMAdTrackerStatusUpload",
									"goalPingSuccess", true);
							GoalQueue.goals.removeGoal(goalName, goalId);
							if ("download".equals(goalName)) {
								TrackerUtils.markDownloadReported();
							}
						} else {
							GoalQueue.goals.markFailed(goalName, goalId, isRetryable);
						}

						PreferenceUtils.setBoolean(
								TrackerUtils.getContext(),
								"IMAdTrackerStatusUpload",
								"waitForReferrer",
								true);

						// This is reached only after a send attempt, while a later network failure
						// sets errorCode back to 1.
						GoalQueue.errorCode = 0;
					}

				} catch (Exception e) {
					Logger.logInternal("IMAdTrackerSDK_V_2_5_3",
							"Exception reporting goal", e);
					GoalQueue.finish();
					return;
				}
				// Busy is cleared once the list empties, before the outer loop checks done again.
				GoalQueue.busy.set(false);
			}
			GoalQueue.finish();
		} catch (Exception e) {
			Logger.logInternal("IMAdTrackerSDK_V_2_5_3", "Exception reporting goal", e);
			GoalQueue.finish();
		}
	}
}
