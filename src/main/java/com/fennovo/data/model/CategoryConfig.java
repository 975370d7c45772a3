/*
 * Loads the category list, labelling each entry with the text stored under the current language
 * key. It also loads a placeholder-resolved base URL and a service name.
 */
package com.fennovo.data.model;

import android.content.Context;

import com.fennovo.core.SettingManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryConfig {

	public ArrayList<CategoryItem> categories;
	public String baseUrl;
	public String createServiceName;

	public CategoryConfig(JsonConfig source, Context context, SettingManager settings) throws JSONException {
		categories = new ArrayList<CategoryItem>();

		JSONArray json = source.getJsonArray("categories");

		for (int i = 0; i < json.length(); i++) {
			JSONObject item = json.getJSONObject(i);
			CategoryItem category = new CategoryItem();
			// The language code is used as a JSON key; an entry with no label for it aborts the
			// whole constructor with JSONException.
			category.label = item.getString(settings.language);
			category.value = item.getString("value");
			categories.add(category);
		}

		baseUrl = settings.resolvePlaceholders(source.getString("baseURL"));
		createServiceName = source.getString("createService");
	}

	public static class CategoryItem {
		public String value;
		public String label;

		@Override
		public String toString() {
			return label;
		}
	}
}
