package com.fennovo.core;

import com.fennovo.requests.results.POIResultNetwork;

/**
 * The POI response is received but deliberately not used.
 */
class PoiRequestListener implements com.octo.android.robospice.e.a.c_2
{
	final HistoryWriter writer;
	
	PoiRequestListener(HistoryWriter writer)
	{
		this.writer = writer;
	}
	
	@Override
	public void onRequestFailure(com.octo.android.robospice.c.a.d_2 exception)
	{}
	
	public void onPoiResult(POIResultNetwork result)
	{}

	@Override
	public void onRequestSuccess(Object result)
	{
		// Any result that is not a POIResultNetwork throws ClassCastException here.
		this.onPoiResult((POIResultNetwork) result);
	}
}
