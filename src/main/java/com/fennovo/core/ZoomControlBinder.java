/*
 * Wires map controls to their click handlers. The zoom-in and zoom-out buttons are looked up by id
 * in the given layout, which must contain R.id.zoomIn and R.id.zoomOut or setOnClickListener fails
 * on null. Each listener receives both buttons, so either click updates both enabled states.
 * bindZoomButton attaches a LocateListener instead.
 */
package com.fennovo.core;

import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.fennovo.R;

import org.osmdroid.views.MapView;

public class ZoomControlBinder
{
	public static void bindZoomButtons (final MapView mapView, LinearLayout zoomButtons)
	{
		final ImageButton zoomIn = (ImageButton)zoomButtons.findViewById(R.id.zoomIn);
		final ImageButton zoomOut = (ImageButton)zoomButtons.findViewById(R.id.zoomOut);
		
		zoomIn.setOnClickListener(new ZoomInListener(mapView, zoomIn, zoomOut));
		zoomOut.setOnClickListener(new ZoomOutListener(mapView, zoomIn, zoomOut));
	}
	
	public static void bindZoomButton (final MapView mapView, ImageButton locate)
	{
		locate.setOnClickListener(new LocateListener(mapView));
	}
}
