/*
 * Reads third-party service keys from config and, as a side effect, sets up Google Analytics. A
 * tracker for the analytics id becomes the default tracker, logging is set to verbose, and
 * EasyTracker gets the same tracking id. Helpshift keys are optional; isConfigured reports whether
 * all three were found non-empty.
 */
package com.fennovo.data.model;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.Tracker;
import com.fennovo.core.MapHelper;
import com.fennovo.core.SettingManager;

import org.json.JSONException;

public class ServiceConfig {

	public String crittercismKey;
	public String helpshiftApiKey;
	public String helpshiftDomain;
	public String helpshiftAppId;
	public String facebookAppId;
	public String flurryKey;
	public String analyticsId;

	public ServiceConfig(JsonConfig source, Context context, SettingManager settings) throws JSONException {
		crittercismKey = source.getString("aCrittercismKey");
		facebookAppId = source.getString("facebook_app_id");

		try {
			// A failure partway leaves the keys read before it set and the rest null; isConfigured
			// then returns false.
			JsonConfig helpshift = source.getSubConfig("helpshift");
			helpshiftApiKey = helpshift.getString("apiKey");
			helpshiftDomain = helpshift.getString("domain");
			helpshiftAppId = helpshift.getString("aAppId");
		} catch (Exception e) {}

		flurryKey = source.getString("aFlurryKey");
		analyticsId = source.getString("googleAnalyticsID");

		// Analytics setup runs only after every required key has loaded, because an earlier
		// missing key throws first.
		Tracker tracker = GoogleAnalytics.getInstance(context).getTracker(analyticsId);
		GoogleAnalytics.getInstance(context).setDefaultTracker(tracker);

		GoogleAnalytics.getInstance(context).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);

		EasyTracker easyTracker = EasyTracker.getInstance(context);
		easyTracker.set("&tid", analyticsId);

	}

	public boolean isConfigured() {
		return !(MapHelper.isNullOrEmpty(helpshiftApiKey) || MapHelper.isNullOrEmpty(helpshiftDomain) || MapHelper
				.isNullOrEmpty(helpshiftAppId));
	}
}
