/*
 * Carries a geocoded address and a loading flag, both public and mutable, for subscribers to read.
 */
package com.fennovo.event;

import android.location.Address;

/**
 * The address found for the chosen place; loading is true while the look-up runs.
 */
public class AddressEvent {
	public Address address;
	public boolean loading;
}
