package com.fennovo.activities.map;

import com.fennovo.model.PoiCluster;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * The Class ClusterOverlayItem represents one cluster of POIs.
 */
public class ClusterOverlayItem extends OverlayItem {
	
	/** The tile containing the cluster information, e.g. number of POIs. */
	private PoiCluster mTile;

	/**
	 * Instantiates a new cluster overlay item.
	 *
	 * @param geopoint the geopoint
	 * @param title the title
	 * @param subtitle the subtitle
	 * @param tile the tile
	 */
	public ClusterOverlayItem(GeoPoint geopoint, String title, String subtitle, PoiCluster tile) {
		super(title, subtitle, geopoint);
		// The PoiCluster is kept so a tap can zoom to its corners and draw can apply its pixel
		// offsets.
		mTile = tile;
	}

	/**
	 * Gets the tile containing the cluster information.
	 *
	 * @return tile
	 */
	public PoiCluster getTile() {
		return mTile;
	}
}
