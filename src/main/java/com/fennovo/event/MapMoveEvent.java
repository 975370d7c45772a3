/*
 * A mutable snapshot that PolarisMapView.regionChanged fills after each real change; topLeft is
 * the north-west corner and bottomRight the south-east one.
 */
package com.fennovo.event;

import org.osmdroid.util.GeoPoint;

/**
 * The map was moved or zoomed: its centre, zoom, size in pixels and visible corners.
 */
public class MapMoveEvent {
	public GeoPoint center;
	public int zoom;
	public int width;
	public int height;
	public GeoPoint topLeft;
	public GeoPoint bottomRight;
}
