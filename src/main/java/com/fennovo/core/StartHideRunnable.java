/*
 * Starts the banner's hide animation on the UI thread, where a DismissTask posts it.
 */
package com.fennovo.core;

class StartHideRunnable implements Runnable {
	final MessageBanner.DismissTask task;

	StartHideRunnable(MessageBanner.DismissTask task) {
		super();
		this.task = task;
	}

	@Override
	public void run() {
		task.banner.layout.startAnimation(task.banner.hideAnimation);
	}
}
