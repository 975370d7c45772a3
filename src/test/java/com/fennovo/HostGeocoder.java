/*
 * Replaces Geocoder's name and location lookups with searches over the static places list, which
 * Host.start empties before each test. Name lookups match feature names ignoring case, in list
 * order; location lookups sort a copy of the list by distance to the given point.
 */
package com.fennovo;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The host's geocoder: the device's place look-up, answering from the places a test gives it
 * (none by default). Robolectric leaves the blocking name search to the framework, which waits on
 * a location service that does not exist here.
 */
@Implements(Geocoder.class)
public class HostGeocoder {
	/**
	 * Entries need a feature name for name lookups and coordinates for location lookups.
	 */
	public static final List<Address> places = new ArrayList<Address>();

	@Implementation
	protected List<Address> getFromLocationName(String name, int maxResults) {
		List<Address> found = new ArrayList<Address>();
		for (Address place : places) {
			// Keeps list order and stops adding at maxResults, so maxResults 0 gives an empty
			// list.
			if (found.size() < maxResults && place.getFeatureName().equalsIgnoreCase(name)) {
				found.add(place);
			}
		}
		return found;
	}

	@Implementation
	protected List<Address> getFromLocation(final double latitude, final double longitude, int maxResults) {
		// Sorts a copy, so places keeps the order the test gave it.
		List<Address> nearest = new ArrayList<Address>(places);
		Collections.sort(nearest, new Comparator<Address>() {
			public int compare(Address a, Address b) {
				return Float.compare(distance(a, latitude, longitude), distance(b, latitude, longitude));
			}
		});
		// With three places and maxResults 5 all three come back, nearest first.
		return nearest.subList(0, Math.min(maxResults, nearest.size()));
	}

	/**
	 * distanceBetween writes the distance in metres into result[0].
	 */
	static float distance(Address place, double latitude, double longitude) {
		float[] result = new float[1];
		Location.distanceBetween(place.getLatitude(), place.getLongitude(), latitude, longitude, result);
		return result[0];
	}
}
