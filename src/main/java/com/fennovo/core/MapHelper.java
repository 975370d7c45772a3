/*
 * Static helpers shared by the map screens: distance formatting, drawable and transition helpers,
 * opening a POI screen, tile-source setup, and great-circle interpolation. They also cover MD5
 * keys, login-state checks and logout, and reading streams. createMapView and applyTileSource
 * lazily build one shared XYTileSource. createMapView also replaces the static tileProvider, so
 * clearTileCache only reaches the provider of the most recently created map. Logout clears the
 * stored credentials, closes the Facebook session, and resets the sticky EventBus state.
 */
package com.fennovo.core;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.StateSet;
import android.view.View;

import com.sybevo.polaris.PolarisMapView;
import com.facebook.Session;
import com.fennovo.activities.DetailActivity;
import com.fennovo.activities.RouteActivity;
import com.fennovo.event.CollectionEvent;
import com.fennovo.event.CountChangedEvent;
import com.fennovo.event.LoggedOutEvent;
import com.fennovo.model.PointOfInterest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.util.Locale;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

public class MapHelper
{
	/**
	 * Units are matched case-insensitively, and any unit other than "meter" or "feet" throws
	 * InvalidParameterException. For example, 1500 m gives "1.50km" and 2000 m in feet gives
	 * 6561.68 ft, which prints as "1.24mi". The decimal separator comes from the default locale.
	 * With forceLarge set, meters never switch to km and feet never switch to miles.
	 */
	public static String formatDistance(double distance, String units,
			boolean forceLarge)
	{
		String distanceString = "";
		if (units.equalsIgnoreCase("meter"))
		{
			if (distance > 1000d && !forceLarge)
			{
				distanceString = String.format(Locale.getDefault(), "%.2fkm", distance / 1000d);
			}
			else
			{
				if (forceLarge)
				{
					distanceString = String.format(Locale.getDefault(), "%.0fhm", distance);
				}
				else
				{
					distanceString = String.format(Locale.getDefault(), "%.0fm", distance);
				}
			}
		}
		else if (units.equalsIgnoreCase("feet"))
		{
			// The distance arrives in meters and is converted before the 5280 ft (one mile)
			// threshold is tested; for example, 1000 m is 3280.84 ft and prints as "3281ft".
			double feet = toFeet(distance);
			if (feet > 5280d && !forceLarge)
			{
				distanceString = String.format(Locale.getDefault(), "%.2fmi", feet / 5280d);
			}
			else
			{
				distanceString = String.format(Locale.getDefault(), "%.0fft", feet);
			}
		}
		else
		{
			throw new InvalidParameterException("Unit is wrong: " + units);
		}

		return distanceString;
	}

	public static String formatDistance(double distance, String units)
	{
		return formatDistance(distance, units, false);
	}

	// feet per meter
	public static double toFeet(double distance)
	{
		// This is 1 / 0.3048, since one foot is defined as 0.3048 m.
		return distance * 3.280839895013124d;
	}
	
	public static float clamp(float input, float min, float max)
	{
		// If min is greater than max, max wins: clamp(5, 3, 1) returns 1.
		return Math.min(Math.max(input, min), max);
	}
	
	/**
	 * Builds a flat rectangle background that shows pressedColor while pressed, focused or
	 * selected, and color otherwise.
	 */
	public static StateListDrawable createStateBackground(int color,  int pressedColor)
	{
		StateListDrawable background = new StateListDrawable();
		
		ShapeDrawable pressed = new ShapeDrawable(new RectShape());
		pressed.getPaint().setColor(pressedColor);
		
		ShapeDrawable unpressed = new ShapeDrawable(new RectShape());
		unpressed.getPaint().setColor(color);
		
		background.addState(new int[] {android.R.attr.state_pressed}, pressed);
		background.addState(new int[] {android.R.attr.state_focused}, pressed);
		background.addState(new int[] {android.R.attr.state_selected}, pressed);
		// StateListDrawable uses the first state set that matches, so the wildcard must be added
		// last; added earlier, it would hide the pressed color.
		background.addState(StateSet.WILD_CARD, unpressed);
		
		return background;		
	}
	
	public static android.support.v4.app.FragmentTransaction applyOpenTransition(android.support.v4.app.FragmentTransaction transaction)
	{
		return transaction.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	}
	
	/**
	 * Starts the history write on its own thread first, so the database insert and network request
	 * run alongside the screen launch. The args are cloned so that "allowMainMenu" is not written
	 * into the caller's bundle. If the POI's resource is visible under the POI settings,
	 * RouteActivity opens; otherwise DetailActivity opens. Both use a scale-up animation from view
	 * on API 16 and later when a view is given, and RouteActivity uses a thumbnail animation
	 * instead when mapBitmap is non-null.
	 */
	public static void openRouteScreen(android.support.v4.app.FragmentManager fragmentManager, PointOfInterest route, Bundle args, Context context, com.octo.android.robospice.SpiceManager spiceManager, View view, Bitmap mapBitmap)
	{
		Thread writer = new Thread(new HistoryWriter(route, args, spiceManager), "HistoryWriter");
		writer.start();
		
		Bundle transitionArgs = (Bundle)args.clone();
		transitionArgs.putBoolean("allowMainMenu", false);
		
		if(SettingManager.getInstance(context) != null && SettingManager.getExistingInstance().poiSettings.isResourceVisible(route.resource))
		{
			RouteActivity.fillBundle(transitionArgs, route);
			
			Intent intent = new Intent(context, RouteActivity.class);
			intent.putExtras(transitionArgs);

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && view != null)
			{
				if(mapBitmap == null)
				{
					ActivityOptions opts = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
					context.startActivity(intent, opts.toBundle());
				}
				else
				{
					ActivityOptions opts = ActivityOptions.makeThumbnailScaleUpAnimation(view, mapBitmap, 0, 0);
					context.startActivity(intent, opts.toBundle());
				}
			}
			else
			{
				context.startActivity(intent);
			}
		}
		else
		{
			DetailActivity.fillBundle(transitionArgs, route);

			Intent intent = new Intent(context, DetailActivity.class);
			intent.putExtras(transitionArgs);

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && view != null)
			{
				ActivityOptions opts = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
				context.startActivity(intent, opts.toBundle());
			}
			else
			{
				context.startActivity(intent);
			}
		}
	}
	
	public static String replaceIdPlaceholder(String url, int id)
	{
		// Replaces every "[id]" occurrence, e.g. "api/poi/[id]/img" with id 7 gives
		// "api/poi/7/img".
		return url.replace("[id]", String.valueOf(id));
	}
	
	/**
	 * Created once on first use and shared by every map after that.
	 */
	private static XYTileSource tileSource;
	/**
	 * Overwritten by each createMapView call, so it always refers to the newest map's provider.
	 */
	private static MapTileProviderBase tileProvider;
	
	public static PolarisMapView createMapView(Context context)
	{
		if(MapHelper.tileSource == null)
		{
			// The tile size is 256 px scaled by screen density, e.g. 512 px at density 2.0, and
			// the source serves zoom levels 5 through 17 from seven mirror hosts.
			MapHelper.tileSource = new XYTileSource("Fennovo", ResourceProxy.string.unknown, 5,17, (int) (256 * context.getResources().getDisplayMetrics().density), ".png", "http://tile0.tiles.example/terrain/", "http://tile1.tiles.example/terrain/", "http://tile2.tiles.example/terrain/", "http://tile3.tiles.example/terrain/", "http://tile4.tiles.example/terrain/", "http://tile5.tiles.example/terrain/", "http://tile6.tiles.example/terrain/");
		}
		
		MapHelper.tileProvider = new MapTileProviderBasic(context, MapHelper.tileSource);
		// The map gets the same density-scaled tile size as the tile source.
		PolarisMapView map = new PolarisMapView(context, (int) (256 * context.getResources().getDisplayMetrics().density), tileProvider);
		map.setUserTrackingButtonEnabled(true);
		return map;		
	}
	
	public static PolarisMapView applyTileSource(PolarisMapView map)
	{
		if(MapHelper.tileSource == null)
		{
			// This is the same lazy initialisation as in createMapView, but the density comes from
			// the map's own resources, so either method may run first.
			MapHelper.tileSource = new XYTileSource("Fennovo", ResourceProxy.string.unknown, 5,17, (int) (256 * map.getResources().getDisplayMetrics().density), ".png", "http://tile0.tiles.example/terrain/", "http://tile1.tiles.example/terrain/", "http://tile2.tiles.example/terrain/", "http://tile3.tiles.example/terrain/", "http://tile4.tiles.example/terrain/", "http://tile5.tiles.example/terrain/", "http://tile6.tiles.example/terrain/");
		}
		
		map.setTileSource(MapHelper.tileSource);
		return map;		
	}
	
	/**
	 * Returns the point that lies distFraction of the way along the great circle from p1 to p2,
	 * with all coordinates in microdegrees. A fraction of 0 gives p1 and 0.5 gives the midpoint.
	 */
	public static int[] destinationPoint(int p1LatE6, int p1LonE6, int p2LatE6, int p2LonE6, double distFraction)
	{
		double lat1 = Math.toRadians(p1LatE6 / 1E6);
		double lon1 = Math.toRadians(p1LonE6 / 1E6);
		
		double lat2 = Math.toRadians(p2LatE6 / 1E6);
		double lon2 = Math.toRadians(p2LonE6 / 1E6);

		double dLon = lon2 - lon1;

		double sinLat1 = Math.sin(lat1);
		double sinLat2 = Math.sin(lat2);
		double cosLat1 = Math.cos(lat1);
		double cosLat2 = Math.cos(lat2);
		double cosDLon = Math.cos(dLon);

		// Angular distance between the points, by the spherical law of cosines.
		double sigma = Math.acos(sinLat1 * sinLat2 + cosLat1 * cosLat2 * cosDLon);
		
		double y = Math.sin(dLon) * cosLat2;
		double x = cosLat1 * sinLat2 - sinLat1 * cosLat2 * cosDLon;
		// Initial bearing from p1 towards p2.
		double theta = Math.atan2(y, x);
		
		double distrad = sigma * distFraction;
		
		double sinDistRad = Math.sin(distrad);
		double cosDistRad = Math.cos(distrad);
		
		// The new point is found from p1, the bearing and the scaled angular distance, using the
		// standard destination-point formula.
		double newLat = Math.asin(sinLat1 * cosDistRad + cosLat1 * sinDistRad * Math.cos(theta));

		double num = cosLat1 * (Math.sin(theta) * sinDistRad);
		double den = cosDistRad - (Math.sin(newLat) * sinLat1);
		
		double newLon = lon1 + Math.atan2(num, den);
		
		int newLatE6 = (int)Math.round(Math.toDegrees(newLat) * 1E6);
		int newLonE6 = (int)Math.round(Math.toDegrees(newLon) * 1E6);
		
		// Rounding can push latitude just past a pole, so it is clamped to ±90°.
		if(newLatE6 > 90000000)
		{
			newLatE6 = 90000000;
		}
		
		if(newLatE6 < -90000000)
		{
			newLatE6 = -90000000;
		}
		
		// Longitude is wrapped into (-180°, 180°]; for example, 181000000 becomes -179000000.
		while(newLonE6 > 180000000)
		{
			newLonE6 -= 360000000;
		}
		
		while(newLonE6 <= -180000000)
		{
			newLonE6 += 360000000;
		}
		
		return new int[]{newLatE6, newLonE6};
	}
	
	public static boolean isNullOrEmpty(String str)
	{
		if(str == null || str.length() == 0)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes, or null if any exception
	 * occurs (a null message included).
	 */
	public static String md5Hex (String message)
	{
	    try	{
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        byte[] digest = md.digest(message.getBytes("UTF-8"));
	        StringBuffer hexString = new StringBuffer();
	        for (int i = 0; i < digest.length; i++)
	            hexString.append(Integer.toHexString((digest[i] & 0xFF) | 0x100).substring(1,3));
	        return hexString.toString();
	    } catch (Exception e) {
	    }
	    return null;
	}
	
	public static boolean isLoggedIn(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);		
        // Only the presence of the username key counts; its value is never checked.
        return settings.contains("pref_username");
	}
	
	/**
	 * Throws RuntimeException when nobody is logged in, so callers should check isLoggedIn first.
	 * commit() writes the removals synchronously before the Facebook session is closed and
	 * LoggedOutEvent is posted.
	 */
	public static void logout(Context context)
	{
		if(!MapHelper.isLoggedIn(context))
		{
			throw new RuntimeException("User is not loggedin");
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().remove("pref_username").remove("pref_password").remove("pref_usedFacebook").remove("pref_fbLink").remove("pref_fbFirstname").remove("pref_fbLastname").remove("pref_fbId").commit();
		
		Session fbSession = Session.getActiveSession();
        if (fbSession != null)
        {
        	fbSession.closeAndClearTokenInformation();
        }

		EventBus.getDefault().post(new LoggedOutEvent());
		// Removing these sticky events stops subscribers that register later from receiving the
		// logged-out user's collection and count data.
		EventBus.getDefault().removeStickyEvent(CollectionEvent.class);
		EventBus.getDefault().removeStickyEvent(CountChangedEvent.class);
	}
	
	public static String buildRouteKey(PointOfInterest route)
	{
		// Unlike buildPoiKey, this does no case folding or character filtering: "tour" with
		// remoteId 12 gives "tour_12".
		return route.resource + "_" + route.remoteId;
	}
	
	/**
	 * Disk cache key of a POI's thumbnail: "tour" with remoteId 12 gives "tour_12_thumb". Keys
	 * hold only a-z, 0-9, '_' and '-'.
	 */
	public static String buildPoiKey(PointOfInterest poi)
	{
		return (poi.resource + "_" + poi.remoteId + "_thumb").toLowerCase(Locale.US).replaceAll("[^a-z0-9_-]", "_");
	}

	/**
	 * Centres the map on the current location, or shows the "no location" banner.
	 */
	public static void locateMe(Activity activity, PolarisMapView map)
	{
		// LocateListener.onClick never reads its view argument, so passing null is accepted.
		new LocateListener(map).onClick(null);
	}

	/**
	 * Empties the tile cache of the latest map's tile provider.
	 */
	public static void clearTileCache()
	{
		if (tileProvider != null)
		{
			tileProvider.clearTileCache();
		}
	}
	
	/**
	 * Lines are joined with no separator, so "a\nb" comes back as "ab". The stream is decoded with
	 * the platform default charset. On an IOException the trace is printed and the text read so
	 * far is returned.
	 */
	public static String readStream(InputStream stream)
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		StringBuilder builder = new StringBuilder();
		
		String line;
		try {
			while ((line = reader.readLine()) != null) 
			{
			  builder.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return builder.toString();
	}
}
