/*
 * Models a point of interest with per-language text, plus static converters between it and
 * database rows or network JSON. toContentValues writes the language-independent row,
 * toTranslationContentValues one row per language, and loadFromCursor reads one joined row back.
 * Calling loadFromCursor on the same object once per language row fills the per-language maps.
 * loadFromJson fills an object from a server response and marks it as network-sourced. On devices
 * flagged by ImageCache as low-memory, content text is not kept in the object and is read from the
 * contents table when rows are written.
 */
package com.fennovo.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import com.fennovo.core.ImageCache;
import com.fennovo.core.LocationTracker;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

public class PointOfInterest extends DataSourced implements Serializable{
	/**
	 * Static, so one lock is shared by every instance across the process.
	 */
	public static ReadWriteLock lock = new ReentrantReadWriteLock();
	
	public int id;
	public int remoteId;
	public String title;
	public String subtitle;
	public String subsubtitle;
	public double longitude;
	public double latitude;
	public String content;
	public String category;
	public String thumbnail;
	public double rating;
	public String resource;
	public double distance;
	public String href;
	/**
	 * These four maps are keyed by language code; titles decides which languages are written out.
	 */
	public HashMap contents = new HashMap();
	public HashMap titles = new HashMap();
	public HashMap subtitles = new HashMap();
	public HashMap subsubtitles = new HashMap();
	
	public boolean fromNetwork=false;
	public boolean fromDatabase=false;

	public int featured;
	
	public static ContentValues toContentValues(PointOfInterest poi) {
        ContentValues values = new ContentValues();
        values.put("tRemoteID", poi.remoteId);
        values.put("tLatitude", poi.latitude);
        values.put("tLongitude", poi.longitude);
        values.put("tCategory", poi.category);
        values.put("tThumbnail", poi.thumbnail);
        values.put("tRating", poi.rating);
        values.put("tResource", poi.resource);
        values.put("tHref", poi.href);
        values.put("tFeatured", poi.featured);
        return values;
    }
	
	public static ContentValues[] toTranslationContentValues(PointOfInterest poi) {
		// One row per key of titles; languages present only in contents are not written.
		ContentValues[] result = new ContentValues[poi.titles.size()];
		String language;
		String content;
		int i=0;
		for (Object languageObject: poi.titles.keySet()){
			language = (String) languageObject;
			// Starts from the in-memory content; replaced below on low-memory devices, and kept if
			// that lookup fails.
			content = (String) poi.contents.get(language);
			ContentValues values = new ContentValues();
	        values.put("tRemoteID", poi.remoteId);
	        values.put("tResource", poi.resource);
	        values.put("dLanguage", language);
	        values.put("dTitle", (String) poi.titles.get(language));
	        values.put("dSubtitle", (String) poi.subtitles.get(language));
	        values.put("dSubsubtitle", (String) poi.subsubtitles.get(language));

	        try{
	        	// on low-memory devices the content is not kept in memory, so read it back from the database
	        	if(ImageCache.lowMemoryDevice){
			        SQLiteDatabase db = ImageCache.getExistingInstance().getReadableDb();
					
					// The remote id is a number concatenated into the SQL, while resource and
					// language are bound as arguments.
					Cursor c = db.rawQuery(
		        			"SELECT dContent"+
		        			" FROM contents"+
		        			" WHERE tRemoteID = "+poi.remoteId+
		        			" AND tResource = ?"+
		        			" AND dLanguage = ?", new String[] {poi.resource, language});
				 	try {
				 		// If no row matches, moveToFirst returns false and getString throws, which
				 		// lands in the catch below.
				 		c.moveToFirst();
				 		content = c.getString(0);
				 	} finally {
				 		c.close();
				 	}
	        	} 
	        	
        	} catch (Exception e){
        		Log.i(PointOfInterest.class.getSimpleName(), e.getMessage());
        	}
			
			// dContent is left out for null or empty text, so such a row carries no content
			// column.
			if (content!=null && content.length() > 0 ) values.put("dContent", content);

			result[i] = values;
			i++;
        }

        return result;
    }
	
	public static void loadFromCursor(PointOfInterest poi, Cursor result, boolean loadSingleContent)
	{
		try {
			// Column 0 must be the remote id, so queries feeding this method have to select it
			// first.
			poi.remoteId = result.getInt(0);
			poi.latitude = result.getDouble(result.getColumnIndex("tLatitude"));
	 		poi.longitude = result.getDouble(result.getColumnIndex("tLongitude"));
	        poi.title = result.getString(result.getColumnIndex("dTitle"));
	        poi.subtitle = result.getString(result.getColumnIndex("dSubtitle"));
	        poi.subsubtitle = result.getString(result.getColumnIndex("dSubsubtitle"));
	        poi.category = result.getString(result.getColumnIndex("tCategory"));
	        poi.thumbnail = result.getString(result.getColumnIndex("tThumbnail"));
	        poi.rating = result.getDouble(result.getColumnIndex("tRating"));
	        poi.resource = result.getString(result.getColumnIndex("tResource"));
	        poi.href = result.getString(result.getColumnIndex("tHref"));
	        poi.featured = result.getInt(result.getColumnIndex("tFeatured"));
	        String language = result.getString(result.getColumnIndex("dLanguage"));
	        if (!ImageCache.lowMemoryDevice){
	        	String content = result.getString(result.getColumnIndex("dContent"));
	        	// Only the first non-empty content is kept as the default text; later language
	        	// rows only go into contents.
	        	if(poi.content == null || poi.content.length()==0){
	        		poi.content = content;
	        	}
	       		poi.contents.put(language,content);
	        } 
	        // The title fields hold the last row's language, while the maps gain one entry per
	        // row.
	        poi.titles.put(language, poi.title);
	        poi.subsubtitles.put(language, poi.subsubtitle);
	        poi.subtitles.put(language, poi.subtitle);
	        Location lastLocation = LocationTracker.getInstance().getLastLocation();
	        // Copies the last known location so the target shares its provider, then moves it onto
	        // the point; distanceTo gives meters.
	        Location targetLocation = new Location(lastLocation);
	        targetLocation.setLatitude(poi.latitude);
	        targetLocation.setLongitude(poi.longitude);
	        poi.distance = targetLocation.distanceTo(lastLocation);
		} catch (OutOfMemoryError e){
			// Frees cached data before rethrowing, so the caller still sees the error.
			ImageCache.clearCaches();
			throw e;
		}
	}
	
	public static void loadFromCursor(PointOfInterest poi, Cursor result){
		loadFromCursor(poi, result, false);
	}
	
	public static void loadFromJson(PointOfInterest poi, JSONObject json, boolean loadContents, String language, Location center, Location targetLocation) throws JSONException {
		poi.latitude = json.getDouble("lat");
		poi.longitude = json.getDouble("lng");
		poi.source = DataSource.Network;
        // center is used as scratch: the caller's Location is moved onto this point, and distance
        // is measured from it to targetLocation.
        center.setLatitude(poi.latitude);
        center.setLongitude(poi.longitude);
        poi.distance = center.distanceTo(targetLocation);
        poi.remoteId = json.getInt("remoteid");
        poi.id = json.getInt("id");
        // getString throws JSONException when the requested language is missing from any of the
        // three text objects.
        poi.title = json.getJSONObject("title").getString(language);
        poi.titles.put(language, poi.title);
        poi.subtitle = json.getJSONObject("subtitle").getString(language);
        poi.subtitles.put(language, poi.subtitle);
        poi.subsubtitle = json.getJSONObject("subsubtitle").getString(language);
        poi.subsubtitles.put(language, poi.subsubtitle);
        poi.thumbnail = json.getString("thumbnail");
        poi.featured = json.getInt("featured");
        try{
        	// Category falls back from index.theme to index.category to filter.category; only a
        	// failure of the last lookup escapes.
        	poi.category = json.getJSONObject("index").getString("theme");
        } catch (Exception e) {
        	try{
        		poi.category = json.getJSONObject("index").getString("category");
        	} catch (Exception e2){
        		poi.category = json.getJSONObject("filter").getString("category");
        	}
        }
        poi.resource = json.getString("resource");
        try{
        	// A missing rating becomes 0 and a missing href an empty string instead of failing the
        	// load.
        	poi.rating = json.getDouble("rating");
        } catch (Exception e) {
        	poi.rating = 0;
        }
        try{
        	poi.href= json.getString("href");
        } catch (Exception e) {
        	poi.href = "";
        }
       		
       	poi.fromNetwork=true;
       	
       	if (loadContents){
       		// Every language in content is copied into contents, then content is set to the
       		// requested language, which must be present.
       		JSONObject jsonContent = json.getJSONObject("content");
            Iterator keys = jsonContent.keys();
            while (keys.hasNext()){
                   Object nextKey = keys.next();
                   String key = nextKey.toString();
                   poi.contents.put(key, jsonContent.getString(key));
            }
			poi.content = json.getJSONObject("content").getString(language);
        }
	}
}
