package com.fennovo.data.model;

import android.content.Context;

import org.json.JSONException;

public class MarketConfig {

	public String marketName;

	/**
	 * Throws JSONException when no source has marketName.
	 */
	public MarketConfig(JsonConfig source, Context context) throws JSONException {
		marketName = source.getString("marketName");
	}

}
