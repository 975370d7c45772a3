/*
 * Assembles the elevation view config: a placeholder-resolved URL, profile settings from the
 * elevationProfile sub-section and line styling from design.
 */
package com.fennovo.data.model;

import android.content.Context;
import android.graphics.Color;

import com.fennovo.core.SettingManager;

import org.json.JSONException;

public class ElevationConfig {

	public String elevationUrl;
	public ElevationSettings elevationProfile;
	public ElevationDesign design;

	public ElevationConfig(JsonConfig custom, Context context, SettingManager settings) throws JSONException {
		elevationUrl = settings.resolvePlaceholders(custom.getString("elevationURL"));
		// getSubConfig throws when no source has the section, so both sub-sections are required.
		elevationProfile = new ElevationSettings(custom.getSubConfig("elevationProfile"), context, settings);
		design = new ElevationDesign(custom.getSubConfig("design"), context, settings);
	}

	public static class ElevationDesign {

		public int lineColor;
		public int lineWidth;
		public int shadowColor;

		public ElevationDesign(JsonConfig json, Context context, SettingManager settings) throws JSONException {
			lineColor = Color.parseColor(json.getString("lineColor"));
			// lineWidth is kept as the raw integer, unlike ElevationSettings, which scales sizes
			// by display density.
			lineWidth = json.getInt("lineWidth");
			shadowColor = Color.parseColor(json.getString("shadowColor"));
		}

	}

}
