/*
 * Callback for the POI request queued by HistoryWriter. On success, the untyped result is cast to
 * POIResultNetwork, which throws ClassCastException for any other type, and is passed to
 * onPoiResult. Failures reach onRequestFailure.
 */
package com.fennovo.core;

import com.fennovo.requests.results.POIResultNetwork;

class PoiRequestListener implements com.octo.android.robospice.request.listener.RequestListener
{
	final HistoryWriter writer;
	
	PoiRequestListener(HistoryWriter writer)
	{
		this.writer = writer;
	}
	
	@Override
	public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException exception)
	{}
	
	public void onPoiResult(POIResultNetwork result)
	{}

	@Override
	public void onRequestSuccess(Object result)
	{
		this.onPoiResult((POIResultNetwork) result);
	}
}
