/*
 * Raw-typed LruCache whose size counts entries, since the default sizeOf weighs each entry as one.
 */
package com.fennovo.fragments.map;

import android.support.v4.util.LruCache;

public class POILruCache extends LruCache {

	public POILruCache(int size) {
		super(size);
	}

}
