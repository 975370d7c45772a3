/*
 * Opens the on-disk image cache on its own thread, then marks it ready and wakes every thread
 * waiting on the owning ImageCache's lock.
 */
package com.fennovo.core;

import android.content.Context;

import java.io.File;
import java.io.IOException;

class DiskCacheInitTask implements Runnable{
	
	final ImageCache imageCache;
	DiskCacheInitTask(ImageCache imageCache, Context context){
		this.imageCache = imageCache;
		this.context = context;
	}
	
	private final Context context;
	@Override
	public void run(){

		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		synchronized(imageCache.lock){

			File tmpDir = new File(context.getCacheDir(), "imagecache");
			try {
				this.imageCache.diskCache = com.jakewharton.disklrucache.DiskLruCache.open(tmpDir, 1, 1, 35L * 1024 * 1024);
			} catch (IOException e) {
				e.printStackTrace();
			}
				
			// Set even when opening threw, so waiters never block forever; the flag means the
			// attempt finished, not that diskCache is usable.
			this.imageCache.diskCacheReady = true;
			imageCache.lock.notifyAll();
			
		}
	}
	
}
