/*
 * Hides the banner on tap by running its pending hide task at once. The timer is then replaced
 * because a cancelled Timer rejects new tasks.
 */
package com.fennovo.core;

import android.view.View;

import java.util.Timer;

class BannerClickListener implements View.OnClickListener {
	final MessageBanner banner;

	BannerClickListener(MessageBanner banner) {
		super();
		this.banner = banner;
	}

	@Override
	public void onClick(View v) {
		if(banner.hideTask != null) banner.hideTask.run();
		banner.timer.cancel();
		banner.timer = new Timer();
	}
}
