/*
 * Zooms the map in through its controller and then re-reads the map's zoom limits to set both
 * buttons' enabled state. At maximum zoom the zoom-in button is disabled, and zoom-out becomes
 * enabled again.
 */
package com.fennovo.core;

import android.view.View;
import android.widget.ImageButton;

import org.osmdroid.views.MapView;

class ZoomInListener implements View.OnClickListener
{
	private final MapView mapView;
	private final ImageButton zoomInButton;
	private final ImageButton zoomOutButton;
	
	ZoomInListener(MapView mapView, ImageButton zoomInButton, ImageButton zoomOutButton)
	{
		this.mapView = mapView;
		this.zoomInButton = zoomInButton;
		this.zoomOutButton = zoomOutButton;		
	}
	
	@Override
	public void onClick(View view)
	{
		this.mapView.getController().zoomIn();
		zoomInButton.setEnabled(mapView.canZoomIn());
		zoomOutButton.setEnabled(mapView.canZoomOut());
	}
}
