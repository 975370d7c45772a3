package com.fennovo.activities.map;

import com.fennovo.model.PointOfInterest;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * The Class POIOverlayItem to represent a POI.
 */
public class POIOverlayItem extends OverlayItem {
	
	/** The POI. */
	private PointOfInterest mPOI;

	/**
	 * Instantiates a new POI overlay item.
	 *
	 * @param geopoint the geopoint
	 * @param title the title
	 * @param subtitle the subtitle
	 * @param poi the POI
	 */
	public POIOverlayItem(GeoPoint geopoint, String title, String subtitle, PointOfInterest poi) {
		super(title, subtitle, geopoint);
		// The tap handler reads the POI's remoteId, title, subtitle, icon and category.
		mPOI = poi;
	}

	/**
	 * Gets the POI.
	 *
	 * @return poi
	 */
	public PointOfInterest getPOI() {
		return mPOI;
	}
}
