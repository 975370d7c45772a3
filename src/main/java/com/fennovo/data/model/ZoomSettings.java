/*
 * Reads the zoom level used in POI details, falling back to 16 and logging when the key is
 * missing, so construction never throws JSONException.
 */
package com.fennovo.data.model;

import android.content.Context;
import android.util.Log;

import com.fennovo.core.SettingManager;

import org.json.JSONException;

public class ZoomSettings {

	public int zoomLevelInPoiDetails;

	public ZoomSettings(JsonConfig custom, Context context, SettingManager settings) {
		try {
			zoomLevelInPoiDetails = custom.getInt("zoomLevelInPOIDetails");
		} catch (JSONException e) {
			zoomLevelInPoiDetails = 16;
			Log.i("InformationSettings", "No value for zoomLevelInPOIDetails default"
					+ "in to " + zoomLevelInPoiDetails);
		}
	}

}
