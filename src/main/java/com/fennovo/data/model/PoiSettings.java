/*
 * Loads POI settings: counts, service URLs with their appname, language and apikey tokens
 * replaced, download flags, and one PoiResource per key of the resources object. Each PoiResource
 * reads its marker mode and cluster settings, then an optional route flag, title, colour and a
 * two-level filter map of group name to filter id to PoiFilter. Optional values fall back to null,
 * false or a sentinel; required ones throw JSONException.
 */
package com.fennovo.data.model;

import android.content.Context;
import android.graphics.Color;

import com.fennovo.core.SettingManager;
import com.fennovo.core.SupportLog;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoiSettings {

	private static final String TAG = PoiSettings.class.getSimpleName();
	public final int minNumberOfPois;
	public int mapHeight;
	public final String detailsUrl;
	public final String tilesUrl;
	public final String tilesUrlOneResource;
	public boolean downloadNewPois;
	public boolean alwaysDownloadDetails;
	public Hashtable<String, PoiResource> resources;
	public String appFilter;
	public String reportPoiWorks;
	public boolean showNavigateButton;

	public PoiSettings(JsonConfig poiConfig, Context context, SettingManager settings) throws JSONException {

		/* basic settings */
		minNumberOfPois = poiConfig.getInt("minNumberOfPois");
		mapHeight = poiConfig.getInt("mapHeight");

		// Tokens are replaced literally with String.replace; tilesUrl gets no [language]
		// replacement, and tilesUrlOneResource gets none.
		detailsUrl = poiConfig.getString("detailsURL").replace("[appname]", settings.appName)
				.replace("[language]", settings.language).replace("[apikey]", settings.apiKey);
		tilesUrl = poiConfig.getString("tilesURL").replace("[appname]", settings.appName)
				.replace("[apikey]", settings.apiKey);
		tilesUrlOneResource = poiConfig.getString("tilesURLOneResource");

		downloadNewPois = poiConfig.getInt("downloadNewPois") == 1;
		alwaysDownloadDetails = poiConfig.getInt("alwaysDownloadDetails") == 1;

		try {
			// Catching Exception covers both a missing key and any failure in resolvePlaceholders;
			// either way appFilter is null.
			appFilter = settings.resolvePlaceholders(poiConfig.getString("appFilter"));
		} catch (Exception e) {
			appFilter = null;
		}

		try {
			showNavigateButton = poiConfig.getInt("showNavigateButton") == 1;
		} catch (Exception e) {
			showNavigateButton = false;
		}

		/* parse resources from settings */
		resources = new Hashtable();
		// Only the first source is read, so resources are not merged across layered configs; a
		// missing object there throws.
		JSONObject resourcesJson = poiConfig.getJsonObjectAt("resources", 0);

		Iterator resourcesIter = resourcesJson.keys();

		while (resourcesIter.hasNext()) {
			String resourceName = resourcesIter.next().toString();
			JSONObject resourceJson = resourcesJson.getJSONObject(resourceName);

			// A resource with a missing required key aborts the whole constructor, not just that
			// entry.
			PoiResource resource = new PoiResource(resourceJson, resourceName, settings);

			resources.put(resourceName, resource);
		}

		try {
			// When the key is absent, reportPoiWorks stays null and only an error is logged.
			reportPoiWorks = poiConfig.getString("reportPoiWorks");
		} catch (JSONException e) {
			SupportLog.logError(TAG, "No URL to Report POIs working");
		}
	}

	public boolean isResourceVisible(String restypeId) {
		// A null id returns false. A non-null id with no resource entry makes resources.get return
		// null and throws NullPointerException.
		return (restypeId == null) ? false : resources.get(restypeId).useRoutes;
	}

	public static class PoiResource {
		public HashMap<String, HashMap<String, PoiFilter>> filters;
		public boolean isCategory = false;
		public boolean useRoutes = false;
		public String name;
		public String title = null;
		/**
		 * Stays Integer.MIN_VALUE when the colour key is absent or fails to parse.
		 */
		public int color = Integer.MIN_VALUE;
		public boolean tintClusterImage;
		public int numberForBigImage;

		public PoiResource(JSONObject resourceJson, String resourceName, SettingManager settings) throws JSONException {
			this.name = resourceName;
			// The literal marker name [category], compared ignoring case, marks the resource as
			// category-based.
			if (resourceJson.getString("markerName").equalsIgnoreCase("[category]")) {
				isCategory = true;
			}
			tintClusterImage = resourceJson.getInt("tintClusterImage") == 1;
			numberForBigImage = resourceJson.getInt("numberForBigImage");

			filters = new HashMap();

			try {
				useRoutes = resourceJson.getInt("useRoutes") == 1;
			} catch (Exception e) {}

			try {
				title = resourceJson.getJSONObject("title").getString(settings.language);
			} catch (Exception e) {}
			try {
				color = Color.parseColor(resourceJson.getString("color"));
			} catch (Exception e) {}

			try {
				JSONObject filtersJson = resourceJson.getJSONObject("filters");
				// names() is null for an empty object: no groups, or a group without filters.
				JSONArray categoryGroupNames = filtersJson.names();
				// Each filter entry needs the language key, short and color. A missing one jumps
				// to the catch below and skips all remaining groups, while groups already put stay
				// in filters.
				for (int i = 0; categoryGroupNames != null && i < categoryGroupNames.length(); i++) {
					String groupName = categoryGroupNames.getString(i);
					JSONObject groupJson = filtersJson.getJSONObject(groupName);
					JSONArray filtersList = groupJson.names();
					HashMap singleFilters = new HashMap();

					for (int j = 0; filtersList != null && j < filtersList.length(); j++) {
						String filterId = filtersList.getString(j);
						PoiFilter ft = new PoiFilter();
						JSONObject title = groupJson.getJSONObject(filterId);
						String filtername = title.getString(settings.language);
						ft.id = filterId;
						ft.title = filtername;
						ft.shortTitle = title.getString("short");
						ft.color = Color.parseColor(title.getString("color"));
						singleFilters.put(ft.id, ft);
					}

					filters.put(groupName, singleFilters);
				}
			} catch (JSONException e) {
				SupportLog.logInfo("POIResource", "No categories for resource " + resourceName);
			}
		}
	}

	public static class PoiFilter {
		public String title;
		public String shortTitle;
		public String id;
		public int color;

		@Override
		public String toString() {
			return title;
		}
	}
}
