/*
 * Builds a tree of sidebar entries from JSON and turns each entry into a row view. The JSON
 * constructor runs during settings setup and takes the settings as an argument, while the row and
 * selector methods later read the finished SettingManager singleton. The Parcelable half writes
 * and reads the same fields in one fixed order, so a whole tree, sub menus included, can travel in
 * a Bundle.
 */
package com.fennovo.fragments.sidebar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.fennovo.R;
import com.fennovo.core.ImageCache;
import com.fennovo.core.MapHelper;
import com.fennovo.core.SettingManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the sidebar menu, read from the config's main.points. A title may be a plain string
 * or an object of translations keyed by language. Entries with "points" open a sub menu; their
 * points is null for a leaf.
 */
public class MenuItem implements Parcelable {
	public String target;
	public String title;
	public String name;
	public String options;
	public String category;
	/**
	 * The JSON constructor never changes this, so parsed items, sub items included, start as main
	 * points; only the parcel constructor reads back a different value.
	 */
	public boolean isMainPoint = true;
	public boolean useCategoryInsteadOfNameInMarker;
	public boolean mapViewButton;
	public boolean requiresInternet;
	public boolean openLinksInWebView;
	/** The page colour; -1 when none is configured, which the pages read as "leave unchanged". */
	public int backgroundColor = -1;
	public int numberForBigImage;
	public List<MenuItem> points;

	/**
	 * Runs while the SettingManager is being built, so the settings are passed in and
	 * SettingManager.getInstance must not be called here.
	 */
	public MenuItem(JSONObject json, SettingManager settings) throws JSONException {
		target = json.optString("target", null);
		Object t = json.opt("title");
		// For "title": {"de": "Karte", "en": "Map"} and language "en" this gives "Map"; a language
		// missing from the object gives "".
		title = t instanceof JSONObject ? ((JSONObject) t).optString(settings.language, "") : json.optString("title", "");
		name = json.optString("name", null);
		options = json.optString("options", null);
		category = json.optString("category", null);
		// These flags are true only for the number 1; any other value, or a missing key, gives
		// false.
		useCategoryInsteadOfNameInMarker = json.optInt("useCategoryInsteadOfNameInMarker", 0) == 1;
		mapViewButton = json.optInt("mapViewButton", 0) == 1;
		requiresInternet = json.optInt("requiresInternet", 0) == 1;
		openLinksInWebView = json.optInt("openLinksInWebView", 0) == 1;
		if (json.has("backgroundColor")) {
			// Color.parseColor throws IllegalArgumentException for a colour string it does not
			// know, and that exception leaves the constructor.
			backgroundColor = Color.parseColor(json.getString("backgroundColor"));
		}
		numberForBigImage = json.optInt("numberForBigImage", 0);
		// A present but empty "points" array gives an empty list rather than null, so that item
		// still counts as having a sub menu.
		JSONArray sub = json.optJSONArray("points");
		if (sub != null) {
			points = new ArrayList<MenuItem>();
			for (int i = 0; i < sub.length(); i++) {
				// Sub items are parsed with the same settings, so their titles use the same
				// language.
				points.add(new MenuItem(sub.getJSONObject(i), settings));
			}
		}
	}

	/**
	 * The sidebar row: the title in the sidebar's colours and font size, the icon
	 * Sidebar/SidebarIcon[name].png when present, and the title as its R.id.selectorTag.
	 */
	public View createMenuItem(Context context) {
		// getInstance makes sure the settings exist, which getSelector depends on, since it uses
		// getExistingInstance.
		SettingManager settings = SettingManager.getInstance(context);
		TextView row = new TextView(context);
		row.setText(title);
		row.setTag(R.id.selectorTag, title);
		row.setGravity(Gravity.CENTER_VERTICAL);
		// Sizes are in dp times density: at density 2.0 the row is at least 96 px high with 24 px
		// of padding on each side.
		row.setMinHeight((int) (48 * settings.density));
		int padding = (int) (12 * settings.density);
		row.setPadding(padding, 0, padding, 0);
		row.setTextColor(settings.sidebarTableView.getFontColorStateList());
		row.setBackgroundDrawable(getSelector());
		if (isMainPoint) {
			row.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.pointsFontSize);
			row.setTypeface(Typeface.DEFAULT_BOLD);
		} else {
			row.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.subPointsFontSize);
		}
		// The icon file is picked by name alone; when no bitmap is returned the row shows text
		// only.
		Bitmap icon = ImageCache.getInstance(context).loadBitmap("Sidebar/SidebarIcon" + name + ".png");
		if (icon != null) {
			row.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(context.getResources(), icon), null, null, null);
			row.setCompoundDrawablePadding(padding);
		}
		return row;
	}

	/** The row background: the sidebar colour, the active colour when pressed or selected. */
	public Drawable getSelector() {
		SettingManager settings = SettingManager.getExistingInstance();
		return MapHelper.createStateBackground(settings.sidebarTableView.backgroundColor, settings.sidebarTableView.backgroundColorActive);
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing one side without
	 * the other corrupts every field after it.
	 */
	private MenuItem(Parcel in) {
		target = in.readString();
		title = in.readString();
		name = in.readString();
		options = in.readString();
		category = in.readString();
		// The length must equal the five flags writeToParcel writes, because readBooleanArray
		// rejects an array of a different length.
		boolean[] flags = new boolean[5];
		in.readBooleanArray(flags);
		isMainPoint = flags[0];
		useCategoryInsteadOfNameInMarker = flags[1];
		mapViewButton = flags[2];
		requiresInternet = flags[3];
		openLinksInWebView = flags[4];
		backgroundColor = in.readInt();
		numberForBigImage = in.readInt();
		// The marker int separates a leaf (0, nothing follows) from a sub menu (1, then the list),
		// so null and empty survive as different values.
		if (in.readInt() == 1) {
			points = in.createTypedArrayList(CREATOR);
		}
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(target);
		out.writeString(title);
		out.writeString(name);
		out.writeString(options);
		out.writeString(category);
		out.writeBooleanArray(new boolean[] { isMainPoint, useCategoryInsteadOfNameInMarker, mapViewButton,
				requiresInternet, openLinksInWebView });
		out.writeInt(backgroundColor);
		out.writeInt(numberForBigImage);
		// Keep this marker in step with the check in the parcel constructor.
		out.writeInt(points == null ? 0 : 1);
		if (points != null) {
			out.writeTypedList(points);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<MenuItem> CREATOR = new Parcelable.Creator<MenuItem>() {
		@Override
		public MenuItem createFromParcel(Parcel in) {
			return new MenuItem(in);
		}

		@Override
		public MenuItem[] newArray(int size) {
			return new MenuItem[size];
		}
	};
}
