package com.fennovo.data.model;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;

public class IconSettings {

	public boolean useCustomIcon;
	public boolean useCustomColor;
	/** Tint a list row with the page colour while it is pressed. */
	public boolean highlightRows;

	/**
	 * Accepts a null json, and all flags default to false. Each key is optional on its own, and a
	 * missing one only logs.
	 */
	public IconSettings(JsonConfig json, Context context) {
		useCustomIcon = false;
		useCustomColor = false;
		if (json != null) {
			try {
				useCustomIcon = json.getInt("useCustomIcon") == 1;
			} catch (JSONException e) {
				Log.w(IconSettings.class.getSimpleName(), "No useCustomIcon");
			}
			try {
				useCustomColor = json.getInt("useCustomColor") == 1;
			} catch (JSONException e) {
				Log.w(IconSettings.class.getSimpleName(), "No useCustomColor");
			}
			try {
				highlightRows = json.getInt("highlightRows") == 1;
			} catch (JSONException e) {
				Log.w(IconSettings.class.getSimpleName(), "No highlightRows");
			}
		}
	}
}
