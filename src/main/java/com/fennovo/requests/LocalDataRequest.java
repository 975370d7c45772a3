/*
 * Loads the bundled pois.json asset, a JSON array of points, into PointOfInterest objects kept in
 * the pois list and registered in the shared marker cache by remote id. A Gson deserializer
 * registered for PointOfInterest reads each element. It picks the texts for the current language,
 * collects the texts of every language the element lists, and measures the point's distance from
 * the location taken at construction. The array is streamed one element at a time, an element
 * whose parsing throws is logged and the loop goes on, and the result is always null.
 */
package com.fennovo.requests;

import android.content.Context;
import android.content.res.AssetManager;
import android.location.Location;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.octo.android.robospice.request.SpiceRequest;
import com.fennovo.core.ImageCache;
import com.fennovo.core.LocationTracker;
import com.fennovo.core.SettingManager;
import com.fennovo.model.DataSourced;
import com.fennovo.model.PointOfInterest;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class LocalDataRequest extends SpiceRequest {
	private AssetManager assets;

	@Override
	public Object loadDataFromNetwork() throws IOException {
		return loadPois();
	}

	public LocalDataRequest(Context context) {
		super(Void.class);
		this.assets = context.getAssets();
		// The last known location is captured once here and is the reference for every distance.
		this.location = LocationTracker.getInstance(context).getLastLocation();
		pois = new ArrayList<PointOfInterest>();
	}

	List pois;
	Location location;

	@SuppressWarnings("unchecked")
	public Void loadPois() throws IOException {
		final String language = SettingManager.getExistingInstance().language;			
		// One Location copy is reused for all elements: its coordinates are overwritten for each
		// point and measured against the captured location.
		final Location tempLocation = new Location(location);
		
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(PointOfInterest.class, new JsonDeserializer() {
			public PointOfInterest parsePoi(JsonElement json, Type typeOfT,
					JsonDeserializationContext context) {
				JsonObject jsonObject = json
						.getAsJsonObject();

				final PointOfInterest poi= new PointOfInterest();
				
				// filter.language is a semicolon-separated list, so "de;en" yields de and en as
				// the languages whose texts are collected below.
				String[] sourceLanguages = jsonObject
						.get("filter").getAsJsonObject().get("language").getAsString().split(";");
				
				poi.latitude = jsonObject.get("lat").getAsDouble();
				poi.longitude = jsonObject.get("lng").getAsDouble();
				poi.source = DataSourced.DataSource.Network;
				tempLocation.setLatitude(poi.latitude);
				tempLocation.setLongitude(poi.longitude);
				poi.distance = tempLocation.distanceTo(location);
				poi.remoteId = jsonObject.get("remoteid").getAsInt();
				poi.id = jsonObject.get("id").getAsInt();

				// The title, subsubtitle and content in the current language must be present as
				// strings, while a null subtitle becomes an empty string.
				poi.title = jsonObject.get("title").getAsJsonObject().get(language)
						.getAsString();
				if (jsonObject.get("subtitle").getAsJsonObject()
						.get(language).isJsonNull()) {
					poi.subtitle = "";
				} else {
					poi.subtitle = jsonObject
							.get("subtitle")
							.getAsJsonObject().get(language).getAsString();
				}
				poi.subsubtitle = jsonObject
						.get("subsubtitle").getAsJsonObject()
						.get(language).getAsString();
				poi.thumbnail = jsonObject.get("thumbnail")
						.getAsString();
				poi.resource = jsonObject.get("resource").getAsString();
				poi.fromNetwork = true;
				
				poi.content = jsonObject.get("content").getAsJsonObject().get(language).getAsString();
				
				JsonObject contentJson = jsonObject.get("content").getAsJsonObject();
				// A listed language that is absent from the object makes get return null, so the
				// isJsonNull call throws and the read loop catches it.
				for (String s : sourceLanguages){
					if (!contentJson.get(s).isJsonNull()){
						poi.contents.put(s, contentJson.get(s).getAsString());
					}
				}
				
				JsonObject titleJson = jsonObject.get("title").getAsJsonObject();
				for (String s : sourceLanguages){
					if (!titleJson.get(s).isJsonNull()){
						poi.titles.put(s, titleJson.get(s).getAsString());
					}
				}
				
				JsonObject subJson = jsonObject.get("subtitle").getAsJsonObject();
				for (String s : sourceLanguages){
					if (!subJson.get(s).isJsonNull()){
						poi.subtitles.put(s, subJson.get(s).getAsString());
					}
				}

				JsonObject subsubJson = jsonObject.get("subsubtitle").getAsJsonObject();
				for (String s : sourceLanguages){
					if (!subsubJson.get(s).isJsonNull()){
						poi.subsubtitles.put(s, subsubJson.get(s).getAsString());
					}
				}				

				// The category is taken from index.theme, then index.category, then
				// filter.category, and a failure of the last one propagates.
				try {
					poi.category = jsonObject.get("index")
							.getAsJsonObject().get("theme").getAsString();
				} catch (Exception e) {
						try {
						poi.category = jsonObject
								.get("index").getAsJsonObject()
								.get("category").getAsString();
					} catch (Exception e2) {
						poi.category = jsonObject
								.get("filter").getAsJsonObject()
								.get("category").getAsString();
					}
				}
				// The point is registered before href is set; the cache still sees href because it
				// holds the same object.
				ImageCache.markerCache.put(poi.remoteId, poi);
				
				if (!jsonObject.get("href").isJsonNull()){
					poi.href= jsonObject.get("href").getAsString();
				}
				
				return poi;
			}

			@Override
			public Object deserialize(JsonElement json, Type typeOfT,
					JsonDeserializationContext context) {
				return parsePoi(json, typeOfT, context);
			}
		});

		Gson gson = gsonBuilder
				.create();
		
		Log.e("LocalDataRequest", "Starting load operation");				
		long start = System.currentTimeMillis();
		JsonReader reader = new JsonReader(new InputStreamReader(
				assets.open("pois.json")));
		reader.beginArray();
		int count = 0;
		while (reader.hasNext()) {
			try {
				PointOfInterest poi = (PointOfInterest) gson.fromJson(reader,
						PointOfInterest.class);
				pois.add(poi);
				count++;
				
				if (count % 100 == 0){
					Log.v("LocalDataRequest", "Added " + count + " Points");			
				}

			} catch (Exception e) {
				Log.e("LocalDataRequest", "Failed to load POI:" + e);
				e.printStackTrace();
			}
		}
		reader.endArray();
		reader.close();
		Log.v("LocalDataRequest", "Added " + count + " Points");		
		// The count check keeps the per-point average from dividing by zero, and both timings are
		// in milliseconds.
		if (count > 0){
			Log.e("LocalDataRequest", "Finished load operation (" + (System.currentTimeMillis() - start) + ") (" + ((System.currentTimeMillis() - start) / count) + ")");			
		}

		return null;
	}
}
