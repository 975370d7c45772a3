package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Facebook SDK's UiLifecycleHelper (a sign-in service, not rebuilt): registers
 * the activity's status callback with the stand-in Session.
 */
public class UiLifecycleHelper {
	private final Session.StatusCallback mCallback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		mCallback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		Session.sCallback = mCallback;
	}

	public void onResume() {
	}

	/**
	 * Empty; the Facebook SDK forwards login results to the session.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
