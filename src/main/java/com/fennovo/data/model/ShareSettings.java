/*
 * Picks the share text in the current language, trying poiShareText first and falling back to
 * routeShareText. If the fallback also fails, its exception propagates.
 */
package com.fennovo.data.model;

import android.content.Context;

import com.fennovo.core.SettingManager;

import org.json.JSONException;

public class ShareSettings {

	public String shareText;

	public ShareSettings(JsonConfig shareSettings, Context context, SettingManager settings) throws JSONException {
		try {
			shareText = settings.resolvePlaceholders(shareSettings.getSubConfig("poiShareText").getString(settings.language));
		} catch (Exception e) {
			shareText = settings.resolvePlaceholders(shareSettings.getSubConfig("routeShareText").getString(settings.language));
		}

	}

}
