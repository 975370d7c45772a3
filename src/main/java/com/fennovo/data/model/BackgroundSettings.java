/*
 * Parses the background colour string into an Android colour int; a missing key throws
 * JSONException.
 */
package com.fennovo.data.model;

import android.content.Context;
import android.graphics.Color;

import org.json.JSONException;

public class BackgroundSettings {

	public int backgroundColor;

	public BackgroundSettings(JsonConfig source, Context context) throws JSONException {
		backgroundColor = Color.parseColor(source.getString("aBackgroundColor"));
	}

}
