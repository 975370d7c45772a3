/*
 * Holds the form values as public mutable fields; the sender fills them and sets complete, and
 * nothing here checks that complete matches the fields.
 */
package com.fennovo.event;

import android.graphics.Bitmap;
import android.location.Address;

/**
 * The data entered for a new POI; complete when every mandatory field is filled.
 */
public class EnterDataEvent {
	public boolean complete;
	public String title;
	public String category;
	public String plugs;
	public String description;
	public Address address;
	public Bitmap image;
}
