package com.fennovo.activities.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import com.fennovo.core.ImageCache;
import com.fennovo.core.SettingManager;
import com.fennovo.model.PoiCluster;

import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * The Class ClusterOverlay.
 * This overlay visualizes the clustering of POIs.
 */
public class ClusterOverlay extends ItemizedIconOverlay<ClusterOverlayItem> implements ItemizedIconOverlay.OnItemGestureListener<ClusterOverlayItem> {

	/** The map. */
	private MapView mMap;
	
	/** The big cluster size. */
	private int mBigClusterSize;
	
	/** The cluster small. */
	private Drawable mClusterSmall;
	// The big-cluster marker: the id-specific image when there is one, else the default marker.
	private Drawable mClusterBig;
	
	/** The font size. */
	private int mFontSize = 12;
	
	/** The text paint. */
	private TextPaint mTextPaint;
	
	/** The specific. */
	private boolean mSpecific = false; // if specific cluster markers could be loaded
	
	/** The color. */
	private int mColor;
	
	/**
	 * Instantiates a new cluster overlay.
	 *
	 * @param context the context
	 * @param map the map
	 * @param bigClusterSize the big cluster size
	 * @param specificId the specific id
	 */
	public ClusterOverlay(final Context context, MapView map, int bigClusterSize, String specificId) {
		// The generic big-cluster image is the superclass's default marker, centred on its
		// hotspot. It stays the default unless an id-specific image loads below.
		super(new ArrayList<ClusterOverlayItem>(), POIOverlay.setBounds(new BitmapDrawable(context.getResources(), ImageCache.getInstance(context).loadBitmap("Map/MapClusterBig.png")),
				0.5, 0.5), null, new DefaultResourceProxyImpl(context));
		mClusterBig = mDefaultMarker;

		// Relies on ImageCache.getInstance(context) having already run in the super call above.
		Bitmap bigMarker = ImageCache.getExistingInstance().loadBitmap("Map/"+specificId+"MapClusterBig.png");
		// A null bitmap means there is no id-specific marker. Then mSpecific stays false, and draw
		// tints the generic markers with mColor instead.
		if (bigMarker != null) {
			mSpecific = true;
			mClusterBig = boundToHotspot(new BitmapDrawable(context.getResources(), bigMarker),
					OverlayItem.HotspotPlace.CENTER);
			mClusterSmall = boundToHotspot(new BitmapDrawable(context.getResources(), ImageCache.getInstance(context).loadBitmap("Map/"+specificId+"MapClusterSmall.png")),
					OverlayItem.HotspotPlace.CENTER);
		}
		else {//fallback
			mClusterSmall = boundToHotspot(new BitmapDrawable(context.getResources(), ImageCache.getInstance(context).loadBitmap("Map/MapClusterSmall.png")),
					OverlayItem.HotspotPlace.CENTER);
		}
		
		mBigClusterSize = bigClusterSize;
		mMap = map;

		// Replaces the initial 12, so the cluster text size always follows the setting.
		mFontSize = SettingManager.getInstance(context).getClusterFontPixels();

		mTextPaint = new TextPaint();
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(mFontSize);
		mTextPaint.setARGB(255, 255, 255, 255);
		// The overlay handles its own taps. The super call passed null as the listener, so it has
		// to be set here.
		mOnItemGestureListener = this;
		// Populates with the empty list, so the overlay starts with zero items.
		populate();
	}

	/* (non-Javadoc)
	 * @see org.osmdroid.views.overlay.ItemizedIconOverlay#createItem(int)
	 */
	@Override
	protected ClusterOverlayItem createItem(final int i) {
		return mItemList.get(i);
	}

	/* (non-Javadoc)
	 * @see org.osmdroid.views.overlay.ItemizedIconOverlay#size()
	 */
	@Override
	public int size() {
		// Reports 0 while the item list is null.
		return mItemList == null ? 0 : mItemList.size();
	}
	
	/* (non-Javadoc)
	 * @see org.osmdroid.views.overlay.ItemizedIconOverlay#draw(android.graphics.Canvas, org.osmdroid.views.MapView, boolean)
	 */
	@Override
	public void draw(final Canvas canvas, final MapView mapview, final boolean shadow) {
		// Clusters have no shadow; only the non-shadow pass draws.
		if (shadow) {
			return;
		}

		final Rect bounds = new Rect();
		
		final Point positionPixels = new Point();
		final MapView.Projection pj = mapview.getProjection();
		// Draw in backward cycle, so the items with the least index are on the front.
		for (int i = mItemList.size() - 1; i >= 0; i--) {
			ClusterOverlayItem item = getItem(i);
			GeoPoint point = item.getPoint();
			pj.toPixels(point, positionPixels);
			Drawable marker = item.getDrawable();
			if (marker == null) {
				marker = this.mClusterBig;
			}
			// Only generic markers are tinted; id-specific images keep their own colours. MULTIPLY
			// scales each channel, so white areas take on mColor.
			if (!mSpecific) {
				marker.setColorFilter(mColor, PorterDuff.Mode.MULTIPLY);
			}
			// shift the pixel position by the tile's offset
			final Point markerTopLeft = new Point(positionPixels);
			// The tile's offsets are added in screen pixels after projection, not in geo
			// coordinates.
			markerTopLeft.x += (int) item.getTile().offsetX;
			markerTopLeft.y += (int) item.getTile().offsetY;
			onDrawItem(canvas, item, markerTopLeft);
			
			//add the text
			mTextPaint.getTextBounds(item.getTitle(), 0, item.getTitle().length(), bounds);		
			// The paint's CENTER alignment centres the text on x. For a 40 px marker and 10 px
			// text, the baseline is y - 20 + 5 = y - 15.
			canvas.drawText(item.getTitle(), markerTopLeft.x, markerTopLeft.y - marker.getIntrinsicHeight() / 2 + bounds.height() / 2, mTextPaint);
		}
	}
	
	/**
	 * Adds a new overlay.
	 *
	 * @param latitude the latitude
	 * @param longitude the longitude
	 * @param tile the tile
	 */
	public void addOverlay(int latitude, int longitude, PoiCluster tile) {
		GeoPoint point = new GeoPoint(latitude, longitude);
		// The title is the POI count as text; draw prints it on the marker.
		ClusterOverlayItem item = new ClusterOverlayItem(point, tile.count+"", "", tile);
		// Clusters below mBigClusterSize get the small marker; the rest keep a null marker and
		// draw with the big default. With a size of 10, a count of 9 is small and 10 is big.
		if (tile.count < mBigClusterSize) {
			item.setMarker(mClusterSmall);
		}
		// The item stays invisible until finishItems calls populate.
		mItemList.add(item);
	}
	
	/**
	 * Notifies the Overlay that a bulk of overlays has been added.
	 */
	public void finishItems() {
		populate();		
	}
	
	/**
	 * Removes all overlays.
	 */
	public void clear() {
		// No populate here. Call finishItems afterwards so the overlay reflects the empty list.
		mItemList.clear();
	}
	
	/**
	 * Adds an overlay.
	 *
	 * @param item the item
	 */
	public void addOverlay(ClusterOverlayItem item) {
		// Like the other addOverlay, this needs finishItems before it shows.
		mItemList.add(item);
	}
	
	/**
	 * Zoom into the bounds given by the points.
	 *
	 * @param points the geo points
	 */
	private void zoomInBounds(GeoPoint ... points) {
		// The extreme start values let the first point set all four bounds.
		int minLat = Integer.MAX_VALUE;
		int maxLat = Integer.MIN_VALUE;
		int minLon = Integer.MAX_VALUE;
		int maxLon = Integer.MIN_VALUE;
		for (GeoPoint point:points){
			minLat = Math.min(point.getLatitudeE6(), minLat);
			minLon = Math.min(point.getLongitudeE6(), minLon);
			maxLat = Math.max(point.getLatitudeE6(), maxLat);
			maxLon = Math.max(point.getLongitudeE6(), maxLon);
		}
		MapController mapController = mMap.getController();
		int zoomLevelBefore = mMap.getZoomLevel();
		// Spans are in microdegrees, since the GeoPoint values are E6 integers.
		mapController.zoomToSpan(Math.abs(minLat - maxLat), Math.abs(minLon - maxLon));
		// if zoom level hasn't changed we force next zoom level
		if (zoomLevelBefore >= mMap.getZoomLevel()) {
			// Forcing one extra level means every tap zooms in at least one step.
			mapController.setZoom(zoomLevelBefore+1);
		}
		// Integer midpoint in E6 units: 47000000 and 47100000 give 47050000. The sums stay within
		// int range, since E6 magnitudes are at most 180000000.
		mapController.animateTo(new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2));
	}
	
	/* (non-Javadoc)
	 * @see org.osmdroid.views.overlay.ItemizedIconOverlay#onSnapToItem(int, int, android.graphics.Point, org.osmdroid.api.IMapView)
	 */
	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
		// Returning false disables snapping to clusters.
		return false;
	}

	/**
	 * Listener method for showing the cluster.
	 *
	 * @param index the index
	 * @param item the item
	 * @return boolean on single tap up
	 */
	@Override
	public boolean onItemSingleTapUp(final int index, final ClusterOverlayItem item) {
		// Rejects indices outside the current item list.
		if (index < 0 || index >= mItemList.size())
			return false;
		
		ClusterOverlayItem cluster = mItemList.get(index);
		PoiCluster tile = cluster.getTile();
		
		// Zooms to the two corner points of the tapped cluster's tile.
		zoomInBounds(tile.corner1, tile.corner2);
		return true;
	}

	/**
	 * It is called on long press.
	 *
	 * @param index index of the touched overlay item
	 * @param item overlay item where the user pressed
	 * @return true if it has handled the click
	 */
	@Override
	public boolean onItemLongPress(int index, ClusterOverlayItem item) {
		return false;
	}

	/**
	 * Sets the icon / text color.
	 *
	 * @param color the new color
	 */
	public void setColor(int color) {
		mColor = color;
	}
}
