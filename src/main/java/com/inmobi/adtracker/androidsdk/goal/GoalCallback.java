/*
 * Forwards app lifecycle events to the goal queue, resuming it on resume and pausing it on pause.
 */
package com.inmobi.adtracker.androidsdk.goal;

import com.inmobi.commons.lifecycle.LifecycleMonitor;

final class GoalCallback implements LifecycleMonitor.Listener {

    @Override
    public void onResume() {
        GoalQueue.resume();
    }

    @Override
    public void onPause() {
        GoalQueue.pause();
    }
}
