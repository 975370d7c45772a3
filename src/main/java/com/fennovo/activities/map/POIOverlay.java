package com.fennovo.activities.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;

import de.greenrobot.event.EventBus;

import com.fennovo.core.ImageCache;
import com.fennovo.core.MapHelper;
import com.fennovo.core.SettingManager;
import com.fennovo.data.model.PoiSettings;
import com.fennovo.event.DataChangedEvent;
import com.fennovo.event.RemoteSelectedEvent;
import com.fennovo.model.PointOfInterest;
import com.fennovo.model.RoutePointOfInterest;
import com.fennovo.views.MapMarkerView;

import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * The Class POIOverlay extends the ItemizedIconOverly to handle POIS.
 */
public class POIOverlay extends ItemizedIconOverlay<POIOverlayItem> implements ItemizedIconOverlay.OnItemGestureListener<POIOverlayItem> {

	/** The opening view. */
	private MapMarkerView mOpeningView;
	
	/** The closing view. */
	private MapMarkerView mClosingView;
	
	/** The map view. */
	private MapView mMapView;
	
	/** The poi. */
	private PointOfInterest mOpenPoint;
	
	/** The context. */
	private Context mContext;
	
	/** The listener. */
	OnPOIClickedListener mOnPOIClickedListener;
	
	/** The color. */
	private int mColor;
	
	/** The clickable. */
	boolean mClickable = true;
	
	/** The offset x. */
	private int mOffsetX;
	
	/** The offset y. */
	private int mOffsetY;
	
	/** The poi resource. */
	private PoiSettings.PoiResource mPOIResource;
	
	/** The name. */
	private String mName;
	
	/**
	 * Instantiates a new POI overlay.
	 *
	 * @param context the context
	 * @param mapView the map view
	 * @param defaultMarker the default marker
	 * @param resProxy the resource proxy
	 * @param id the identifier
	 */
	public POIOverlay(Context context, MapView mapView, Drawable defaultMarker, DefaultResourceProxyImpl resProxy, String id) {
		// Passes a null listener; the overlay sets itself as listener below.
		super(new ArrayList<POIOverlayItem>(), defaultMarker, null, resProxy);
		mContext = context;
		mMapView = mapView;
		mOnItemGestureListener = this;
		// There are two callout views. On each tap one closes while the other opens for the new
		// POI, and the two swap roles.
		mOpeningView = new MapMarkerView(context, mMapView, id);
		mClosingView = new MapMarkerView(context, mMapView, id);
		// mClosingView starts open, because the first tap calls startCloseAnimation on it.
		mClosingView.startOpenAnimation();
		mMapView.addView(mOpeningView);
		mMapView.addView(mClosingView);
		
		SettingManager settings = SettingManager.getInstance(context);
		mOffsetX = settings.markerSettings.markerOffsetX;
		mOffsetY = settings.markerSettings.markerOffsetY;
		// Per-id resource settings. Its useRoutes flag decides whether the callout subtitle shows
		// altitude and distance.
		mPOIResource = settings.poiSettings.resources.get(id);
		
	}

	/* (non-Javadoc)
	 * @see org.osmdroid.views.overlay.ItemizedIconOverlay#size()
	 */
	@Override
	public int size() {
		return mItemList == null ? 0 : mItemList.size();
	}
	
	/**
	 * Adds one POI to the overlay.
	 *
	 * @param poi the POI
	 */
	public void addOverlay(PointOfInterest poi)  {
		// Degrees become E6 integers by truncation: 47.1234567 gives 47123456.
		GeoPoint point = new GeoPoint((int)(poi.latitude*1e6), (int)(poi.longitude*1e6));
		POIOverlayItem item = new POIOverlayItem(point, "", "", poi);
		// When an overlay name is set, it replaces each POI's category for the marker icon lookup.
		final String category = mName == null ? poi.category : mName;
		Drawable marker = new BitmapDrawable(mContext.getResources(), ImageCache.getInstance(mContext).loadMarker(poi.resource, category));
		marker = setBounds(marker, mContext);
		item.setMarker(marker);
		// NONE keeps the anchored bounds from setBounds, so the marker is not shifted by a
		// hotspot.
		item.setMarkerHotspot(OverlayItem.HotspotPlace.NONE);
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
		mItemList.clear();
		// Unlike ClusterOverlay.clear, this repopulates at once.
		populate();
	}
	
	/**
	 * Listener method for showing POI details.
	 *
	 * @param index the index
	 * @param item the item
	 * @return boolean on single tap up
	 */
	@Override
	public boolean onItemSingleTapUp(int index, final POIOverlayItem item) {
		//only open one marker at a time
		if (mOpenPoint == null || mOpenPoint.remoteId != item.getPOI().remoteId) {
			mOpenPoint = item.getPOI();
			
			// set selection
			EventBus.getDefault().post(new RemoteSelectedEvent(mOpenPoint.remoteId));
			
			// Closes the callout shown for the previous tap before the views swap roles.
			mClosingView.startCloseAnimation();
			
			mOpeningView.setColor(mColor);
			mClosingView.setColor(mColor);
			// After the swap, temp is the new mClosingView and shows the tapped POI.
			final MapMarkerView temp = mOpeningView;
			mOpeningView = mClosingView;
			mClosingView = temp;
			// the previous opening view shows the tapped POI and is closed on the next tap
			temp.bringToFront();
			// The listener captures this item and is replaced on every tap that opens a new POI.
			temp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnPOIClickedListener != null && mClickable) {
						mOnPOIClickedListener.OnPOIClicked(item.getPOI(), temp);
					}
				}
			});
			// Anchors the callout at the POI's geo point, bottom-centred and shifted by the marker
			// offsets from the settings.
			temp.setLayoutParams(new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT,
					item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER, mOffsetX, mOffsetY
					));
			temp.setTitle(item.getPOI().title);
			
			// The cast requires POIs of a route-based resource to be RoutePointOfInterest.
			if (mPOIResource.useRoutes && SettingManager.getExistingInstance().poiTableView.showDistanceInsteadOfSubtitle) {
				temp.setSubtitle(getAltitudeDistanceString((RoutePointOfInterest) item.getPOI()));
			}
			else {
				temp.setSubtitle(item.getPOI().subtitle);
			}
			
			temp.showDisclosure(mClickable);
			final String category = mName == null ? item.getPOI().category : mName;
			temp.setIcon(item.getPOI().resource, category);
			temp.startOpenAnimation();
			
			temp.setPressed(false);
			temp.setClickable(false);
			
			// center the map on the item
			mMapView.getController().animateTo(item.getPoint());
		}
		
		// Always consumes the tap, even when the tapped POI is already open.
		return true;
	}

	/**
	 * Gets the altitude distance string.
	 *
	 * @param routePoi the route poi
	 * @return the altitude distance string
	 */
	private String getAltitudeDistanceString(RoutePointOfInterest routePoi) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The distance unit defaults to "meter" when the preference is unset.
		String unit = prefs.getString("pref_disunit", "meter");
		return MapHelper.formatDistance(routePoi.routeLength, unit) + " - " + MapHelper.formatDistance(routePoi.altitude, unit, true);
	}

	/**
	 * On event main thread.
	 *
	 * @param event the event
	 */
	public void onEventMainThread(DataChangedEvent event) {
		// On data changes, refreshes the subtitle of the open callout. After the swap in
		// onItemSingleTapUp, that callout is mClosingView.
		if (mOpenPoint != null && 
				mPOIResource.useRoutes && 
				SettingManager.getExistingInstance().poiTableView.showDistanceInsteadOfSubtitle) {
			
			mClosingView.setSubtitle(getAltitudeDistanceString((RoutePointOfInterest)mOpenPoint));
		}
	}

	
	/**
	 * Sets the on POI clicked listener.
	 *
	 * @param listener the new on POI clicked listener
	 */
	public void setOnPOIClickedListener(OnPOIClickedListener listener) {
		mOnPOIClickedListener = listener;
	}
	
	/**
	 * The listener interface for receiving onPOIClicked events.
	 * It is registered with setOnPOIClickedListener and called when
	 * the callout view of an opened POI is clicked.
	 */
	public interface OnPOIClickedListener {
		
		/**
		 * On POI clicked.
		 *
		 * @param point the point
		 * @param source the source
		 */
		void OnPOIClicked(PointOfInterest point, View source);
	}

	
	
	/**
	 * Draws the item's marker, using the focused state if the item has the focus.
	 */
	protected void onDrawItem(Canvas canvas, POIOverlayItem item, Point curScreenCoords) {
		// Draws at the given coordinates with no hotspot shift, so the bounds from setBounds alone
		// set the anchor.
		int state = 0;
		if (mDrawFocusedItem && getFocus() == item)
			state = OverlayItem.ITEM_STATE_FOCUSED_MASK;

		Drawable marker = item.getMarker(state);
		if (marker == null) {
			marker = getDefaultMarker(state);
		}

		Overlay.drawAt(canvas, marker, curScreenCoords.x, curScreenCoords.y, false);
	}
	
	/**
	 * Listener method for a long click on POIs.
	 *
	 * @param index the index
	 * @param item the item
	 * @return true if it has handled the click
	 */
	@Override
	public boolean onItemLongPress(int index, POIOverlayItem item) {
		return false;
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
		// Anchors are fractions of the marker size. For a 40x60 marker with anchor 0.5/1.0, the
		// bounds are (-20,-60,20,0), so the point sits at the bottom centre.
		marker.setBounds(-(int)(marker.getIntrinsicWidth()*px), -(int)(marker.getIntrinsicHeight()*py), 
				(int)((1-px)*marker.getIntrinsicWidth()), (int)((1-py)*marker.getIntrinsicHeight())); 
		return marker; 
	}
	
	/**
	 * Same anchoring as above, with explicit anchor fractions instead of settings.
	 */
	public static Drawable setBounds(BitmapDrawable marker, double px, double py) { 
		marker.setBounds(-(int)(marker.getIntrinsicWidth()*px), -(int)(marker.getIntrinsicHeight()*py), 
				(int)(marker.getIntrinsicWidth()*(1-px)), (int)(marker.getIntrinsicHeight()*(1-py))); 
		return marker; 
	}

	/**
	 * Close all animations.
	 */
	public void closeAll() {
		mOpeningView.startCloseAnimation();
		mClosingView.startCloseAnimation();
		// Cleared so that the next tap on any POI, even the last one, opens a callout again.
		mOpenPoint = null; 
	}

	/**
	 * Sets the icon / text color.
	 *
	 * @param color the new color
	 */
	public void setColor(int color) {
		mColor = color;
	}

	/**
	 * Sets the name of this overlay.
	 *
	 * @param name the new name
	 */
	public void setName(String name) {
		mName = name;
	}

	/**
	 * Flags if calloutview of POIs is clickable.
	 *
	 * @param clickable the new clickable
	 */
	public void setClickable(boolean clickable) {
		mClickable = clickable;
	}
}
