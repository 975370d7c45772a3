/*
 * Keeps one process-wide best-known location, fed by network and GPS updates and pushed to
 * Observers whenever a new fix beats the current one. The instance starts from the last known
 * network fix, or from the default coordinates in the marker settings when there is none.
 * startListening registers for both providers and counts how many accepted. Disabled providers
 * lower that count, and a warning banner appears when it reaches zero. getInstance(Context) must
 * run once before the no-argument getInstance returns anything but null.
 */
package com.fennovo.core;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.fennovo.R;

import java.util.Observable;

public class LocationTracker extends Observable implements LocationListener {
	private static LocationTracker instance;
	/**
	 * Set true when the fallback coordinates are used and on each startListening call. Set false
	 * when the last active provider is disabled.
	 */
	public static boolean usingFallbackLocation = false;

	private Location lastLocation;
	/**
	 * Counts the providers that accepted registration, adjusted by the enable and disable
	 * callbacks.
	 */
	private int activeProviders = 0;

	private static final Object lock = new Object();
	private static boolean creating = false;

	private LocationTracker(Context context) {
		LocationManager manager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		lastLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (lastLocation == null) {
			lastLocation = new Location(LocationManager.NETWORK_PROVIDER);
			SettingManager settings = SettingManager.getInstance(context);
			lastLocation.setLatitude(settings.markerSettings.defaultLat);
			lastLocation.setLongitude(settings.markerSettings.defaultLng);
			usingFallbackLocation = true;
		}
	}

	public static LocationTracker getInstance(Context context) {
		synchronized (lock) {
			while(creating){
				try {
					lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (instance == null) {
				creating = true;
				instance = new LocationTracker(context);
				creating = false;
				lock.notifyAll();
			}

			return instance;
		}
	}

	public static LocationTracker getInstance() {
		return instance;
	}

	public void startListening(Context context) {
		LocationManager manager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		activeProviders = 0;
		usingFallbackLocation = true;
		// Each provider is registered separately, so a missing provider, which throws
		// IllegalArgumentException, does not stop the other. Each asks for a minimum interval of
		// 60 000 ms and a minimum distance of 20 m.
		try {
			manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
					60 * 1000, 20, this);
			++activeProviders;
		} catch (IllegalArgumentException e) {
		}

		try {
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					60 * 1000, 20, this);
			++activeProviders;
		} catch (IllegalArgumentException e) {
		}
		Log.v(LocationTracker.class.toString(),
				"Started listening to location updates");
	}

	public void stopListening(Context context) {
		LocationManager manager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		manager.removeUpdates(this);
		Log.v(LocationTracker.class.toString(),
				"Stopped listening to location updates");
	}

	@Override
	public void onLocationChanged(Location location) {
		
		if (isBetterLocation(location, lastLocation)) {
			lastLocation = location;
			Log.v(LocationTracker.class.toString(), "New location acquired");
			this.setChanged();
			this.notifyObservers(lastLocation);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// With both providers registered, the warning appears only after both have been disabled
		// (2 → 1 → 0).
		--activeProviders;
		if (activeProviders == 0) {
			MessageBanner.showResources(R.string.location_nolocation, -1,
					MessageBanner.WARNING);
			usingFallbackLocation = false;
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		++activeProviders;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public Location getLastLocation() {
		return lastLocation;
	}

	/**
	 * A fix more than two minutes newer is accepted, and one more than two minutes older is
	 * rejected. Within that window a fix wins if it is more accurate, if it is newer and not less
	 * accurate, or if it is newer, from the same provider and at most 200 m less accurate.
	 */
	protected boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		final int SIGNIFICANT_TIME = 1000 * 60 * 2;
		final int SIGNIFICANT_DISTANCE = 200;
		if (currentBestLocation == null) {
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > SIGNIFICANT_TIME;
		boolean isSignificantlyOlder = timeDelta < -SIGNIFICANT_TIME;
		boolean isNewer = timeDelta > 0;

		// If it's been more than two minutes since the current location, use
		// the new location
		if (isSignificantlyNewer) {
			return true;
			// If the new location is more than two minutes older, it must be
			// worse
		} else if (isSignificantlyOlder) {
			return false;
		}

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
				.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		// Example: the old fix has 50 m accuracy and a new same-provider fix one minute later has
		// 240 m. The delta of 190 is not significant, so the new fix is accepted; at 260 m it
		// would be rejected.
		boolean isSignificantlyLessAccurate = accuracyDelta > SIGNIFICANT_DISTANCE;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(location.getProvider(),
				currentBestLocation.getProvider());

		// Determine location quality using a combination of timeliness and
		// accuracy
		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate
				&& isFromSameProvider) {
			return true;
		}
		return false;
	}

	/**
	 * Two null providers count as the same provider.
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}
}
