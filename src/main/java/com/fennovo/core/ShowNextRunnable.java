/*
 * Displays the message now at the head of the queue, posted once the previous one has finished
 * hiding.
 */
package com.fennovo.core;

class ShowNextRunnable implements Runnable {
	final HideAnimationListener listener;

	ShowNextRunnable(HideAnimationListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.banner.display(listener.banner.queue.peek());
	}
}
