/*
 * When the hide animation ends, this hides the banner and drops the message just shown from the
 * head of the queue. If more messages wait, it posts the display of the next one.
 */
package com.fennovo.core;

import android.view.View;
import android.view.animation.Animation;

class HideAnimationListener implements Animation.AnimationListener {
	final MessageBanner banner;

	HideAnimationListener(MessageBanner banner) {
		super();
		this.banner = banner;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		banner.layout.setVisibility(View.GONE);
		banner.queue.poll();
		banner.hideTask = null;
		if (!banner.queue.isEmpty()) {
			banner.layout.post(new ShowNextRunnable(this));
		}
	}
}
