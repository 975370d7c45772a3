/*
 * Funnels every scroll and resize into one deferred regionChanged call per frame, which compares
 * the new view with the last one it reported and returns early when nothing changed. A real change
 * updates that remembered state, posts the sticky MapMoveEvent and calls the listener's three
 * callbacks in order. Location tracking depends on two flags, the user's choice and the started
 * state from onStart and onStop, and updateLocationUpdates is the single place that switches the
 * overlay on or off.
 */
package com.sybevo.polaris;

import android.content.Context;
import android.util.AttributeSet;

import com.fennovo.event.MapMoveEvent;

import de.greenrobot.event.EventBus;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayManager;

/**
 * The app's map view. After every move, zoom or resize it tells its region listener and posts a
 * sticky MapMoveEvent (centre, zoom, size, corners), which the map request chain waits for. It
 * does not use setMapListener or setOnTouchListener, which its users take over.
 */
public class PolarisMapView extends MapView {

	/**
	 * Region callbacks; override those needed. All three are called after each change.
	 */
	public abstract static class OnRegionChangedListener {
		public void onRegionChanged(GeoPoint center, int zoom) {
		}

		public void onRegionChanged(PolarisMapView mapView) {
		}

		public void onRegionChangeConfirmed(PolarisMapView mapView) {
		}
	}

	/**
	 * The map's overlay list; it also takes overlays which scale with the map, such as route
	 * lines. It replaces MapView's own manager, which MapView reaches only through
	 * getOverlayManager().
	 */
	public class PolarisOverlayManager extends OverlayManager {
		PolarisOverlayManager() {
			// Reuses the tiles overlay of MapView's own manager, so the replacement still draws
			// the map tiles underneath.
			super(PolarisMapView.super.getOverlayManager().getTilesOverlay());
		}

		/** Adds an overlay drawn in map coordinates, so it scales with every zoom. */
		public void addScaling(Overlay overlay) {
			add(overlay);
			invalidate();
		}

		public void removeScaling(Overlay overlay) {
			remove(overlay);
			invalidate();
		}
	}

	private OnRegionChangedListener mRegionListener;
	private MyLocationOverlay mLocationOverlay;
	private boolean mUserTracking;
	private boolean mStarted;
	private PolarisOverlayManager mOverlayManager;
	/**
	 * The last reported zoom, centre and size; -1 makes sure the first laid-out call always counts
	 * as a change.
	 */
	private int mLastZoom = -1;
	private GeoPoint mLastCenter;
	private int mLastWidth;
	private int mLastHeight;
	/**
	 * True while mRegionChanged waits in the queue; the runnable clears it before it works, so
	 * moves during the callbacks queue a new run.
	 */
	private boolean mChangePosted;

	private final Runnable mRegionChanged = new Runnable() {
		@Override
		public void run() {
			mChangePosted = false;
			regionChanged();
		}
	};

	public PolarisMapView(Context context, int tileSizePixels, MapTileProviderBase tileProvider) {
		super(context, tileSizePixels, new DefaultResourceProxyImpl(context), tileProvider);
	}

	public PolarisMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRegionChangedListenerListener(OnRegionChangedListener listener) {
		mRegionListener = listener;
	}

	/** Shows the user's location on the map (and follows it when asked to). */
	public void setUserTrackingButtonEnabled(boolean enabled) {
		mUserTracking = enabled;
		// The contains check keeps repeated enabling from adding the location overlay twice.
		if (enabled && !getOverlays().contains(getLocationOverlay())) {
			getOverlays().add(getLocationOverlay());
		} else if (!enabled) {
			getOverlays().remove(getLocationOverlay());
		}
		// Enabling only records the choice; updates really start when the view is also started.
		updateLocationUpdates();
	}

	public MyLocationOverlay getLocationOverlay() {
		// Created on first use, so a map that never tracks builds no location overlay.
		if (mLocationOverlay == null) {
			mLocationOverlay = new MyLocationOverlay(getContext(), this);
		}
		return mLocationOverlay;
	}

	@Override
	public PolarisOverlayManager getOverlayManager() {
		// Created on first use, and every later call returns the same manager.
		if (mOverlayManager == null) {
			mOverlayManager = new PolarisOverlayManager();
		}
		return mOverlayManager;
	}

	/** Location updates run only between onStart and onStop. */
	public void onStart() {
		mStarted = true;
		updateLocationUpdates();
	}

	public void onStop() {
		mStarted = false;
		updateLocationUpdates();
	}

	private void updateLocationUpdates() {
		if (mUserTracking && mStarted) {
			getLocationOverlay().enableMyLocation();
		} else if (mLocationOverlay != null) {
			mLocationOverlay.disableMyLocation();
			mLocationOverlay.disableFollowLocation();
			mLocationOverlay.disableCompass();
		}
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
		// Every scroll, whether a pan or part of a zoom, leads here, which is how moves reach the
		// listener.
		postRegionChanged();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		postRegionChanged();
	}

	/** Several moves within one frame give one notification. */
	private void postRegionChanged() {
		if (!mChangePosted) {
			// post returns false when the view cannot queue the runnable; the flag then stays
			// false, so the next move tries again.
			mChangePosted = post(mRegionChanged);
		}
	}

	final void regionChanged() {
		final int zoom = getZoomLevel();
		// A fresh copy, so the remembered centre and the event's centre do not change when the map
		// moves on.
		final GeoPoint center = new GeoPoint(getMapCenter().getLatitudeE6(), getMapCenter().getLongitudeE6());
		// A view without size has no real region, and an unchanged view was already reported, so
		// no event or callback follows in either case.
		if (getWidth() == 0 || getHeight() == 0 || (zoom == mLastZoom && center.equals(mLastCenter)
				&& getWidth() == mLastWidth && getHeight() == mLastHeight)) {
			return;
		}
		mLastZoom = zoom;
		mLastCenter = center;
		mLastWidth = getWidth();
		mLastHeight = getHeight();

		final BoundingBoxE6 box = getBoundingBox();
		final MapMoveEvent event = new MapMoveEvent();
		event.center = center;
		event.zoom = zoom;
		event.width = getWidth();
		event.height = getHeight();
		event.topLeft = new GeoPoint(box.getLatNorthE6(), box.getLonWestE6());
		event.bottomRight = new GeoPoint(box.getLatSouthE6(), box.getLonEastE6());
		// Sticky, so a subscriber that registers later still gets the latest region at once.
		EventBus.getDefault().postSticky(event);

		// The three callbacks always come in this order, all after the event has been posted.
		if (mRegionListener != null) {
			mRegionListener.onRegionChanged(center, zoom);
			mRegionListener.onRegionChanged(this);
			mRegionListener.onRegionChangeConfirmed(this);
		}
	}
}
