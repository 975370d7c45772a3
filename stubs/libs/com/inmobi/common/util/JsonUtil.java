package com.inmobi.common.util;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Stand-in for a piece of the InMobi ad-tracker SDK (an ad service, not rebuilt): just enough for
 * the SDK files of the first commit to compile and run; it sends nothing.
 */
public class JsonUtil {
	public static JSONObject merge(JSONObject primary, JSONObject secondary, boolean overwrite) {
		JSONObject result = new JSONObject();
		try {
			for (Iterator<String> keys = secondary.keys(); keys.hasNext();) {
				String key = keys.next();
				result.put(key, secondary.get(key));
			}
			for (Iterator<String> keys = primary.keys(); keys.hasNext();) {
				String key = keys.next();
				if (overwrite || !result.has(key)) {
					result.put(key, primary.get(key));
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	public static int getInt(JSONObject json, String key, int fallback, int min, int max) {
		int value = json.optInt(key, fallback);
		return value < min || value > max ? fallback : value;
	}

	public static String getString(JSONObject json, String key, String fallback) {
		return json.optString(key, fallback);
	}

	public static boolean getBoolean(JSONObject json, String key, boolean fallback) {
		return json.optBoolean(key, fallback);
	}
}
