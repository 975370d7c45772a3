/*
 * Converts the elevation profile's sizes and colours from config into ready-to-use pixel and
 * colour ints. Spacing and line widths are multiplied by settings.density, font sizes by
 * settings.scaledDensity, and colours go through Color.parseColor. Every key is required.
 */
package com.fennovo.data.model;

import android.content.Context;
import android.graphics.Color;

import com.fennovo.core.SettingManager;

import org.json.JSONException;

public class ElevationSettings {

	public int labelPadding;
	public int axisLineWidth;
	public int axisFontSize;
	public int numberPadding;
	public int unitFontSize;

	public int axisColor;
	public int elevationColor;
	public int elevationColorTop;
	public int fontColor;

	public int elevationMarkerSize;
	public int elevationMarkerBackgroundColor;
	public int elevationMarkerBorderColor;
	public int elevationMarkerBorderWidth;

	public int currentElevationFontSize;
	public int currentElevationFontColor;

	/**
	 * Loads the elevation profile settings from the given config section.
	 * 
	 * @throws JSONException if a required value is missing
	 */
	public ElevationSettings(JsonConfig section, Context context, SettingManager settings) throws JSONException {
		// The cast truncates toward zero: a padding of 5 at density 1.5 gives 7.5, stored as 7.
		labelPadding = (int) (section.getInt("elevationLabelPaddingToCircle") * settings.density);
		axisLineWidth = (int) (section.getInt("axisLineWidth") * settings.density);
		axisFontSize = (int) (section.getInt("axisFontSize") * settings.scaledDensity);
		numberPadding = (int) (section.getInt("numberPadding") * settings.density);
		unitFontSize = (int) (section.getInt("unitFontSize") * settings.scaledDensity);

		// Color.parseColor throws IllegalArgumentException, not JSONException, for an unparsable
		// string, so a bad colour escapes the declared throws clause.
		axisColor = Color.parseColor(section.getString("axisColor"));
		elevationColor = Color.parseColor(section.getString("elevationColor"));
		elevationColorTop = Color.parseColor(section.getString("elevationColorTop"));
		fontColor = Color.parseColor(section.getString("fontColor"));

		// The marker size and border width are scaled by density like the spacing above, while the
		// marker colours are parsed directly.
		elevationMarkerSize = (int) (section.getInt("elevationMarkerSize") * settings.density);
		elevationMarkerBackgroundColor = Color.parseColor(section.getString("elevationMarkerBackgroundColor"));
		elevationMarkerBorderColor = Color.parseColor(section.getString("elevationMarkerBorderColor"));
		elevationMarkerBorderWidth = (int) (section.getInt("elevationMarkerBorderWidth") * settings.density);

		currentElevationFontSize = (int) (section.getInt("currentElevationFontSize") * settings.scaledDensity);
		currentElevationFontColor = Color.parseColor(section.getString("currentElevationFontColor"));

	}

}
