/*
 * Zooms the map out through its controller and then re-reads the map's zoom limits to set both
 * buttons' enabled state. At minimum zoom the zoom-out button is disabled, and zoom-in becomes
 * enabled again.
 */
package com.fennovo.core;

import android.view.View;
import android.widget.ImageButton;

import org.osmdroid.views.MapView;

class ZoomOutListener implements View.OnClickListener
{
	private final MapView mapView;
	private final ImageButton zoomInButton;
	private final ImageButton zoomOutButton;
	
	ZoomOutListener(MapView mapView, ImageButton zoomInButton, ImageButton zoomOutButton)
	{
		this.mapView = mapView;
		this.zoomInButton = zoomInButton;
		this.zoomOutButton = zoomOutButton;		
	}
	
	@Override
	public void onClick(View view)
	{
		this.mapView.getController().zoomOut();
		zoomInButton.setEnabled(mapView.canZoomIn());
		zoomOutButton.setEnabled(mapView.canZoomOut());
	}
}
