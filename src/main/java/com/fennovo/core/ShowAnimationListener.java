/*
 * Makes the banner visible as soon as its show animation starts, so the slide-in can be seen.
 * Hiding is handled by HideAnimationListener.
 */
package com.fennovo.core;

import android.view.View;
import android.view.animation.Animation;

class ShowAnimationListener implements Animation.AnimationListener {
	final MessageBanner banner;

	ShowAnimationListener(MessageBanner banner) {
		super();
		this.banner = banner;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		banner.layout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}
}
