package com.fennovo.core;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Entries are weighed in bytes, so the maximum passed in is a byte budget.
 */
class BitmapLruCache extends LruCache<String,Bitmap>{

	final ImageCache imageCache;
	
	/**
	 * maxSize is the maximum total size in bytes.
	 */
	BitmapLruCache(ImageCache imageCache, int maxSize){
		super(maxSize);
		this.imageCache = imageCache;
	}

	@Override
	protected int sizeOf(String string, Bitmap bitmap){
		return bitmapSize(string, bitmap);
	}

    // Entries are measured by their bitmap's size in bytes
    protected int bitmapSize(String string, Bitmap bitmap){
    	return bitmap.getRowBytes() * bitmap.getHeight();
    }
}
