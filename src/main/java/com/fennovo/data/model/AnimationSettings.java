/*
 * Reads loading-animation timing from a config section; autoReverse is true only when the stored
 * integer is 1, and a missing key throws JSONException.
 */
package com.fennovo.data.model;

import android.content.Context;

import org.json.JSONException;

public class AnimationSettings {

	public float duration;
	public int numberOfLoadingImages;
	public boolean autoReverse;

	public AnimationSettings(JsonConfig basicSettings, Context context) throws JSONException {

		duration = (float) basicSettings.getDouble("duration");
		numberOfLoadingImages = basicSettings.getInt("numberOfLoadingImages");
		autoReverse = basicSettings.getInt("autoReverse") == 1;
	}
}
