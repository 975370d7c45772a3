/*
 * Serves bitmaps from the asset "images" density folders through a byte-sized in-memory LRU cache,
 * with a disk LRU cache for bitmaps and strings. The disk cache is opened on a separate thread
 * started by the constructor. Every disk method first waits on lock until diskCacheReady is set.
 * Marker lookups build asset names from a resource id and category and fall back through category
 * bits, the resource's plain marker and a generic "other" image. The instance also holds the
 * database helper, and static caches can be cleared together with the map caches.
 */
package com.fennovo.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;

import com.fennovo.data.model.PoiSettings;
import com.fennovo.fragments.map.MapRequestChain;
import com.fennovo.model.PointOfInterest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Hashtable;

import org.osmdroid.tileprovider.MapTileProviderBase;

/**
 * Loads images from the "images" folder of the application
 */
public class ImageCache{
	
	private static ImageCache instance;
	
	private static boolean initialized = false;
	/**
	 * Creates the instance on the first call; later calls return it and ignore their context.
	 */
	public static ImageCache getInstance(Context context){

		if(instance == null){
	        instance = new ImageCache(context);
		}
		return instance;
	}
	public static ImageCache getExistingInstance(){
		return instance;
	}

	/**
	 * Placeholder sizes; the first constructed instance replaces both caches with sizes derived
	 * from the device memory class.
	 */
	public static LruCache<Integer, PointOfInterest> markerCache = new LruCache(167);
	public static LruCache markerIconCache = new LruCache(83);

	private AssetManager assets;
	private DisplayMetrics displayMetrics;
	private BitmapFactory.Options decodeOptions;
	com.jakewharton.disklrucache.DiskLruCache diskCache;
	private LruCache bitmapCache;
	private Hashtable pendingLoads;
	private BitmapFactory.Options rgbDecodeOptions;
	private DatabaseHelper databaseHelper;
	/**
	 * Guards diskCacheReady; DiskCacheInitTask sets the flag inside it and calls notifyAll.
	 */
	Object lock = new Object();
	boolean diskCacheReady = false;
	private Rect decodePadding = new Rect();
	
	/**
	 * Set once, when the first instance sees a memory class of 48 MB or less.
	 */
	public static boolean lowMemoryDevice = false;
	
	private ImageCache(Context context){
	    this.assets = context.getAssets();
	    this.displayMetrics = context.getResources().getDisplayMetrics();
	    decodeOptions = new BitmapFactory.Options();
		decodeOptions.inTargetDensity = displayMetrics.densityDpi;
		
		this.databaseHelper = new DatabaseHelper(context);
		
		this.pendingLoads = new Hashtable();

		rgbDecodeOptions = new BitmapFactory.Options();
        rgbDecodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;

        initCaches(context);
	}

	private void initCaches(Context context) {
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = am.getMemoryClass();

    	if(!initialized){
    		// These caches count entries, not bytes; with a memory class of 64 that gives 320
    		// markers and 640 icons.
    		markerCache = new LruCache(memoryClass * 5);
    		markerIconCache = new LruCache(memoryClass * 10);
    		initialized = true;
    		if(memoryClass <= 48){
    			lowMemoryDevice = true;
    		}
    	}

        // One eighth of the app's memory class in bytes, matching BitmapLruCache's byte-based
        // sizeOf; memory class 64 gives 1048576 * 64 / 8 = 8388608 bytes.
        final int cacheSize = 1024 * 1024 * memoryClass / 8;
        bitmapCache = new BitmapLruCache(this, cacheSize);
        
        Thread initDiskCache = new Thread(new DiskCacheInitTask(this, context), "DiskCacheInit");
        // The task lowers itself to background priority once it runs, so this priority only
        // affects how soon it starts.
        initDiskCache.setPriority(Thread.MAX_PRIORITY);
        initDiskCache.start();

	}
	
	/**
	 * Get the marker image for a resource and category
	 */
	public Bitmap loadMarker(String resourceId, String category){
		// A null category becomes empty, so the name has no category part.
		if(category == null) category = "";
		// Resource "poi" with category "4" gives "Map/poi4Marker.png"; this string is also the
		// memory cache key.
		String name = "Map/"+resourceId+category+"Marker.png";
		Bitmap marker = getFromMemory(name);
		if(marker == null) {
			marker = loadBitmap(name);
			if(marker == null){
				
				// Try to find marker by category
				if(category != null && category.length() > 0){
					try{
						// The category is treated as a bit mask: the first filter whose id shares
						// a bit with it wins. With category 6 and a filter id of 4, 4 & 6 = 4, so
						// "Map/poi4Marker.png" is tried. A non-numeric category, a missing
						// SettingManager, resource or filter, or a missing image leaves marker
						// null, because the catch ignores the exception.
						int catId = Integer.parseInt(category);
						HashMap<String, PoiSettings.PoiFilter> filter = SettingManager.getExistingInstance().poiSettings.resources.get(resourceId).filters.get("category");
						for(String key : filter.keySet()){
							int cat = Integer.parseInt(filter.get(key).id) & catId;
							if(cat != 0){
								catId = cat;
								break;
							}
						}
						marker = loadBitmap("Map/"+resourceId+catId+"Marker.png");
					}catch(Exception e){
					}
					// The recursive call passes an empty category, so it skips this branch and
					// recurses at most once. It tries "Map/poiMarker.png" and then the generic
					// marker.
					if(marker==null) marker = loadMarker(resourceId, "");
					
				}
				if(marker==null){
					// Try to load a marker for other categories
                    marker = loadBitmap("Map/otherMarker.png");
				}
			}
			// Caches the fallback under the originally requested name, so the next call for the
			// same category skips the search. loadMarker can still return null here;
			// loadMarkerIcon throws instead.
			if (marker != null) {
				put(name, marker, false);
			}
		}
		
		return marker;
	}

	/**
	 * Get the marker icon image for a resource and category
	 */
	public Bitmap loadMarkerIcon(String resourceId, String category){
		if(category == null) category = "";
		String name = "Map/"+resourceId+category+"MarkerIcon.png";
		Bitmap marker = getFromMemory(name);
		if(marker == null) {
			marker = loadBitmap(name);
			if(marker == null){
				
				// Try to find marker by category
				if(category != null && category.length() > 0){
					try{
						int catId = Integer.parseInt(category);
						HashMap<String, PoiSettings.PoiFilter> filter = SettingManager.getExistingInstance().poiSettings.resources.get(resourceId).filters.get("category");
						for(String key : filter.keySet()){
							int cat = Integer.parseInt(filter.get(key).id) & catId;
							if(cat != 0){
								catId = cat;
								break;
							}
						}
						marker = loadBitmap("Map/" + resourceId + catId + "MarkerIcon.png");
					}catch(Exception e){
					}
					if(marker==null) marker = loadMarkerIcon(resourceId, "");
					
				}
				if(marker==null){
					// Try to load a marker for other categories
                    marker = loadBitmap("Map/otherMarkerIcon.png");
				}
			}
			if(marker==null){
				// Unlike loadMarker, an icon that cannot be found even as otherMarkerIcon.png ends
				// in an Error rather than a null return.
				throw new java.lang.Error("No marker found for resource=" + resourceId + " and name=" + category);
			}
			put(name, marker, false);
		}
		
		return marker;
	}
	
	public void putToDisk(String key, Bitmap bitmap){
		// The memory copy is added only when the key is absent, so an existing in-memory bitmap is
		// kept.
		if(getFromMemory(key) ==  null){
			bitmapCache.put(key, bitmap);
		}

		try {
			synchronized (lock){
				// The loop guards against spurious wakeups. An interrupt is only printed, and
				// waiting continues until the disk cache is ready.
				while(!diskCacheReady){
					try {
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// DiskLruCache returns a null editor while another edit of the same key is open; the
			// write is then silently skipped.
			com.jakewharton.disklrucache.DiskLruCache.Editor editor = diskCache.edit(key);
			if(editor != null){
				editor.set(0, "image");
				OutputStream os = editor.newOutputStream(0);
				// Value 0 was first set to a placeholder string and is then overwritten by the PNG
				// stream; PNG is lossless, so the quality argument has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
				editor.commit();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * When toDiskAsWell is true, putToDisk has already stored the memory copy, so the check below
	 * skips a second insert.
	 */
	public void put(String key, Bitmap image, boolean toDiskAsWell){
		
		if(toDiskAsWell){
			putToDisk(key,image);
		}
		
		if(getFromMemory(key) ==  null){
			bitmapCache.put(key, image);
		}
	}

	public Bitmap loadFromDisk(String key){

		// A null key fails at once with an Error instead of being passed to the disk cache.
		if(key == null) {
			throw new java.lang.Error("Key can't be null");
		}

		Bitmap bitmap = null;
		try {
			synchronized (lock){
				while(!diskCacheReady){
					try {
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot = diskCache.get(key);
			InputStream in = null;
			if(snapshot != null){
				in = snapshot.getInputStream(0);
				// Disk bitmaps decode as RGB_565, with no alpha and 2 bytes per pixel, unlike
				// asset bitmaps. Closing the snapshot also closes its input stream. A key that is
				// absent returns null.
				bitmap = BitmapFactory.decodeStream(in, decodePadding, rgbDecodeOptions);
				snapshot.close();
				Log.v(this.getClass().toString(), "Loading " + key + " from disk");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bitmap;
	}

	/**
	 * Returns null when the key is absent or when any exception occurs while reading.
	 */
	public String loadStringFromDisk(String key){
		String s = null;
		try {
			synchronized (lock){
				while(!diskCacheReady){
					try {
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot = diskCache.get(key);
            if(snapshot!= null) {
                s = snapshot.getString(0);
                snapshot.close();
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}
	
	/**
	 * The wait sits outside the try, so it always completes before an editor is requested; a null
	 * editor means another edit is in progress and the data is dropped.
	 */
	public void saveStringToDisk(String key, String data){
		synchronized (lock){
			while(!diskCacheReady){
				try {
					lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		try {
			com.jakewharton.disklrucache.DiskLruCache.Editor editor = diskCache.edit(key);
            if(editor!= null) {
            	editor.set(0, data);
                editor.commit();
            }		

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public Bitmap getFromMemory(String key){
		// Looks only in memory; neither assets nor the disk cache are consulted.
		return (Bitmap) bitmapCache.get(key);
	}
	
	/**
	 * Keyed by the asset file name. openDensityStream leaves decodeOptions.inDensity set to the
	 * folder that opened the file, and inTargetDensity is the screen density, so BitmapFactory
	 * scales the image to this screen.
	 */
	public Bitmap loadBitmap(String filename){
		Bitmap bitmap = (Bitmap) bitmapCache.get(filename);
		if(bitmap == null){
			InputStream in = openDensityStream(filename);
			if(in != null){
				// The decode must follow openDensityStream directly, because each asset attempt
				// changes the shared decodeOptions.
				bitmap = BitmapFactory.decodeStream(in, null, decodeOptions);
				try {
					in.close();
				} catch (IOException e) {
				}
				if (bitmap != null) {
					bitmapCache.put(filename, bitmap);
				}
			}
		}
		return bitmap;
	}
	
	/**
	 * Open a stream from one of the "density" folders contained in the asset directory "images"
	 * by finding the folder whose density is nearest to the density of this screen
	 */
	private InputStream openDensityStream(String name){		
		InputStream in = null;
		// Folders are tried in order of nearest density. Above 1.5 the order is xhdpi, hdpi, mdpi,
		// ldpi; above 1 up to 1.5 it is hdpi, xhdpi, mdpi, ldpi; above 0.75 up to 1 it is mdpi,
		// hdpi, xhdpi, ldpi; otherwise ldpi up to xhdpi. A density of exactly 1.5 takes the hdpi
		// branch.
		if(displayMetrics.density > 1.5){
			for(int i = 3 ; i >= 0 ; i--){
				in = openAssetStream(name, i);
				if(in != null) return in;
			}
			
			// Assume that the greatest density is the best
		}else if(displayMetrics.density > 1){
			in = openAssetStream(name, 2);
			if(in == null){
				in = openAssetStream(name, 3);
				if(in == null){
					for(int i = 1 ; i >= 0 ; i--){
						in = openAssetStream(name, i);
						if(in != null) return in;
					}
				}else{
					return in;
				}
			}else{
				return in;
			}
		}else if(displayMetrics.density > .75){
			in = openAssetStream(name, 1);
			if(in != null) return in;
			in = openAssetStream(name, 2);
			if(in != null) return in;
			in = openAssetStream(name, 3);
			if(in != null) return in;
			in = openAssetStream(name, 0);
			if(in != null) return in;
		}else{
			for(int i = 0 ; i <= 3 ; i++){
				in = openAssetStream(name, i);
				if(in != null) return in;
			}
		}
		
		return null;
	}
	
	/**
	 * Maps a folder index to its source density for scaling; an index outside 0-3 leaves the
	 * previous inDensity in place.
	 */
	private void setDensity(int density){
		switch (density) {
		case 0:
			decodeOptions.inDensity = DisplayMetrics.DENSITY_LOW;
			break;
		case 1:
			decodeOptions.inDensity = DisplayMetrics.DENSITY_MEDIUM;
			break;

		case 2:
			decodeOptions.inDensity = DisplayMetrics.DENSITY_HIGH;
			break;

		case 3:
			decodeOptions.inDensity = DisplayMetrics.DENSITY_XHIGH;
			break;
		default:
			break;
		}		
	}
	
	/**
	 * Open the image with the name "name" from the folder with the corresponding density
	 * 
	 * @param density (0-3)
	 */
	private InputStream openAssetStream(String name, int density){
		// setDensity runs before the open, so inDensity always matches the last folder attempted.
		// A missing asset is swallowed and returns null.
		InputStream in = null;
		setDensity(density);
		switch (density) {
		case 0:
			try {
				in = assets.open("images/ldpi/"+name);
			} catch (IOException e) {
			}
			break;
		case 1:
			try {
				in = assets.open("images/mdpi/"+name);
			} catch (IOException e) {
			}
			break;

		case 2:
			try {
				in = assets.open("images/hdpi/"+name);
			} catch (IOException e) {
			}
			break;
			
		case 3:
			try {
				in = assets.open("images/xhdpi/"+name);
			} catch (IOException e) {
			}
			break;
		default:
			break;
		}
		return in;
	}

	/**
	 * Both accessors delegate to the DatabaseHelper built in the constructor.
	 */
	public SQLiteDatabase getReadableDb() {
		return this.databaseHelper.getReadableDatabase();
	}

	public SQLiteDatabase getWritableDb() {
		return this.databaseHelper.getWritableDatabase();		
	}
	
	/**
	 * Clear all in-memory image, map request and tile caches
	 */
	public static void clearCaches(){
		// Static, so the marker caches are cleared even before any instance exists; the disk cache
		// is left untouched.
		markerCache.evictAll();
		markerIconCache.evictAll();
		if(instance != null){
			instance.bitmapCache.evictAll();
		}
        MapRequestChain.clearCache();
        MapHelper.clearTileCache();
	}
}
