/*
 * Sends a fire-and-forget GET for one point's feedback: the configured URL template gets the id
 * and the works flag filled in, and a background thread makes the request and logs the status
 * code.
 */
package com.fennovo.feedback;

import android.support.v4.app.FragmentActivity;

import com.fennovo.core.MapHelper;
import com.fennovo.core.SettingManager;
import com.fennovo.core.SupportLog;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Reports whether a point works to the config's poi.reportPoiWorks URL, with [id] the point's
 * remote id and [works] 1 or 0. Without that URL nothing is sent.
 */
public class FeedbackHelper {

	public static void sendPointFeedback(FragmentActivity activity, SettingManager settings, int remoteId, boolean works) {
		if (MapHelper.isNullOrEmpty(settings.poiSettings.reportPoiWorks)) {
			return;
		}
		final String url = MapHelper.replaceIdPlaceholder(settings.poiSettings.reportPoiWorks, remoteId)
				.replace("[works]", works ? "1" : "0");
		// Runs on its own thread because Android refuses network calls on the main thread; the
		// caller returns at once and never learns the outcome.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int status = new DefaultHttpClient().execute(new HttpGet(url)).getStatusLine().getStatusCode();
					SupportLog.logInfo("FeedbackHelper", url + " " + status);
				} catch (Exception e) {
					SupportLog.logWarning("FeedbackHelper", e.toString());
				}
			}
		}).start();
	}
}
