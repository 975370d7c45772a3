/*
 * Carries one immutable GeoPoint reference, stored as passed without any check.
 */
package com.fennovo.event;

import org.osmdroid.util.GeoPoint;

/**
 * The place chosen on the map.
 */
public class LocationEvent {
	public final GeoPoint location;

	public LocationEvent(GeoPoint location) {
		this.location = location;
	}
}
