/*
 * Shows a map of points of interest with cluster markers, a geocoder search marker and an optional
 * route line, all driven by event bus messages. A MapRequestChain is built from the fragment
 * arguments and the map view, registered in onStart and unregistered in onStop, and its results
 * arrive as TilesEvent and PoisEvent, which are handled on the main thread and rebuild the
 * overlays. Each POI update or region change starts a background VisibilityTask that collects the
 * points inside the viewport, sorts them by title and posts a sticky PoiListEvent. An inner
 * FilterViewManager builds the filter panel (best-only checkbox, length range, category and ground
 * spinners, place search) and forwards every change to the request chain. onCreateView must run
 * before the lifecycle and event methods, since they use mMapView, mPOIs and mFilterViewManager
 * without creating them.
 */
package com.fennovo.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import de.greenrobot.event.EventBus;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.sybevo.polaris.PolarisMapView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.rangeseekbar.RangeSeekBar;
import com.fennovo.R;
import com.fennovo.activities.BackbuttonReceiver;
import com.fennovo.activities.VisiblePointsActivity;
import com.fennovo.activities.map.ClusterOverlay;
import com.fennovo.activities.map.POIOverlay;
import com.fennovo.activities.map.SearchOverlay;
import com.fennovo.core.ImageCache;
import com.fennovo.core.MapHelper;
import com.fennovo.core.MessageBanner;
import com.fennovo.core.SettingManager;
import com.fennovo.data.model.PoiSettings.PoiFilter;
import com.fennovo.event.DataChangedEvent;
import com.fennovo.event.GeocoderResultEvent;
import com.fennovo.event.LoadingStateEvent;
import com.fennovo.event.PoiListEvent;
import com.fennovo.event.PoisEvent;
import com.fennovo.event.RemoteSelectedEvent;
import com.fennovo.event.TilesEvent;
import com.fennovo.fragments.map.MapRequestChain;
import com.fennovo.model.PoiCluster;
import com.fennovo.model.PointOfInterest;
import com.fennovo.model.RoutePointOfInterest;
import com.fennovo.requests.ElevationDataRequest;
import com.fennovo.views.overlay.MyPathOverlay;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Implements BackbuttonReceiver so that a back press closes an open filter panel before anything
 * else happens; see onBackPressed.
 */
public class NewMapViewFragment extends FennovoFragment implements BackbuttonReceiver {
    protected static final String TAG = "NewMapViewFragment";
    /**
     * Created at the end of onCreateView; the key listener, back handling and DataChangedEvent
     * handler assume it is already set.
     */
    FilterViewManager mFilterViewManager;
    /**
     * Built in onCreateView and registered only between onStart and onStop; FilterViewManager
     * reads its theBest, minLength and maxLength fields, so it must exist first.
     */
    MapRequestChain mMapRequestChain;
    protected PolarisMapView mMapView;
    private String mCategory;
    private ClusterOverlay mCluster;
    private Drawable mDefaultMarker;
    private ElevationDataRequest mElevationDataRequest;
    private boolean mDualPane = false;
    /**
     * Holds the list from the last PoisEvent; VisibilityTask reads it from its own thread to find
     * the points inside the viewport.
     */
    private List mCurrentPoints = new ArrayList();
    /**
     * Replaced at the end of each uninterrupted VisibilityTask; the list menu item opens the
     * visible points screen only when this is non-empty.
     */
    private List mVisiblePoints = new ArrayList();
    private POIOverlay mPOIs;
    private MyPathOverlay mPathOverlay;
    private SharedPreferences mPrefs;
    private SearchOverlay mSearch;
    private String mResource;
    private DefaultResourceProxyImpl mResources;
    /**
     * Remote id of the route whose elevation data was last requested, with -1 meaning none; a map
     * touch resets it so the same route can be requested again.
     */
    int mSelectedRemoteID = -1;
    private String mName = "";
    /**
     * Set to false in onCreateOptionsMenu when the "mapViewButton" argument is true; together with
     * mDualPane it decides whether visibility scans run at all.
     */
    private boolean mListVisible = true;
    private ImageButton mZoomIn;
    private ImageButton mZoomOut;
    private LinearLayout mZoombuttonContainer;
    /**
     * The single current scan; starting a new one interrupts this one so only the latest viewport
     * result is published.
     */
    private VisibilityTask mVisibilityTask;
    /**
     * Kept so that a value given through setPOIClickable before onCreateView still reaches the
     * overlay when it is created.
     */
    private boolean mPOIClickable = true;
    /**
     * After any pan or zoom, refresh which zoom buttons are enabled and recompute the list of
     * visible points.
     */
    private PolarisMapView.OnRegionChangedListener mRegionChangedListener = new PolarisMapView.OnRegionChangedListener() {
        public void onRegionChanged(GeoPoint geoPoint, int zoom) {
            updateZoombuttons();
            startVisibilityTask();
        }
    };
    private POIOverlay.OnPOIClickedListener mOnPOIClickedListener = new POIOverlay.OnPOIClickedListener() {
        public void OnPOIClicked(PointOfInterest item, View source) {
            // Only route points draw a path; any clicked point still triggers a rescan when the
            // list is shown.
            if (item instanceof RoutePointOfInterest) {
                showRoute((RoutePointOfInterest) item);
            }

            if (mDualPane || mListVisible) {
                startVisibilityTask();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "options" argument names the resource to show; when it is missing or empty the app
        // name from SettingManager is used instead, so getArguments must not be null here.
        mResource = this.getArguments().getString("options");
        if(mResource == null || mResource.length() == 0) {
            mResource = SettingManager.getInstance(this.getActivity()).appName;
        }

        mName = this.getArguments().getString("name");
        mCategory = this.getArguments().getString("category");
        // Sends one analytics event each time the fragment is created.
        EasyTracker.getInstance(this.getActivity()).send(MapBuilder.createEvent("Map_Opened", "opened", null, null).build());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A private preferences file named after the package holds the saved map position under
        // OSM_X, OSM_Y and OSM_ZOOM.
        mPrefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_map, null);
        mZoombuttonContainer = (LinearLayout)v.findViewById(R.id.zoomButtons);
        mZoomIn = (ImageButton)v.findViewById(R.id.zoomIn);
        mZoomOut = (ImageButton)v.findViewById(R.id.zoomOut);
        mZoomIn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mMapView.getController().zoomIn();
            }
        });
        mZoomOut.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mMapView.getController().zoomOut();
            }
        });
        ImageButton locateMe = (ImageButton)v.findViewById(R.id.locateme);
        locateMe.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                MapHelper.locateMe(getActivity(), mMapView);
            }
        });
        FrameLayout content = (FrameLayout)v.findViewById(R.id.content);
        // The map view is created in code and inserted at index 0 of the frame, so it is drawn
        // first and the zoom and locate buttons from the layout stay on top of it.
        mMapView = MapHelper.createMapView(getActivity());
        mMapRequestChain = new MapRequestChain(mResource, this.getArguments().getString("category"), mMapView, mSpiceManager);
        content.addView(mMapView, 0);
        mMapView.setOnRegionChangedListenerListener(mRegionChangedListener);
        mResources = new DefaultResourceProxyImpl(this.getActivity());
        // The default marker is loaded from the image cache by resource and name, then shared by
        // every POI drawn by the overlay.
        mDefaultMarker = new BitmapDrawable(mMapView.getResources(), ImageCache.getInstance(this.getActivity()).loadMarker(mResource, mName));
        mPOIs = new POIOverlay(this.getActivity(), mMapView, mDefaultMarker, mResources, mResource);
        mPOIs.setClickable(mPOIClickable);
        mPOIs.setColor(this.getArguments().getInt("color"));
        mPOIs.setName(mName);
        mPOIs.setOnPOIClickedListener(mOnPOIClickedListener);
        // The POI overlay listens on the event bus itself; it is unregistered in onDestroyView so
        // a destroyed view stops receiving events.
        EventBus.getDefault().register(mPOIs);
        // Overlays are added POIs, then clusters, then the search marker; later entries in the
        // list are drawn over earlier ones.
        mMapView.getOverlays().add(mPOIs);
        mCluster = new ClusterOverlay(this.getActivity(), mMapView, this.getArguments().getInt("bigCluster"), mResource);
        mCluster.setColor(this.getArguments().getInt("color"));
        mMapView.getOverlays().add(mCluster);
        mSearch = new SearchOverlay(SearchOverlay.setBounds(new BitmapDrawable(this.getResources(), ImageCache.getInstance(this.getActivity()).loadBitmap("markers/searchMarker.png")), this.getActivity()), mMapView, this.getActivity());
        mMapView.getOverlays().add(mSearch);
        // Menu key toggles the filter panel; search key first drops focus from the search field
        // and only hides the panel when the field is not focused. Returning false lets the key
        // event keep propagating.
        v.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent e) {
                if(e.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MENU) {
                    if(mFilterViewManager.mSearchOpen) {
                        mFilterViewManager.hide();
                    } else {
                        mFilterViewManager.show();
                    }
                }

                if(e.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_SEARCH) {
                    if(mFilterViewManager.mSearchText.hasFocus()) {
                        mFilterViewManager.mSearchText.clearFocus();
                    } else {
                        mFilterViewManager.hide();
                    }
                }

                return false;
            }
        });
        // The root view takes focus so its key listener receives menu and search key presses.
        v.requestFocus();
        // Zoom buttons show unless "pref_zoombtn" is false; onResume repeats this check so a
        // changed setting takes effect on return.
        if(PreferenceManager.getDefaultSharedPreferences(this.getActivity()).getBoolean("pref_zoombtn", true)) {
            mZoombuttonContainer.setVisibility(View.VISIBLE);
        } else {
            mZoombuttonContainer.setVisibility(View.GONE);
        }

        // Any touch closes POI popups, removes the drawn route and clears the selected remote id;
        // returning false lets the map still handle the gesture.
        mMapView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                mapTouched();
                return false;
            }
        });
        // Must come after mMapRequestChain is built, because the manager reads its initial filter
        // values.
        mFilterViewManager = new FilterViewManager(v);
        // Restores saved filter values only after the spinners and seek bar exist inside the
        // manager.
        if(savedInstanceState != null) {
            mFilterViewManager.loadInstanceState(savedInstanceState);
        }

        // The presence of the visiblePoints container in the inflated layout is what switches on
        // dual pane mode.
        FrameLayout visiblePoints = (FrameLayout)v.findViewById(R.id.visiblePoints);
        if(visiblePoints != null) {
            mDualPane = true;
            FragmentManager fm = this.getChildFragmentManager();
            VisiblePointsFragment fragment = (VisiblePointsFragment)this.getChildFragmentManager().findFragmentById(R.id.visiblePoints);
            // The child fragment manager keeps the list fragment across recreation, so a new one
            // is added only when none is found; it gets a copy of this fragment's arguments plus
            // dualPane=true.
            if(fragment == null) {
                fragment = new VisiblePointsFragment();
                Bundle args = (Bundle)this.getArguments().clone();
                args.putBoolean("dualPane", true);
                fragment.setArguments(args);
                fm.beginTransaction().add(R.id.visiblePoints, fragment).commit();
            }
        }

        return v;
    }

    /**
     * Called on every map touch, so any open popup, route line and elevation selection are dropped
     * together.
     */
    protected void mapTouched() {
        mPOIs.closeAll();
        removeRoute();
        mSelectedRemoteID = -1;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(mPOIs);
    }

    /**
     * Enabled state follows the map's own zoom limits, so the buttons grey out at the minimum and
     * maximum zoom.
     */
    final void updateZoombuttons() {
        mZoomIn.setEnabled(mMapView.canZoomIn());
        mZoomOut.setEnabled(mMapView.canZoomOut());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Map and request chain are started together here and stopped together in onStop, so no
        // requests are issued while the fragment is not visible.
        mMapView.onStart();
        mMapRequestChain.register();
    }

    @Override
    public void onStop() {
        super.onStop();
        mMapView.onStop();
        mMapRequestChain.unregister();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mFilterViewManager != null) {
            mFilterViewManager.saveInstanceState(outState);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        SettingManager settingManager = SettingManager.getInstance(this.getActivity());
        // Zoom comes from the saved value or, on first use, the default zoom from the marker
        // settings.
        mMapView.getController().setZoom(mPrefs.getInt("OSM_ZOOM", (int)settingManager.markerSettings.defaultZoom));
        // A saved OSM_X means onPause ran before, so the exact pixel scroll offset is restored;
        // otherwise the map animates to the default latitude and longitude.
        if(mPrefs.contains("OSM_X")) {
            mMapView.scrollTo(mPrefs.getInt("OSM_X", 0), mPrefs.getInt("OSM_Y", 0));
        } else {
            mMapView.getController().animateTo(settingManager.markerSettings.defaultLat, settingManager.markerSettings.defaultLng);
        }

        if(PreferenceManager.getDefaultSharedPreferences(this.getActivity()).getBoolean("pref_zoombtn", true)) {
            mZoombuttonContainer.setVisibility(View.VISIBLE);
        } else {
            mZoombuttonContainer.setVisibility(View.GONE);
        }

        // Replays the last sticky tile and POI results so data that arrived while paused is drawn
        // immediately; tiles are applied before POIs.
        TilesEvent tiles = EventBus.getDefault().getStickyEvent(TilesEvent.class);
        if(tiles != null) {
            onEventMainThread(tiles);
        }

        PoisEvent pois = EventBus.getDefault().getStickyEvent(PoisEvent.class);
        if(pois != null) {
            onEventMainThread(pois);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves scroll offsets and zoom level for onResume; apply writes asynchronously, so the
        // values are in memory at once but reach disk later.
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putInt("OSM_X", mMapView.getScrollX());
        edit.putInt("OSM_Y", mMapView.getScrollY());
        edit.putInt("OSM_ZOOM", mMapView.getZoomLevel());
        edit.apply();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_map, menu);
        menu.findItem(R.id.menu_search);
        // A true "mapViewButton" argument hides the list item and stops visibility scans unless
        // the layout is dual pane.
        if(this.getArguments() != null && this.getArguments().getBoolean("mapViewButton")) {
            menu.findItem(R.id.list).setVisible(false);
            mListVisible = false;
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        // Opens the visible points screen with a copy of the arguments; an optional title is
        // looked up by the name "list_title", and a lookup result of 0 gives an empty title.
        if(item.getItemId() == R.id.list) {
            if(mVisiblePoints.size() > 0) {
                Bundle bundle = (Bundle)this.getArguments().clone();
                SettingManager settings = SettingManager.getInstance(this.getActivity());
                if(settings.markerSettings.customVisibleTitle) {
                    int resId = this.getResources().getIdentifier("list_title", "string", this.getActivity().getPackageName());
                    bundle.putString("title", resId != 0?this.getResources().getString(resId):"");
                }

                bundle.putBoolean("allowMainMenu", false);
                bundle.putBoolean("killOnDual", true);
                Intent intent = new Intent(this.getActivity(), VisiblePointsActivity.class);
                intent.putExtras(bundle);
                this.startActivity(intent);
            } else {
                // With no visible points the screen is not opened and a banner explains why.
                MessageBanner.showResources(R.string.fragment_list_no_poi, R.string.fragment_list_no_poi_detail, 0);
            }

            returnValue = true;
        }

        if(item.getItemId() == R.id.menu_search) {
            mFilterViewManager.toggle();
        }

        // The list item reports itself handled; the search item toggles the panel but still falls
        // through to the superclass.
        return returnValue || super.onOptionsItemSelected(item);
    }

    private void addSearch(Address searchAddress) {
        // Converts degrees to integer microdegrees, truncating toward zero; for example 48.1371549
        // becomes 48137154.
        GeoPoint p = new GeoPoint((int)(searchAddress.getLatitude() * 1000000.0D), (int)(searchAddress.getLongitude() * 1000000.0D));
        mSearch.addSearch(p, searchAddress.getFeatureName());
    }

    /**
     * Runs only when some list can show the result; an older scan is interrupted before the new
     * thread starts, so at most one scan publishes results.
     */
    final void startVisibilityTask() {
        if(mDualPane || mListVisible) {
            if(mVisibilityTask != null) {
                mVisibilityTask.interrupt();
            }

            mVisibilityTask = new VisibilityTask(this);
            mVisibilityTask.start();
        }
    }

    /**
     * Acts only when the resource is visible. A new remote id cancels any pending elevation
     * request and starts one for the new route, whose result is reposted on the bus; the same id
     * again sends no request.
     */
    public void onEventMainThread(RemoteSelectedEvent event) {
        if(SettingManager.getInstance(this.getActivity()).poiSettings.isResourceVisible(mResource)) {
            if(event.remoteId != mSelectedRemoteID) {
                if(mElevationDataRequest != null) {
                    mElevationDataRequest.cancel();
                }

                mElevationDataRequest = new ElevationDataRequest(event.remoteId);
                mSpiceManager.execute(mElevationDataRequest, new PendingRequestListener<RoutePointOfInterest>() {
                    public void onRequestNotFound() {
                    }

                    public void onRequestFailure(SpiceException spiceException) {
                        Log.w(TAG, "Loading elevation data failed", spiceException);
                    }

                    public void onRequestSuccess(RoutePointOfInterest elevationData) {
                        EventBus.getDefault().post(elevationData);
                    }
                });
            }

            mSelectedRemoteID = event.remoteId;
        }

    }

    /**
     * Does nothing without an activity. Any previous route is removed first so only one path
     * overlay exists; the stroke width is the configured width times screen density, for example 3
     * times 2.0 gives 6 pixels.
     */
    final void showRoute(RoutePointOfInterest poi) {
        if(this.getActivity() != null) {
            removeRoute();
            SettingManager settings = SettingManager.getInstance(this.getActivity());
            mPathOverlay = new MyPathOverlay(settings.routesSettings.design.lineColor, SettingManager.getExistingInstance().routesSettings.design.shadowColor, this.getActivity());
            mPathOverlay.setStrokeWidth(SettingManager.getExistingInstance().routesSettings.design.lineWidth * this.getResources().getDisplayMetrics().density);
            // Iterates while holding the point list's own lock, so the path is not built from a
            // list changing underneath it.
            synchronized (poi.clusterPoints) {
                Iterator it = poi.clusterPoints.iterator();

                while (it.hasNext()) {
                    GeoPoint point = (GeoPoint) it.next();
                    mPathOverlay.addPoint(point);
                }
            }

            if(mMapView != null) {
                // The path is added through the overlay manager's scaling list, and removeRoute
                // takes it out through the matching call.
                mMapView.getOverlayManager().addScaling(mPathOverlay);
            }
        }

    }

    /**
     * Safe to call repeatedly: it does nothing when no route is drawn, and it always forgets the
     * overlay even if the map view is gone.
     */
    private void removeRoute() {
        if(mPathOverlay != null) {
            if(mMapView != null) {
                mMapView.getOverlayManager().removeScaling(mPathOverlay);
            }

            mPathOverlay = null;
        }

    }

    /**
     * Rebuilds the POI overlay from scratch. Points are drawn only if they came from the network,
     * or all of them at maximum zoom. The full list is kept for the visibility scan, which is then
     * restarted.
     */
    public void onEventMainThread(PoisEvent event) {
        Log.v(TAG, "Received POIs");
        if(mMapView != null) {
            boolean maxZoom = mMapView.getZoomLevel(true) == SettingManager.getInstance(getActivity()).maxZoom;
            mPOIs.clear();
            mCurrentPoints = event.pois;
            Iterator iterator = event.pois.iterator();

            while(iterator.hasNext()) {
                PointOfInterest poi = (PointOfInterest)iterator.next();
                if(poi.fromNetwork || maxZoom) {
                    mPOIs.addOverlay(poi);
                }
            }

            mPOIs.finishItems();
            mMapView.invalidate();
            startVisibilityTask();
        }
    }

    /**
     * Rebuilds the cluster overlay. A cluster is drawn only when it holds more points than the
     * zoom step and the map is not at maximum zoom; with a zoom step of 10, a cluster of 12 is
     * drawn and one of 10 is not. At maximum zoom no clusters remain and single POIs are shown
     * instead.
     */
    public void onEventMainThread(TilesEvent event) {
        Log.d(TAG, "Received Tiles");
        if(mMapView != null) {
            mCluster.clear();
            // Finishing right after clearing makes the overlay empty even when no cluster passes
            // the filter.
            mCluster.finishItems();
            int zoomStep = SettingManager.getInstance(this.getActivity()).getZoomStep();
            boolean maxZoom = mMapView.getZoomLevel(true) == SettingManager.getInstance(this.getActivity()).maxZoom;
            Iterator iterator = event.tiles.iterator();

            while(iterator.hasNext()) {
                PoiCluster cluster = (PoiCluster)iterator.next();
                if(cluster.count > zoomStep && !maxZoom) {
                    GeoPoint point = new GeoPoint((int)(cluster.latitude * 1000000.0D), (int)(cluster.longitude * 1000000.0D));
                    mCluster.addOverlay(point.getLatitudeE6(), point.getLongitudeE6(), cluster);
                }
            }

            mCluster.finishItems();
            mMapView.invalidate();
        }
    }

    /**
     * Data changes, such as a new distance unit, only require the range label to be rewritten.
     */
    public void onEventMainThread(DataChangedEvent event) {
        mFilterViewManager.setRangeText();
    }

    /**
     * Zooms to maximum only the first time an event is handled and marks it handled, so a replayed
     * sticky result moves the map without changing zoom again. A null address shows a no-results
     * banner.
     */
    public void onEventMainThread(GeocoderResultEvent event) {
        Address searchAddress = event.address;
        if(searchAddress != null) {
            if(!event.handled) {
                mMapView.getController().setZoom(SettingManager.getInstance(this.getActivity()).maxZoom);
                event.handled = true;
            }

            this.addSearch(searchAddress);
            mMapView.getController().animateTo(new GeoPoint((int)(searchAddress.getLatitude() * 1000000.0D), (int)(searchAddress.getLongitude() * 1000000.0D)));
        } else {
            MessageBanner.show(this.getResources().getString(R.string.geocoder_noresults), "", 2);
        }

    }

    /**
     * Consumes the back press only when the filter panel is open, closing it; otherwise the caller
     * handles back.
     */
    @Override
    public boolean onBackPressed() {
        if(mFilterViewManager.isOpen()) {
            mFilterViewManager.close();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores the flag for later overlay creation and applies it at once if the overlay already
     * exists.
     */
    public void setPOIClickable(boolean poiClickable) {
        mPOIClickable = poiClickable;
        if(mPOIs != null) {
            mPOIs.setClickable(poiClickable);
        }

    }

    /**
     * Owns the filter panel views and keeps them in step with the request chain; built from the
     * inflated fragment view.
     */
    private class FilterViewManager {
        private Spinner mCategories;
        private Spinner mGrounds;
        ScrollView mFilterContainer;
        EditText mSearchText;
        private Animation mFadeIn;
        private Animation mFadeOut;
        /**
         * Set at the start of show and hide rather than when the animation ends, so toggling
         * mid-animation follows the last request.
         */
        private boolean mSearchOpen;
        private CheckBox mOnlyGood;
        private RangeSeekBar mRangeSeekBar;
        private TextView mSelectedRange;
        private InputMethodManager mInputMethodManager;

        public FilterViewManager(View v) {
            mFilterContainer = (ScrollView)v.findViewById(R.id.filtercontainer);
            mOnlyGood = (CheckBox)v.findViewById(R.id.onlygood);
            // Starts from the chain's current best-only flag, and every later change is forwarded
            // to the chain.
            mOnlyGood.setChecked(mMapRequestChain.theBest);
            mOnlyGood.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mMapRequestChain.showOnlyTheBest(isChecked);
                }
            });
            // Fade in makes the container visible as soon as it starts; fade out clears the search
            // text at start and end and hides the container when it ends.
            mFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.crostini_in);
            mFadeIn.setAnimationListener(new AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    mFilterContainer.setVisibility(View.VISIBLE);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                }
            });
            mFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.crostini_out);
            mFadeOut.setAnimationListener(new AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    mSearchText.setText("");
                    mSearchText.clearFocus();
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    mFilterContainer.setVisibility(View.GONE);
                    mSearchText.setText("");
                    mSearchText.clearFocus();
                }
            });
            LinearLayout filterList = (LinearLayout)v.findViewById(R.id.filterlist);
            // Category and ground spinners are built only for resources that use routes; the
            // resource must be present in the settings map here.
            if (SettingManager.getInstance(getActivity()).poiSettings.resources.get(mResource).useRoutes) {
                HashMap categoryfilter = SettingManager.getInstance(getActivity()).poiSettings.resources.get(mResource).filters.get("category");
                LinearLayout filterContainer;
                // In landscape the spinners share one new horizontal row with 12dp side and 4dp
                // vertical margins, for example 24 and 8 pixels at density 2; in portrait they go
                // straight into the filter list.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    filterContainer = new LinearLayout(getActivity());
                    filterList.addView(filterContainer);
                    LayoutParams params = (LayoutParams) filterContainer.getLayoutParams();
                    int padding = (int) (12 * getResources().getDisplayMetrics().density);
                    params.setMargins(padding, padding / 3, padding, padding / 3);
                    filterContainer.requestLayout();
                } else {
                    filterContainer = filterList;
                }

                if (categoryfilter != null) {
                    addSpinner(categoryfilter, filterContainer, R.string.category, "category");
                }

                HashMap groundfilter = SettingManager.getInstance(getActivity()).poiSettings.resources.get(mResource).filters.get("ground");
                if (groundfilter != null) {
                    addSpinner(groundfilter, filterContainer, R.string.about_buildversion, "ground");
                }
            }

            // The length range runs from 0 to 500000 and starts at the chain's current bounds.
            mRangeSeekBar = new RangeSeekBar(Double.valueOf(0.0D), Double.valueOf(500000.0D), getActivity());
            mRangeSeekBar.setSelectedMinValue(mMapRequestChain.minLength);
            mRangeSeekBar.setSelectedMaxValue(mMapRequestChain.maxLength);
            mSelectedRange = new TextView(getActivity());
            // Each drag rewrites the label and sends the new bounds to the chain.
            mRangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Double>() {
                public void onRangeSeekBarValuesChanged(RangeSeekBar<?> rangeSeekBar, Double minValue, Double maxValue) {
                    setRangeText();
                    mMapRequestChain.clampRouteLenght(minValue, maxValue);
                }
            });
            this.setRangeText();
            filterList.addView(mSelectedRange);
            filterList.addView(mRangeSeekBar);
            LayoutParams rangeParams = (LayoutParams)mSelectedRange.getLayoutParams();
            // The label gets 15dp side margins, for example 30 pixels at density 2.
            int rangePadding = (int)(15 * getResources().getDisplayMetrics().density);
            rangeParams.setMargins(rangePadding, 0, rangePadding, 0);
            mSelectedRange.requestLayout();
            mSearchText = (EditText)filterList.findViewById(R.id.searchtext);
            mSearchText.setOnEditorActionListener(new OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the search action starts a background geocoder lookup of the typed
                    // text; other editor actions are left to the default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        GeocoderTask task = new GeocoderTask(v.getText().toString());
                        task.start();
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            // For a resource that is not visible, the length label, seek bar and best-only
            // checkbox are hidden.
            if(!SettingManager.getInstance(NewMapViewFragment.this.getActivity()).poiSettings.isResourceVisible(mResource)) {
                mSelectedRange.setVisibility(View.GONE);
                mOnlyGood.setVisibility(View.GONE);
                mRangeSeekBar.setVisibility(View.GONE);
            }

            mInputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        /**
         * Fills an adapter with every filter from the map and sorts it by toString. The spinner is
         * attached and stored only when at least one filter exists, so mCategories or mGrounds
         * stay null otherwise. In landscape each spinner takes an equal share of the row width; in
         * portrait it gets 12dp side margins.
         */
        private void addSpinner(HashMap<String, PoiFilter> categoryfilter, LinearLayout filterContainer, int titleResId, final String id) {
            ArrayAdapter<PoiFilter> categorySpinnerAdapter = new ArrayAdapter<PoiFilter>(getActivity(), android.R.layout.simple_spinner_item);
            categorySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Set categoryKeys = categoryfilter.keySet();
            Iterator categoryfilters = categoryKeys.iterator();

            while (categoryfilters.hasNext()) {
                String category = (String) categoryfilters.next();
                categorySpinnerAdapter.add(categoryfilter.get(category));
            }

            categorySpinnerAdapter.sort(new Comparator<PoiFilter>() {
                public int compare(PoiFilter object1, PoiFilter object2) {
                    return object1.toString().compareTo(object2.toString());
                }
            });
            Spinner spinner = new Spinner(getActivity());
            spinner.setAdapter(categorySpinnerAdapter);
            if (categorySpinnerAdapter.getCount() > 0) {
                // the ground filter gets its own spinner so it is saved and restored separately
                if ("ground".equals(id)) {
                    mGrounds = spinner;
                } else {
                    mCategories = spinner;
                }
                filterContainer.addView(spinner);
                LayoutParams categoryLayoutParams;
                if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    categoryLayoutParams = (LayoutParams) spinner.getLayoutParams();
                    int categoryTitlePadding = (int) (12 * getResources().getDisplayMetrics().density);
                    categoryLayoutParams.setMargins(categoryTitlePadding, categoryTitlePadding / 3, categoryTitlePadding, categoryTitlePadding / 3);
                    spinner.requestLayout();
                } else {
                    categoryLayoutParams = (LayoutParams) spinner.getLayoutParams();
                    categoryLayoutParams.width = LayoutParams.MATCH_PARENT;
                    categoryLayoutParams.weight = 1.0F;
                    spinner.requestLayout();
                }

                // A selection sends the chosen filter id to the chain, as a ground or a category
                // depending on the id given to this method.
                spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
                        String filterId = ((PoiFilter) parent.getItemAtPosition(position)).id;
                        if ("ground".equals(id)) {
                            mMapRequestChain.setGround(filterId);
                        } else {
                            mMapRequestChain.setCategory(filterId);
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

        }

        /**
         * Restores widget values and then pushes the same values to the chain explicitly. A
         * missing spinner position falls back to 0, the first sorted entry.
         */
        public void loadInstanceState(Bundle savedInstanceState) {
            mRangeSeekBar.setSelectedMinValue(Double.valueOf(savedInstanceState.getDouble("filterMin")));
            mRangeSeekBar.setSelectedMaxValue(Double.valueOf(savedInstanceState.getDouble("filterMax")));
            mOnlyGood.setChecked(savedInstanceState.getBoolean("onlyGood"));
            if (mCategories != null) {
                mCategories.setSelection(savedInstanceState.getInt("filterCategory", 0));
                mMapRequestChain.setCategory(((PoiFilter) mCategories.getSelectedItem()).id);
            }

            if (mGrounds != null) {
                mGrounds.setSelection(savedInstanceState.getInt("filterGround", 0));
                mMapRequestChain.setGround(((PoiFilter) mGrounds.getSelectedItem()).id);
            }

            mMapRequestChain.showOnlyTheBest(savedInstanceState.getBoolean("onlyGood"));
            mMapRequestChain.clampRouteLenght(savedInstanceState.getDouble("filterMin"), savedInstanceState.getDouble("filterMax"));
        }

        /**
         * Spinner positions are saved only for spinners that exist, which matches how
         * loadInstanceState reads them back.
         */
        public void saveInstanceState(Bundle outState) {
            outState.putDouble("filterMin", (Double)mRangeSeekBar.getSelectedMinValue());
            outState.putDouble("filterMax", (Double)mRangeSeekBar.getSelectedMaxValue());
            outState.putBoolean("onlyGood", mOnlyGood.isChecked());
            if (mCategories != null) {
                outState.putInt("filterCategory", mCategories.getSelectedItemPosition());
            }

            if (mGrounds != null) {
                outState.putInt("filterGround", mGrounds.getSelectedItemPosition());
            }

        }

        public void close() {
            hide();
        }

        /**
         * Reports the requested state, which can differ from what is on screen while an animation
         * runs.
         */
        public boolean isOpen() {
            return mSearchOpen;
        }

        /**
         * Formats both bounds in the unit from "pref_disunit", defaulting to "meter". A maximum at
         * the top of the range, 500000, gets a "+" to show that longer lengths are included too.
         */
        final void setRangeText() {
            String units = PreferenceManager.getDefaultSharedPreferences(NewMapViewFragment.this.getActivity()).getString("pref_disunit", "meter");
            String min = MapHelper.formatDistance(((Double)mRangeSeekBar.getSelectedMinValue()).doubleValue(), units);
            String max = MapHelper.formatDistance(((Double)mRangeSeekBar.getSelectedMaxValue()).doubleValue(), units);
            if(((Double)mRangeSeekBar.getSelectedMaxValue()).doubleValue() == 500000.0D) {
                max = max + "+";
            }

            String lengthTitle = String.format(NewMapViewFragment.this.getResources().getString(R.string.filter_length), min, max);
            mSelectedRange.setText(lengthTitle);
        }

        public void toggle() {
            if(mSearchOpen) {
                hide();
            } else {
                show();
            }

        }

        /**
         * Clears the previous query before fading in, so the panel always opens empty and
         * unfocused.
         */
        public void show() {
            mSearchText.setText("");
            mSearchText.clearFocus();
            mSearchOpen = true;
            mFilterContainer.startAnimation(mFadeIn);
            mFilterContainer.setVisibility(View.VISIBLE);
        }

        /**
         * Dismisses the soft keyboard before fading out; the container is hidden only when the
         * fade-out animation ends.
         */
        public void hide() {
            mInputMethodManager.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
            mSearchOpen = false;
            mFilterContainer.startAnimation(mFadeOut);
            mFilterContainer.invalidate();
        }
    }

    /**
     * Runs one geocoder lookup off the main thread and asks for at most one address. An
     * IOException leaves the list null, and a result event is posted sticky either way so a later
     * subscriber still receives it.
     */
    private class GeocoderTask extends Thread {
        private String mPlace;

        public GeocoderTask(String place) {
            mPlace = place;
        }

        @Override
        public void run() {
            if(NewMapViewFragment.this.getActivity() != null) {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                Geocoder geocoder = new Geocoder(NewMapViewFragment.this.getActivity());
                List addresses = null;

                try {
                    addresses = geocoder.getFromLocationName(mPlace, 1);
                } catch (IOException e) {
                }

                EventBus.getDefault().postSticky(new GeocoderResultEvent(addresses));
            }

        }
    }

    /**
     * Static with a weak reference to the fragment, so a running scan does not keep a destroyed
     * fragment alive. It posts a loading state event at the start and again with finished set at
     * the end.
     */
    private static class VisibilityTask extends Thread {
        LoadingStateEvent mStatusChanged = new LoadingStateEvent();
        WeakReference mParent;

        public VisibilityTask(NewMapViewFragment parent) {
            mParent = new WeakReference(parent);
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
            EventBus.getDefault().post(mStatusChanged);
            ArrayList visiblePoints = new ArrayList();
            if (mParent.get() != null) {
                NewMapViewFragment parent = (NewMapViewFragment) mParent.get();
                MapView mapView = parent.mMapView;
                // The bounding box is requested for a size 200 pixels larger than the view in each
                // dimension, so points just outside the edges count as visible.
                BoundingBoxE6 bbox = mapView.getBoundingBox(mapView.getWidth() + 200, mapView.getHeight() + 200);
                List currentPoints = parent.mCurrentPoints;
                // One GeoPoint is reused for every coordinate check instead of allocating one per
                // point.
                GeoPoint poiCoords = new GeoPoint(0, 0);
                if (currentPoints != null) {
                    for (Object currentPoint : currentPoints) {
                        PointOfInterest poi = (PointOfInterest) currentPoint;
                        // Checked on every point so that a scan superseded by a newer one stops
                        // early.
                        if (this.isInterrupted()) {
                            break;
                        }

                        poiCoords.setCoordsE6((int) (poi.latitude * 1000000.0D), (int) (poi.longitude * 1000000.0D));
                        if (bbox.contains(poiCoords)) {
                            visiblePoints.add(poi);
                        }
                    }
                }
            }

            // Sorting by title, ignoring case, runs under the shared POI read lock.
            PointOfInterest.lock.readLock().lock();
            Collections.sort(visiblePoints, new Comparator<PointOfInterest>() {
                public int compare(PointOfInterest poi1, PointOfInterest poi2) {
                    return poi1.title.compareToIgnoreCase(poi2.title);
                }
            });
            PointOfInterest.lock.readLock().unlock();
            mStatusChanged.finished = true;
            EventBus.getDefault().post(mStatusChanged);
            // Only a scan that was not interrupted publishes its list and stores it on the
            // fragment, so an older scan cannot overwrite a newer result; an interrupted scan
            // still reports that loading finished.
            if (!this.isInterrupted()) {
                EventBus.getDefault().postSticky(new PoiListEvent(visiblePoints));
            }

            if (mParent.get() != null && !this.isInterrupted()) {
                ((NewMapViewFragment) mParent.get()).mVisiblePoints = visiblePoints;
            }

        }
    }

}
