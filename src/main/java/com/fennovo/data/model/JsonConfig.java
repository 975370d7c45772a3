/*
 * Layers several JSONObjects so that a key is looked up in each source in order and the first hit
 * wins, which lets earlier sources override later ones. Every getter swallows a per-source
 * JSONException and throws only when no source yields the value. getSubConfig builds a new layered
 * config from the matching child objects.
 */
package com.fennovo.data.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonConfig {

	private JSONObject[] sources;

	public JsonConfig(JSONObject... sources) {
		this.sources = sources;
	}

	public JsonConfig(List<JSONObject> sources) {
		this.sources = new JSONObject[sources.size()];
		sources.toArray(this.sources);
	}

	public JsonConfig getSubConfig(String id) throws JSONException {
		List<JSONObject> collector = new ArrayList<JSONObject>();
		for (JSONObject source : sources) {
			try {
				// A source that lacks the child, or holds a non-object under it, is skipped. The
				// children keep the source order, so overriding carries into the sub-config.
				collector.add(source.getJSONObject(id));
			} catch (JSONException e) {}
		}
		if (collector.size() == 0) {
			throw new JSONException(id + " not found");
		}
		return new JsonConfig(collector);
	}

	public JSONObject getJsonObjectAt(String id, int index) throws JSONException {
		// Reads only the source at index, with no fallback to the others.
		return sources[index].getJSONObject(id);
	}

	public String getString(String id) throws JSONException {
		for (JSONObject source : sources) {
			try {
				return source.getString(id);
			} catch (JSONException e) {}
		}
		throw new JSONException(id + " not found");
	}

	public JSONArray getJsonArray(String id) throws JSONException {
		for (JSONObject source : sources) {
			try {
				return source.getJSONArray(id);
			} catch (JSONException e) {}
		}
		throw new JSONException(id + " not found");
	}

	public double getDouble(String id) throws JSONException {
		for (JSONObject source : sources) {
			try {
				return source.getDouble(id);
			} catch (JSONException e) {}
		}
		throw new JSONException(id + " not found");
	}

	public int getInt(String id) throws JSONException {
		for (JSONObject source : sources) {
			try {
				return source.getInt(id);
			} catch (JSONException e) {}
		}
		throw new JSONException(id + " not found");
	}
}
