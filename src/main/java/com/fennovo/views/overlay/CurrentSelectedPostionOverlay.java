package com.fennovo.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class CurrentSelectedPostionOverlay extends Overlay {

	/**
	 * The {@link GeoPoint} where the marker should be drawn.
	 */
	private GeoPoint mLocation;

	/**
	 * Stores intermediate results for later reuse (prevent expensive allocations).
	 */
	private final Point mScreenCoords = new Point();
	private final Rect mRect = new Rect();

	/**
	 * The marker Drawable.
	 */
	private Drawable mMarker;

	public CurrentSelectedPostionOverlay(final Context ctx, final Drawable marker) {
		super(ctx);
		mMarker = marker;
	}

	public void setLocation(final GeoPoint point) {
		mLocation = point;
	}

	// ===========================================================
	// Methods from SuperClass/Interfaces
	// ===========================================================

	@Override
	public void draw(final Canvas c, final MapView mapView, final boolean shadow) {
		if (!isEnabled() || this.mLocation == null) {
			return;
		}

		mapView.getProjection().toMapPixels(this.mLocation, this.mScreenCoords);

		// Move the marker bounds to the screen position, draw, then restore the original bounds
		this.mMarker.copyBounds(this.mRect);
		this.mMarker.setBounds(this.mRect.left + this.mScreenCoords.x, this.mRect.top + this.mScreenCoords.y, this.mRect.right + this.mScreenCoords.x,
				this.mRect.bottom + this.mScreenCoords.y);
		this.mMarker.draw(c);
		this.mMarker.setBounds(this.mRect);
	}

	public GeoPoint getLocation() {
		return mLocation;
	}
}
