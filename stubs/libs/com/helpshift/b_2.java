package com.helpshift;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Stand-in for the Helpshift support-desk SDK's entry object (a support service, not rebuilt):
 * install keeps the keys, and showing support opens a plain dialog naming the support domain.
 */
public class b_2 {
	private String mDomain;

	public b_2(Activity activity) {
	}

	/** Installs the SDK with its keys. */
	public void a(Activity activity, String apiKey, String domain, String appId) {
		mDomain = domain;
	}

	/** Shows the support screen. */
	public void a(Activity activity) {
		new AlertDialog.Builder(activity).setTitle("Support").setMessage(String.valueOf(mDomain))
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
