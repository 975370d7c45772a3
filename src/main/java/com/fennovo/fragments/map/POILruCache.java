package com.fennovo.fragments.map;

import android.support.v4.c.c_2;

/**
 * The size is handed unchanged to the superclass constructor.
 */
public class POILruCache extends c_2 {

	public POILruCache(int size) {
		super(size);
	}

}
