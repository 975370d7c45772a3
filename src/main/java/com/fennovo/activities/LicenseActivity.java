/*
 * Shows the license page from the app's assets in a full-screen WebView, under an action bar whose
 * up arrow closes the activity.
 */
package com.fennovo.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.fennovo.R;

/**
 * The Class LicenseActivity.
 */
public class LicenseActivity extends AsyncSafeActivity {
	
	/** The Constant TAG. */
	private static final String TAG = "LicenseActivity";

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setTitle(R.string.about_osl);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		WebView webView = new WebView(this);
		webView.loadUrl("file:///android_asset/licenses.html");
		setContentView(webView);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// Only the home (up) item is handled, by finishing the activity; any other item returns
		// false so it is passed on.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return false;
		}
	}

}
