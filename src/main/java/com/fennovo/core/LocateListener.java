/*
 * Click handler for the locate button. When LocationTracker.usingFallbackLocation is set, it zooms
 * the map to level 16 and animates to the tracker's last location. Otherwise it shows the
 * no-location warning banner. The clicked view is never read.
 */
package com.fennovo.core;

import android.view.View;

import com.fennovo.R;

import org.osmdroid.views.MapView;

class LocateListener implements View.OnClickListener
{
	private final MapView mapView;
	
	LocateListener(MapView mapView)
	{
		this.mapView = mapView;
	}
	
	@Override
	public void onClick(View view)
	{
		LocationTracker tracker = LocationTracker.getInstance();
		if(LocationTracker.usingFallbackLocation)
		{
			double lat = tracker.getLastLocation().getLatitude();
			double lng = tracker.getLastLocation().getLongitude();
			mapView.getController().setZoom(16);
			mapView.getController().animateTo(lat, lng);
		}
		else
		{
			MessageBanner.showResources(R.string.location_nolocation, -1, MessageBanner.WARNING);
		}
	}
}
