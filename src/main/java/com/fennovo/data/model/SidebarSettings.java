/*
 * Reads sidebar colours and spacing, and builds a pressed-state background drawable and font
 * colour list from them. Background, active, font, subtitle and shadow colours are required.
 * Bottom background, header margin, header colour and icon offset are optional and have fallbacks.
 */
package com.fennovo.data.model;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.StateSet;

import com.fennovo.core.MapHelper;
import com.fennovo.core.SupportLog;

import org.json.JSONException;

public class SidebarSettings {

	public int headerColor;
	public int backgroundColor;
	public int bottomBackgroundColor;
	public int backgroundColorActive;
	public int fontColor;
	public int fontColorActive;
	public int subTitleFontColor;
	public int fontShadowColorActive;
	public int headerMargin;
	public int iconBoundOffsetX;

	public SidebarSettings(JsonConfig sidebarSettings, Context context) throws JSONException {
		// Integer.MIN_VALUE stays in headerColor when the header colour is absent or unparsable.
		this.headerColor = Integer.MIN_VALUE;
		backgroundColor = Color.parseColor(sidebarSettings.getString("backgroundColor"));
		try {
			bottomBackgroundColor = Color.parseColor(sidebarSettings.getString("bottomBackgroundColor"));
		} catch (Exception e) {
			// Falls back to the main background colour, so the bottom area matches it when unset.
			bottomBackgroundColor = backgroundColor;
		}
		backgroundColorActive = Color.parseColor(sidebarSettings.getString("backgroundColorActive"));
		fontColor = Color.parseColor(sidebarSettings.getString("fontColor"));
		fontColorActive = Color.parseColor(sidebarSettings.getString("fontColorActive"));
		subTitleFontColor = Color.parseColor(sidebarSettings.getString("subTitleFontColor"));
		fontShadowColorActive = Color.parseColor(sidebarSettings.getString("fontShadowColorActive"));

		try {
			// Optional spacing values default to 0 and log at debug level instead of failing.
			headerMargin = sidebarSettings.getInt("headerMargin");
		} catch (Exception e) {
			SupportLog.logDebug("SidebarSettings", "No header margin");
			headerMargin = 0;
		}
		try {
			headerColor = Color.parseColor(sidebarSettings.getString("headerColor"));
		} catch (Exception e) {
			SupportLog.logDebug("SidebarSettings", "No header color");
		}

		try {
			iconBoundOffsetX = sidebarSettings.getInt("iconBoundOffsetX");
		} catch (Exception e) {
			SupportLog.logDebug("SidebarSettings", "No iconBoundOffsetX");
			iconBoundOffsetX = 0;
		}
	}

	public Drawable getBackgroundDrawable() {
		return MapHelper.createStateBackground(backgroundColor, backgroundColorActive);
	}

	public ColorStateList getFontColorStateList() {
		// A state list uses the first entry that matches, so the pressed state must come before
		// WILD_CARD. Reversed, the wildcard would match every state and fontColorActive would
		// never show.
		return new ColorStateList(new int[][] { new int[] { android.R.attr.state_pressed }, StateSet.WILD_CARD },
				new int[] { fontColorActive, fontColor });
	}
}
