package com.fennovo.requests;

import android.content.Context;
import android.content.res.AssetManager;
import android.location.Location;
import android.util.Log;

import com.google.a.k;
import com.google.a.r;
import com.google.a.u;
import com.google.a.v;
import com.google.a.w;
import com.google.a.z;
import com.google.a.d.a_2;
import com.octo.android.robospice.e.j;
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

public class LocalDataRequest extends j {
	private AssetManager assets;

	@Override
	public Object a() throws IOException {
		return loadPois();
	}

	public LocalDataRequest(Context context) {
		super(Void.class);
		this.assets = context.getAssets();
		this.location = LocationTracker.getInstance(context).getLastLocation();
		pois = new ArrayList<PointOfInterest>();
	}

	List pois;
	Location location;

	@SuppressWarnings("unchecked")
	public Void loadPois() throws IOException {
		final String language = SettingManager.getInstance().language;			
		final Location tempLocation = new Location(location);
		
		r gsonBuilder = new r();
		gsonBuilder.a(PointOfInterest.class, new v() {
			public PointOfInterest parsePoi(w json, Type typeOfT,
					u context) {
				z jsonObject = json
						.k();

				final PointOfInterest poi= new PointOfInterest();
				
				String[] sourceLanguages = jsonObject
						.a("filter").k().a("language").b().split(";");
				
				poi.latitude = jsonObject.a("lat").c();
				poi.longitude = jsonObject.a("lng").c();
				poi.source = DataSourced.DataSource.Network;
				tempLocation.setLatitude(poi.latitude);
				tempLocation.setLongitude(poi.longitude);
				poi.distance = tempLocation.distanceTo(location);
				poi.remoteId = jsonObject.a("remoteid").e();
				poi.id = jsonObject.a("id").e();

				poi.title = jsonObject.a("title").k().a(language)
						.b();
				if (jsonObject.a("subtitle").k()
						.a(language).j()) {
					poi.subtitle = "";
				} else {
					poi.subtitle = jsonObject
							.a("subtitle")
							.k().a(language).b();
				}
				poi.subsubtitle = jsonObject
						.a("subsubtitle").k()
						.a(language).b();
				poi.thumbnail = jsonObject.a("thumbnail")
						.b();
				poi.resource = jsonObject.a("resource").b();
				poi.fromNetwork = true;
				
				poi.content = jsonObject.a("content").k().a(language).b();
				
				z contentJson = jsonObject.a("content").k();
				for (String s : sourceLanguages){
					if (!contentJson.a(s).j()){
						poi.contents.put(s, contentJson.a(s).b());
					}
				}
				
				z titleJson = jsonObject.a("title").k();
				for (String s : sourceLanguages){
					if (!titleJson.a(s).j()){
						poi.titles.put(s, titleJson.a(s).b());
					}
				}
				
				z subJson = jsonObject.a("subtitle").k();
				for (String s : sourceLanguages){
					if (!subJson.a(s).j()){
						poi.subtitles.put(s, subJson.a(s).b());
					}
				}

				z subsubJson = jsonObject.a("subsubtitle").k();
				for (String s : sourceLanguages){
					if (!subsubJson.a(s).j()){
						poi.subsubtitles.put(s, subsubJson.a(s).b());
					}
				}				

				try {
					poi.category = jsonObject.a("index")
							.k().a("theme").b();
				} catch (Exception e) {
						try {
						poi.category = jsonObject
								.a("index").k()
								.a("category").b();
					} catch (Exception e2) {
						poi.category = jsonObject
								.a("filter").k()
								.a("category").b();
					}
				}
				ImageCache.markerCache.put(poi.remoteId, poi);
				
				if (!jsonObject.a("href").j()){
					poi.href= jsonObject.a("href").b();
				}
				
				return poi;
			}

			@Override
			public Object b(w json, Type typeOfT,
					u context) {
				return parsePoi(json, typeOfT, context);
			}
		});

		k gson = gsonBuilder
				.a();
		
		Log.e("LocalDataRequest", "Starting load operation");				
		long start = System.currentTimeMillis();
		a_2 reader = new a_2(new InputStreamReader(
				assets.open("pois.json")));
		reader.a();
		int count = 0;
		while (reader.e()) {
			try {
				PointOfInterest poi = (PointOfInterest) gson.a(reader,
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
		reader.b();
		reader.close();
		Log.v("LocalDataRequest", "Added " + count + " Points");		
		if (count > 0){
			Log.e("LocalDataRequest", "Finished load operation (" + (System.currentTimeMillis() - start) + ") (" + ((System.currentTimeMillis() - start) / count) + ")");			
		}

		return null;
	}
}
