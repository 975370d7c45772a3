package com.fennovo.activities.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.fennovo.core.SettingManager;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * The Class SearchOverlay to visualize the result of a location search.
 */
public class SearchOverlay extends ItemizedOverlay {
	
	/** The search result. */
	private OverlayItem mItem;

	/**
	 * Instantiates a new search overlay.
	 *
	 * @param defaultMarker the default marker
	 * @param mapView the map view
	 * @param context the context
	 */
	public SearchOverlay(Drawable defaultMarker, MapView mapView, Context context) {
		// There is no result yet, so populate sees size 0.
		super(defaultMarker, new DefaultResourceProxyImpl(context));
		populate();
	}

	/* (non-Javadoc)
	 * @see org.osmdroid.views.overlay.ItemizedOverlay#createItem(int)
	 */
	@Override
	protected OverlayItem createItem(int index) {
		// Ignores the index, because there is at most one item.
		return mItem;
	}

	/* (non-Javadoc)
	 * @see org.osmdroid.views.overlay.ItemizedOverlay#size()
	 */
	@Override
	public int size() {
		// 0 until addSearch stores a result.
		return mItem == null ? 0 : 1;
	}
	
	/* (non-Javadoc)
	 * @see org.osmdroid.views.overlay.ItemizedOverlay#draw(android.graphics.Canvas, org.osmdroid.views.MapView, boolean)
	 */
	@Override
	public void draw(Canvas canvas, MapView mapview, boolean shadow) {
		// The search marker has no shadow; only the non-shadow pass draws.
		if (shadow) {
			return;
		}
		super.draw(canvas, mapview, shadow);
	}
	
	/**
	 * Draws the item's marker, using the focused state if the item has the focus.
	 *      
	 * @param canvas the canvas
	 * @param item the item
	 * @param curScreenCoords the cur screen coordinates
	 */
	@Override
	protected void onDrawItem(Canvas canvas, OverlayItem item, Point curScreenCoords) {
		int state = 0;
		if (mDrawFocusedItem && getFocus() == item)
			state = OverlayItem.ITEM_STATE_FOCUSED_MASK;

		Drawable marker = item.getMarker(state);
		if (marker == null) {
			marker = getDefaultMarker(state);
		}

		// No hotspot shift is applied, so the marker's own bounds set the anchor.
		Overlay.drawAt(canvas, marker, curScreenCoords.x, curScreenCoords.y, false);
	}
	
	/**
	 * Adds a new overlay.
	 *
	 * @param geopoint the geopoint
	 * @param title the title
	 */
	public void addSearch(GeoPoint geopoint, String title) {
		// Replaces any previous result. The given title is stored as the item's snippet, and the
		// item title stays empty.
		mItem = new OverlayItem("", title, geopoint);
		populate();
	}

	/**
	 * Sets the marker-bounds of the given marker.
	 *
	 * @param marker the marker
	 * @param context the context
	 * @return the marker
	 */
	public static Drawable setBounds(Drawable marker, Context context) { 
		SettingManager settings = SettingManager.getInstance(context);
		double px = settings.markerSettings.markerAnchorX; 
		double py = settings.markerSettings.markerAnchorY; 
		// For a 40x60 marker with anchor 0.5/1.0, the bounds are (-20,-60,20,0), putting the point
		// at the bottom centre.
		marker.setBounds(-(int)(marker.getIntrinsicWidth()*px), -(int)(marker.getIntrinsicHeight()*py), 
				(int)((1-px)*marker.getIntrinsicWidth()), (int)((1-py)*marker.getIntrinsicHeight())); 
		return marker; 
	}

	/* (non-Javadoc)
	 * @see org.osmdroid.views.overlay.ItemizedOverlay#onSnapToItem(int, int, android.graphics.Point, org.osmdroid.api.IMapView)
	 */
	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
		// Returning false disables snapping to the search result.
		return false;
	}
}
