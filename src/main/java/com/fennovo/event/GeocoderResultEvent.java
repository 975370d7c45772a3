/*
 * Reduces a geocoder result list to its first address; handled stays mutable so a subscriber can
 * mark the event as dealt with.
 */
package com.fennovo.event;

import android.location.Address;

import java.util.List;

/**
 * The result of a place search: the first address found, or null.
 */
public class GeocoderResultEvent {
	public final Address address;
	public boolean handled;

	public GeocoderResultEvent(List<Address> addresses) {
		// Null and empty lists both give a null address, so subscribers need to test only address.
		address = addresses == null || addresses.isEmpty() ? null : addresses.get(0);
	}
}
