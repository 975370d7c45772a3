package com.helpshift;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Stand-in for the Helpshift support-desk SDK's entry object (a support service, not rebuilt):
 * install keeps the keys, and showing support opens a plain dialog naming the support domain.
 */
public class Helpshift {
	private String mDomain;

	public Helpshift(Activity activity) {
	}

	/** Installs the SDK with its keys. */
	public void install(Activity activity, String apiKey, String domain, String appId) {
		mDomain = domain;
	}

	/** Shows the support screen. */
	public void showSupport(Activity activity) {
		// Plain dialog only; the Helpshift SDK opens its support screen.
		new AlertDialog.Builder(activity).setTitle("Support").setMessage(String.valueOf(mDomain))
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
