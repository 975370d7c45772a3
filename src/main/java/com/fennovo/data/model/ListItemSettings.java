/*
 * Loads how a list row is drawn: which of image, title and subtitles are shown, colours for normal
 * and active states, and the image border. Flags are true only when stored as 1. Every key except
 * categoryImagesVisible is required and throws JSONException when missing.
 */
package com.fennovo.data.model;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import org.json.JSONException;

public class ListItemSettings {

	public boolean imageVisible;
	public boolean titleVisible;
	public boolean subTitleVisible;
	public boolean subSubTitleVisible;
	public boolean showDistanceInsteadOfSubtitle;
	public boolean showRatingInsteadOfSubSubTitle;

	public int detailStringWidth;

	public int subTitleFontColor;
	public int backgroundColor;
	public int backgroundColorActive;
	public int fontColor;
	public int fontColorActive;
	public int imageBorder;
	public double imageBorderAlpha;

	public boolean categoryImagesVisible;

	public ListItemSettings(JsonConfig listItemSettings, Context context) throws JSONException {
		// Starts as false; only the optional read at the end can turn it on.
		categoryImagesVisible = false;
		imageVisible = listItemSettings.getInt("imageVisible") == 1;
		titleVisible = listItemSettings.getInt("titleVisible") == 1;
		subTitleVisible = listItemSettings.getInt("subTitleVisible") == 1;
		subSubTitleVisible = listItemSettings.getInt("subSubTitleVisible") == 1;
		showDistanceInsteadOfSubtitle = listItemSettings.getInt("showDistanceInsteadOfSubtitle") == 1;
		showRatingInsteadOfSubSubTitle = listItemSettings.getInt("showRatingInsteadOfSubSubTitle") == 1;
		detailStringWidth = listItemSettings.getInt("detailStringWidth");

		subTitleFontColor = Color.parseColor(listItemSettings.getString("subTitleFontColor"));
		backgroundColor = Color.parseColor(listItemSettings.getString("backgroundColor"));
		backgroundColorActive = Color.parseColor(listItemSettings.getString("backgroundColorActive"));
		fontColor = Color.parseColor(listItemSettings.getString("fontColor"));
		fontColorActive = Color.parseColor(listItemSettings.getString("fontColorActive"));
		imageBorder = Color.parseColor(listItemSettings.getString("imageBorder"));
		// imageBorderAlpha stays a double as read, not converted to a 0-255 alpha.
		imageBorderAlpha = listItemSettings.getDouble("imageBorderAlpha");

		try {
			// Optional key: a missing value logs a warning and keeps the false default instead of
			// failing like the reads above.
			categoryImagesVisible = listItemSettings.getInt("categoryImagesVisible") == 1;
		} catch (JSONException e) {
			Log.w(ListItemSettings.class.getSimpleName(), "No categoryImagesVisible");
		}
	}
}
