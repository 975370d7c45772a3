/*
 * Records on a background thread that a point of interest was opened, then refreshes it from the
 * network. It writes a history row with the POI's remote id and the current local time
 * ("yyyy-MM-dd HH:mm:ss"), upserts the POI's own row, and queues a POINetworkRequest for that
 * single id on the shared spice manager. If no ImageCache instance exists yet, nothing is written
 * or requested. Any exception is printed and swallowed, so the thread always ends quietly.
 */
package com.fennovo.core;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.fennovo.model.PointOfInterest;
import com.fennovo.requests.POINetworkRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class HistoryWriter implements Runnable
{
	private final PointOfInterest route;
	private final Bundle args;
	private final com.octo.android.robospice.SpiceManager spiceManager;
	
	HistoryWriter(PointOfInterest route, Bundle args, com.octo.android.robospice.SpiceManager spiceManager)
	{
		this.route = route;
		this.args = args;
		this.spiceManager = spiceManager;
	}
	
	@SuppressLint("SimpleDateFormat")
	@Override
	public void run()
	{
		try {
			android.os.Process.setThreadPriority(9);
	
			ImageCache cache = ImageCache.getExistingInstance();
			if (cache == null)
			{
				return;
			}
	
			SQLiteDatabase db = cache.getWritableDb();
	
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
			Date date = new Date();
			ContentValues cv = new ContentValues();
	
			cv.put("tRemoteID", route.remoteId);
			cv.put("hDate", sdf.format(date));
			// With CONFLICT_REPLACE, a row that clashes with a table constraint replaces the old
			// row instead of making the insert fail.
			db.insertWithOnConflict("history", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	
			// insert poi details
			db.insertWithOnConflict("pointsOfInterest", null,
					PointOfInterest.toContentValues(route),
					SQLiteDatabase.CONFLICT_REPLACE);
	
			List<Integer> ids = new ArrayList<Integer>();
			ids.add(route.remoteId);
	
			// The request carries only this POI's id plus the caller's "options" string, and is
			// marked aggregatable for the spice manager.
			POINetworkRequest request = new POINetworkRequest(ids, args.getString("options"));
			request.setAggregatable(true);
	
			spiceManager.execute(request, new PoiRequestListener(this));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
