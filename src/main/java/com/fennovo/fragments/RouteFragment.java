/*
 * Shows one route on a Polaris map. onCreateView centers the map on the latitude and longitude
 * from the arguments, or on the position saved in the state bundle. It then draws the route right
 * away if the marker cache already holds its cluster points, and also requests elevation data
 * through the spice manager. Both paths end in onRequestSuccess(RoutePointOfInterest), which the
 * mAdded flag lets draw only once: it adds the polyline, the start and end markers and the
 * selected-position overlay. The locate button or restored state turns location following on, and
 * any touch on the map turns it off.
 */
package com.fennovo.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.sybevo.polaris.PolarisMapView;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.fennovo.R;
import com.fennovo.activities.map.POIOverlay;
import com.fennovo.activities.map.SearchOverlay;
import com.fennovo.core.ImageCache;
import com.fennovo.core.LocationTracker;
import com.fennovo.core.MapHelper;
import com.fennovo.core.MessageBanner;
import com.fennovo.core.SettingManager;
import com.fennovo.error.ServiceException;
import com.fennovo.model.PointOfInterest;
import com.fennovo.model.RoutePointOfInterest;
import com.fennovo.requests.ElevationDataRequest;
import com.fennovo.services.FennovoService;
import com.fennovo.views.HeightProfileView;
import com.fennovo.views.overlay.CurrentSelectedPostionOverlay;
import com.fennovo.views.overlay.MyPathOverlay;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.GeoPoint;

public class RouteFragment extends Fragment implements RequestListener {
	/**
	 * Bundle keys for the map center, stored as microdegree ints, and for the zoom.
	 * onSaveInstanceState writes them and onCreateView reads them back.
	 */
	private static final String LATITUDE = "rfLatitude";
	private static final String LONGITUDE = "rfLongitude";
	private static final String ZOOM = "rfZoom";
	private static final String TAG = "RouteFragment";
	PolarisMapView mMapView;
	/**
	 * Set when the view was rebuilt from saved state. onRequestSuccess then skips zooming to the
	 * route's bounding box, so the restored viewport is kept.
	 */
	boolean mRestoredPosition = false;
	/**
	 * Records whether follow-location and compass are on. stopFollowing only disables them when
	 * this is set, and the value is saved across recreation.
	 */
	private boolean mFollowing = false;
	private LinearLayout mZoombuttonContainer;
	private ImageButton mZoomIn;
	private ImageButton mZoomOut;
	private SpiceManager mSpiceManager;
	/**
	 * Marker for a chosen point on the route. It is created in onCreateView, added to the map in
	 * onRequestSuccess and moved by geoPointSelectedListener.
	 */
	CurrentSelectedPostionOverlay mSimpleLocationOverlay;

	@Override
	public void onRequestSuccess(Object arg) {
		// Hands the spice result to the typed overload, which does the drawing.
		RoutePointOfInterest answer = (RoutePointOfInterest) arg;
		onRequestSuccess(answer);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created here, but its lifetime is driven by onStart and onStop.
		mSpiceManager = new SpiceManager(
				FennovoService.class);

	}

	/**
	 * Moves the selected-position marker to the point picked on a height profile; invalidate makes
	 * the map redraw with the marker in its new place.
	 */
	public HeightProfileView.GeoPointSelectedListener geoPointSelectedListener = new HeightProfileView.GeoPointSelectedListener() {
		@Override
		public void onGeoPointSelected(GeoPoint geo) {
			mSimpleLocationOverlay.setLocation(geo);
			mMapView.invalidate();
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_route, container, false);
		mZoombuttonContainer = (LinearLayout) view
				.findViewById(R.id.zoomButtons);
		mZoomIn = (ImageButton) view.findViewById(R.id.zoomIn);
		mZoomOut = (ImageButton) view.findViewById(R.id.zoomOut);
		mZoomIn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// After each zoom the buttons are re-enabled or disabled from canZoomIn
						// and canZoomOut, so a button is greyed out at the zoom limit.
						mMapView.getController().zoomIn();
						updateZoombuttons();
					}
				});
		mZoomOut.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mMapView.getController().zoomOut();
						// the window background stays white until the zoom
						// has been applied, then the listener removes itself
						mMapView.setMapListener(new MapListener() {

									@Override
									public boolean onZoom(ZoomEvent event) {
										getActivity().getWindow()
												.setBackgroundDrawable(null);
										mMapView.setMapListener(null);
										return false;
									}

									@Override
									public boolean onScroll(ScrollEvent event) {
										return false;
									}
								});
						getActivity().getWindow().setBackgroundDrawable(
								new ColorDrawable(Color.WHITE));
						updateZoombuttons();
					}
				});
		mMapView = (PolarisMapView) view.findViewById(R.id.mapview);
		mMapView.setUserTrackingButtonEnabled(true);
		mMapView.setOnRegionChangedListenerListener(new PolarisMapView.OnRegionChangedListener() {

			@Override
			public void onRegionChangeConfirmed(PolarisMapView mapView) {
			}

			@Override
			public void onRegionChanged(PolarisMapView mapView) {
				updateZoombuttons();
			}
		});
		mMapView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the map ends following so the user can pan freely. Returning false
				// lets the map still handle the touch as a gesture.
				stopFollowing();
				return false;
			}
		});

		MapHelper.applyTileSource(mMapView);
		((ImageButton) view.findViewById(R.id.locateme))
				.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								LocationTracker tracker = LocationTracker
										.getInstance(getActivity());
								// When this flag is set, the map jumps to zoom 16 on the tracker's
								// last location and following starts. When it is clear, a banner
								// reports that no location is available.
								if (LocationTracker.usingFallbackLocation) {

									double lat = tracker.getLastLocation()
											.getLatitude();
									double lon = tracker.getLastLocation()
											.getLongitude();

									int zoomLevel = 16;
									mMapView.getController()
											.setZoom(zoomLevel);
									mMapView.getController().animateTo(lat, lon);
									startFollowing();
								} else {
									MessageBanner
											.showResources(
													R.string.location_nolocation,
													-1, 2);
								}
							}
						});
		Bundle bundle = getArguments();
		GeoPoint startPoint;
		int zoomLevel = 12;
		// Defaults are zoom 12, centered on the point that fillBundle put into the arguments. Both
		// are overwritten below when saved state exists.
		mMapView.getController().setZoom(zoomLevel);
		startPoint = new GeoPoint(bundle.getDouble("latitude"),
				bundle.getDouble("longitude"));
		mMapView.getController().setCenter(startPoint);
		if (savedInstanceState != null) {
			boolean following = savedInstanceState.getBoolean("FOLLOWING");
			if (following) {
				startFollowing();
			}

			// The center was saved as microdegree ints, so the int GeoPoint constructor is used
			// here rather than the double one.
			startPoint = new GeoPoint(savedInstanceState.getInt(LATITUDE),
					savedInstanceState.getInt(LONGITUDE));
			mMapView.getController().setCenter(startPoint);
			zoomLevel = savedInstanceState.getInt(ZOOM);
			mMapView.getController().setZoom(zoomLevel);
			mRestoredPosition = true;
		}

		// The marker bitmap is whatever ImageCache.loadMarker returns for null arguments, sized by
		// POIOverlay.setBounds.
		Drawable currentPositionMarker = new BitmapDrawable(getActivity()
				.getResources(), ImageCache.getInstance(getActivity())
				.loadMarker(null, null));
		currentPositionMarker = POIOverlay.setBounds(currentPositionMarker,
				getActivity());
		mSimpleLocationOverlay = new CurrentSelectedPostionOverlay(
				getActivity(), currentPositionMarker);

		// If the cache already holds the route with its points, it is drawn at once. The elevation
		// request below is still sent, and the mAdded check makes onRequestSuccess ignore its
		// result.
		RoutePointOfInterest poi = (RoutePointOfInterest) ImageCache.markerCache
				.get(bundle.getInt("remoteID"));
		if (poi != null && poi.clusterPoints != null) {
			onRequestSuccess(poi);
		}

		mSpiceManager.execute(new ElevationDataRequest(bundle.getInt("remoteID")),
				this);
		return view;
	}

	final void startFollowing() {
		mFollowing = true;
		mMapView.getLocationOverlay().enableFollowLocation();
		mMapView.getLocationOverlay().enableCompass();
	}

	/**
	 * Calling this when not following only clears the flag. onDestroy relies on it to turn off
	 * following and the compass.
	 */
	final void stopFollowing() {
		if (mFollowing) {
			mMapView.getLocationOverlay().disableFollowLocation();
			mMapView.getLocationOverlay().disableCompass();
		}
		mFollowing = false;
	}

	/**
	 * Uses mMapView and both buttons, so it can only run after onCreateView has assigned them.
	 */
	protected void updateZoombuttons() {
		mZoomIn.setEnabled(mMapView.canZoomIn());
		mZoomOut.setEnabled(mMapView.canZoomOut());
	}

	@Override
	public void onStart() {
		super.onStart();

		mMapView.onStart();
		mSpiceManager.start(getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
		mMapView.onStop();
		mSpiceManager.shouldStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopFollowing();

	}

	@Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		// The center is stored as latitude and longitude E6 ints and the zoom via
		// getZoomLevel(true), under the keys onCreateView reads.
		outstate.putBoolean("FOLLOWING", mFollowing);
		IGeoPoint point = mMapView.getMapCenter();
		outstate.putInt(LATITUDE, point.getLatitudeE6());
		outstate.putInt(LONGITUDE, point.getLongitudeE6());
		int zoomLevel = mMapView.getZoomLevel(true);
		outstate.putInt(ZOOM, zoomLevel);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Zoom buttons show unless pref_zoombtn is false. Reading it on each resume picks up a
		// change made while the fragment was not resumed.
		if (PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getBoolean("pref_zoombtn", true)) {
			mZoombuttonContainer.setVisibility(LinearLayout.VISIBLE);
		} else {
			mZoombuttonContainer.setVisibility(LinearLayout.GONE);
		}
	}

	/**
	 * Writes the keys onCreateView reads (remoteID, latitude, longitude), plus content, category
	 * and title.
	 */
	public static void fillBundle(Bundle bundle, PointOfInterest poi) {
		bundle.putString("content", poi.content);
		bundle.putInt("remoteID", poi.remoteId);
		bundle.putString("category", poi.category);
		bundle.putString("title", poi.title);
		bundle.putDouble("latitude", poi.latitude);
		bundle.putDouble("longitude", poi.longitude);
	}

	@Override
	public void onRequestFailure(SpiceException exception) {
		// A failure caused by a ServiceException shows no banner here; any other failure shows its
		// message.
		if (!(exception.getCause() instanceof ServiceException)) {
			MessageBanner.show(exception.getMessage(), "", 3);
		}
	}

	/**
	 * Makes sure the route is drawn only once, whether the cached route or the network result
	 * arrives first.
	 */
	boolean mAdded = false;

	public void onRequestSuccess(final RoutePointOfInterest answer) {
		// These returns happen before mAdded is set, so a later call can still draw the route.
		if (answer == null || getActivity() == null) {
			return;
		}

		if (mAdded) {
			return;
		}
		mAdded = true;

		// Line color, shadow color and width come from the route design settings; getInstance runs
		// first, before the getExistingInstance calls. The width is scaled by display density, so
		// a width of 3 at density 2.0 gives a 6-pixel stroke.
		final MyPathOverlay polylineOverlay = new MyPathOverlay(
				SettingManager.getInstance(getActivity()).routesSettings.design.lineColor,
				SettingManager.getExistingInstance().routesSettings.design.shadowColor,
				getActivity());
		polylineOverlay.setStrokeWidth(SettingManager
				.getExistingInstance().routesSettings.design.lineWidth
				* (getResources().getDisplayMetrics().density));
		// Locks the point list against other code that synchronizes on it while the overlays are
		// built from it.
		synchronized (answer.clusterPoints) {
			for (GeoPoint gp : answer.clusterPoints) {
				polylineOverlay.addPoint(gp);
			}
			mMapView.getOverlayManager().addScaling(polylineOverlay);
			if (answer.boundingBox != null) {
				// A width of 0 means the map has not been laid out yet, so zooming to the box
				// waits for the first global layout; that listener removes itself so it runs once.
				// In both cases a restored position is left alone.
				if (mMapView.getWidth() > 0) {
					// we can zoom now
					if (!mRestoredPosition) {
						mMapView.zoomToBoundingBox(answer.boundingBox);
					}
				} else {
					mMapView.getViewTreeObserver().addOnGlobalLayoutListener(
							new ViewTreeObserver.OnGlobalLayoutListener() {
								@Override
								public void onGlobalLayout() {
									mMapView.getViewTreeObserver()
											.removeGlobalOnLayoutListener(this);
									if (!mRestoredPosition) {
										mMapView.zoomToBoundingBox(answer.boundingBox);
									}
								}
							});

				}
			}

			// The last point gets the end marker and the first point the start marker. An empty
			// route gets neither, and a one-point route gets both on the same spot.
			if (answer.clusterPoints.size() > 0) {
				SearchOverlay endMarker = new SearchOverlay(
						POIOverlay.setBounds(
								new BitmapDrawable(
										getResources(),
										ImageCache
												.getInstance(getActivity())
												.loadBitmap(
														"Map/endMarker.png")),
								getActivity()), mMapView, getActivity());
				endMarker.addSearch(
						answer.clusterPoints.get(answer.clusterPoints.size() - 1), "");
				mMapView.getOverlays().add(endMarker);

				SearchOverlay startMarker = new SearchOverlay(
						POIOverlay.setBounds(
								new BitmapDrawable(
										getResources(),
										ImageCache
												.getInstance(getActivity())
												.loadBitmap(
														"Map/startMarker.png")),
								getActivity()), mMapView, getActivity());
				startMarker.addSearch(answer.clusterPoints.get(0), "");
				mMapView.getOverlays().add(startMarker);
			}

			// Added after the route and markers, so it is drawn above them. It starts on the
			// route's first point.
			mMapView.getOverlays().add(mSimpleLocationOverlay);
			if (answer.clusterPoints.size() > 0) {
				mSimpleLocationOverlay.setLocation(answer.clusterPoints.get(0));
			}
		}
	}

	/**
	 * Clears the tile cache. Does nothing before the view exists or when there is no tile
	 * provider.
	 */
	public void clearMap() {
		if (mMapView == null)
			return;
		if (mMapView.getTileProvider() != null) {
			mMapView.getTileProvider().clearTileCache();
		}
	}
}
