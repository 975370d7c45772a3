/*
 * Reads the map's default camera position and marker geometry from the defaultPosition and marker
 * sub-sections. Anchor points stay raw doubles, while offsets, minimum sizes and image sizes are
 * scaled by settings.density and truncated to ints.
 */
package com.fennovo.data.model;

import android.content.Context;

import com.fennovo.core.SettingManager;

import org.json.JSONException;

public class MapSettings {

	public double defaultLat;
	public double defaultLng;
	public double defaultZoom;

	public double markerAnchorX;
	public double markerAnchorY;

	public int markerOffsetX;
	public int markerOffsetY;

	public int markerMinWidth;
	public int markerMinHeight;

	public int markerImageWidth;
	public int markerImageHeight;

	public boolean customVisibleTitle;

	/**
	 * Loads the default map position and the marker settings from the given
	 * config section.
	 * 
	 * @throws JSONException if a required value is missing
	 */
	public MapSettings(JsonConfig section, Context context, SettingManager settings) throws JSONException {

		/* default position */
		JsonConfig position = section.getSubConfig("defaultPosition");

		// Lat, lng and zoom are taken unchanged; zoom keeps its fractional part as a double.
		defaultLat = position.getDouble("lat");
		defaultLng = position.getDouble("lng");
		defaultZoom = position.getDouble("zoom");

		JsonConfig marker = section.getSubConfig("marker");

		markerAnchorX = marker.getDouble("anchorPointX");
		markerAnchorY = marker.getDouble("anchorPointY");
		// For example, an offsetX of 10.5 becomes 21 at density 2, and 15.75 cast to 15 at density
		// 1.5.
		markerOffsetX = (int) (marker.getDouble("offsetX") * settings.density);
		markerOffsetY = (int) (marker.getDouble("offsetY") * settings.density);

		markerMinWidth = (int) (marker.getDouble("minWidth") * settings.density);
		markerMinHeight = (int) (marker.getDouble("minHeight") * settings.density);

		markerImageWidth = (int) (marker.getDouble("imageWidth") * settings.density);
		markerImageHeight = (int) (marker.getDouble("imageHeight") * settings.density);

		// Read from the section itself, not from a sub-section.
		customVisibleTitle = section.getInt("customVisibleTitle") == 1;
	}

}
