/*
 * Shows points of interest near the device's last known location in a list or grid, sorted by
 * distance, and fills it in waves of requests. Each wave lowers the zoom level by one and fetches
 * tiles around the location. It then loads POIs for those tiles from the local database and the
 * network in parallel. Every batch is merged by remote id, re-sorted and pushed into the adapter
 * on the UI thread. A network result can start the next, coarser wave, and so can scrolling to the
 * bottom; onStart and location updates restart the waves from the maximum zoom.
 */
package com.fennovo.fragments;

import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.fennovo.R;
import com.fennovo.core.LocationTracker;
import com.fennovo.core.MapHelper;
import com.fennovo.core.MessageBanner;
import com.fennovo.core.SettingManager;
import com.fennovo.event.DataChangedEvent;
import com.fennovo.fragments.adapters.ImageLoadScrollListener;
import com.fennovo.fragments.adapters.LocationListAdapter;
import com.fennovo.fragments.adapters.OnReachedBottomListener;
import com.fennovo.fragments.adapters.POIListClickListener;
import com.fennovo.model.PointOfInterest;
import com.fennovo.requests.POIDatabaseRequest;
import com.fennovo.requests.POINetworkRequest;
import com.fennovo.requests.TileNetworkRequest;
import com.fennovo.requests.results.POIResultDatabase;
import com.fennovo.requests.results.POIResultNetwork;
import com.fennovo.requests.results.RequestResult;
import com.fennovo.requests.results.TileResultNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;

public class NearbyViewFragment extends FennovoFragment implements Observer {

    private static final String TAG = "NearbyViewFragment";
    /**
     * Zoom of the latest tile wave; requestNextSet decrements it before use, so callers set it to
     * maxZoom + 1 to make the next wave run at maxZoom.
     */
    private int mCurrentZoom = 1;
    
    /**
     * Every POI received so far, keyed by remote id; a later POI with the same id replaces the
     * earlier one.
     */
    private SparseArray mPOIs;
    
    /**
     * True while a wave chain is still fetching. The bottom-of-list listener reads it to hold back
     * the "no more" banner.
     */
    boolean mStillLoading = false;
    /**
     * Rebuilt from mPOIs after each batch; its size decides whether another wave is needed.
     */
    List mSortedPOIs;
    
    private String mName = "Other";
    LocationTracker mGPS;
    
    /**
     * Running total of items from network POI requests, counted before the category/resource
     * check, so duplicates and mismatched results count too.
     */
    int mNetworkCount = 0;

    /**
     * -1 means no color argument was given, which disables the pressed-row highlight.
     */
    private int mColor = -1;

    LocationListAdapter mAdapter;

    AbsListView mListView;

    String mResource;
    String mCategory;
    
    /**
     * Result of the previous bottom-triggered requestNextSet, so the banner appears only when that
     * result flips from true to false.
     */
    boolean mLastRequest;
    /**
     * Range sent with the bounding box in onCreate; it starts at 0.5 and grows by 0.5 per retry
     * while it is at most 25, so the last retry uses 25.5.
     */
    double mLocalRange = 0.5;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGPS = LocationTracker.getInstance(getActivity());
        
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            if (bundle.containsKey("name")) {
                mName = bundle.getString("name");
            }
            if (bundle.containsKey("color")) {
                int color = bundle.getInt("color");
                // Keeps the hue but sets alpha to 51 of 255, roughly 20% opacity; for example,
                // opaque red 0xFFFF0000 becomes 0x33FF0000.
                mColor = Color.argb(51, Color.red(color), Color.green(color), Color.blue(color));
            }
            mCategory = bundle.getString("category");
         }
        
        mAdapter = new LocationListAdapter(getActivity(), bundle.getString("nameNotNull"));
        
        // A fresh fragment starts from the configured maxZoom; a recreated one resumes the saved
        // zoom.
        if (savedInstanceState == null) {
            mCurrentZoom = SettingManager.getInstance(getActivity()).maxZoom;
        } else {
            mCurrentZoom = savedInstanceState.getInt("currentZoom");
        }

        // A missing or empty "options" argument falls back to the app name, and doesResultMatch
        // compares results against this value.
        mResource = getArguments().getString("options");
        if (mResource == null || mResource.length() == 0) {
            mResource = SettingManager.getExistingInstance().appName;
        }
        
        requestNextSet();
        mPOIs = new SparseArray<PointOfInterest>();
        mSortedPOIs = new ArrayList<PointOfInterest>();

        // Keeps this instance and its fields across configuration changes, so listeners still
        // running keep writing into the same collections.
        setRetainInstance(true);
        
        final POIDatabaseRequest request = new POIDatabaseRequest(mResource);
        request.setCategory(mCategory);
        LocationTracker tracker = LocationTracker.getInstance(getActivity());
	    ArrayList<GeoPoint> list = new ArrayList<GeoPoint>();
	    list.add(new GeoPoint(tracker.getLastLocation()));
	    // The box is built from a single point, so it has no size; the range passed with it is the
	    // only value that changes between retries.
	    final BoundingBoxE6 bb = BoundingBoxE6.fromGeoPoints(list);
	    final int minSize = SettingManager.getInstance(getActivity()).poiSettings.minNumberOfPois;
	    
        request.setBoundingBox(bb, mLocalRange);
        this.mSpiceManager.execute(request, new RequestListener<POIResultDatabase>() {

            @Override
            public void onRequestSuccess(POIResultDatabase result) {
                // Results for another category or resource are ignored and trigger no retry.
                if (doesResultMatch(result)) {
                    handlePOIData(result.items, false);
                    // Widen the search range until enough POIs were found.
                    if (result.items.size() < minSize && mLocalRange <= 25) {
                    	POIDatabaseRequest request = new POIDatabaseRequest(mResource);
                        request.setCategory(mCategory);
                        LocationTracker tracker = LocationTracker.getInstance(getActivity());
                	    ArrayList<GeoPoint> list = new ArrayList<GeoPoint>();
                	    list.add(new GeoPoint(tracker.getLastLocation()));
                	    final BoundingBoxE6 bb = BoundingBoxE6.fromGeoPoints(list);
                	    mLocalRange += 0.5;
                        request.setBoundingBox(bb, mLocalRange);
                        // Reuses this same listener, so every retry re-checks the count; each
                        // retry also rebuilds the box from the latest location.
                        NearbyViewFragment.this.mSpiceManager.execute(request, this);
                    }
                }
            }
            
            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }
            
        });

		// Google Analytics App Measurement.
		EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("Nearby_Opened", "opened", null, null).build());
    }
        
    /**
     * Redraws rows from the adapter's current contents without fetching anything.
     */
    public void onEventMainThread(DataChangedEvent event) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_nearby, null);
        // The layout may supply either a ListView or a GridView under this id; each needs its own
        // cast for setAdapter.
        this.mListView = (AbsListView) rootView.findViewById(android.R.id.content);
        mListView.setEmptyView(rootView.findViewById(android.R.id.empty));
        if (mListView instanceof ListView) {
            ((ListView)mListView).setAdapter(mAdapter);
        } else if (mListView instanceof GridView) {
        	((GridView)mListView).setAdapter(mAdapter);
        }
        
        // The pressed-state selector is installed only when a color was passed and the
        // highlightRows setting is on.
        if (mColor != -1 && SettingManager.getInstance(getActivity()).pageSettings.highlightRows) {
            ShapeDrawable rect = new ShapeDrawable(new RectShape());
            rect.getPaint().setColor(mColor);
            
            StateListDrawable selector= new StateListDrawable();
            selector.addState(new int[] {android.R.attr.state_pressed}, rect);
            this.mListView.setSelector(selector);
        }
        
        // Set a scroll listener
        ImageLoadScrollListener listener = new ImageLoadScrollListener(mAdapter);
        this.mListView.setOnScrollListener(listener);
        
        
        this.mListView.setOnItemClickListener(new POIListClickListener(mAdapter,
        		this.getFragmentManager(), getArguments(), getActivity(), this.mSpiceManager));
        
        // Check if we reached the bottom, if so, load new data.
        listener.setOnReachedBottomListener(new OnReachedBottomListener() {

            @Override
            public void reachedBottom() {
                // More data is requested only once the adapter holds at least minNumberOfPois
                // rows.
                if (mAdapter.getCount() >= SettingManager.getInstance(getActivity()).poiSettings.minNumberOfPois) {
                    Log.v(TAG, "Reached bottom, loading more.");

                	boolean moreData = requestNextSet();
                	// The banner shows only when no wave is running and the previous bottom hit
                	// returned true. Example: hits return true, then false, then false, and the
                	// banner appears once, on the middle hit. If the first hit already returns
                	// false, no banner appears, because mLastRequest starts false.
                	if (!mStillLoading && !moreData) {
                		if (mLastRequest != moreData) {
                            MessageBanner.showResources(R.string.nearby_nomore, -1, Toast.LENGTH_SHORT);
                		}
                    }
                    mLastRequest = moreData;
                }
            }
            
        });
        
        return rootView;
    }
    
    /**
     * Returns false without any request once the zoom falls below minZoom; the zoom stays
     * decremented. Otherwise it starts a chain: a tile request whose success fires a database
     * request and a network request over the same tiles. The network result decides whether to
     * recurse with a smaller zoom.
     */
    final boolean requestNextSet() {
    	mCurrentZoom--;
    	if (mCurrentZoom < SettingManager.getInstance(getActivity()).minZoom) {
    		return false;
    	}
      
    	GeoPoint center = new GeoPoint(LocationTracker.getInstance().getLastLocation());  
        
        final TileNetworkRequest request = new TileNetworkRequest(center, mCurrentZoom, 300, 300,
        		0L, mResource);
        request.setCategory(mCategory);
        
        this.mSpiceManager.execute(request, new RequestListener<TileResultNetwork>() {

            @Override
            public void onRequestSuccess(TileResultNetwork result) {
                // Try to get POIs from the database.
                final POIDatabaseRequest request = new POIDatabaseRequest(result.tiles);
                request.setCategory(mCategory);
                NearbyViewFragment.this.mSpiceManager.execute(request, new RequestListener<POIResultDatabase>() {

                    @Override
                    public void onRequestSuccess(POIResultDatabase result) {
                        if (doesResultMatch(result)) {
                            handlePOIData(result.items, false);
                        }
                    }
                    
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        showError();
                    }
                    
                });
                
                POINetworkRequest networkRequest = new POINetworkRequest(result.tiles, false);
                NearbyViewFragment.this.mSpiceManager.execute(networkRequest, new RequestListener<POIResultNetwork>() {

                    @Override
                    public void onRequestSuccess(POIResultNetwork result) {
                    	// Counted before matching, so the stop rule below also sees items that get
                    	// discarded.
                    	mNetworkCount += result.items.size();
                        if (doesResultMatch(result)) {
                            handlePOIData(result.items, false);
                        }
                        
                        // Stops only when the sorted list exceeds the minimum and the network
                        // total is at least 1.3 times the minimum. Example: with a minimum of 20,
                        // 25 sorted POIs and 24 network items start another wave, because 24 < 26.
                        if (mSortedPOIs.size() > SettingManager.getInstance(getActivity()).poiSettings.minNumberOfPois
                        		&& !(mNetworkCount < SettingManager.getExistingInstance().poiSettings.minNumberOfPois * 1.3)) {
                            mStillLoading = false;
                        } else {
                        	// Becomes false once the zoom is exhausted, which tells the bottom
                        	// listener that loading has ended.
                        	mStillLoading = requestNextSet();
                        }
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        showError();
                    }
                    
                });
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                showError();
            }
        
        });

    	return true;
    }
    
    /**
     * Both directions must hold. Example: mCategory "Food" and a result "food" fail the
     * case-sensitive equals. mCategory "Food" and a null result fail equalsIgnoreCase. A null
     * mCategory and a result "Food" fail equals(null). Only both null, or exactly equal values,
     * match, and the same applies to resource.
     */
    final boolean doesResultMatch(RequestResult result) {
    	return (result.getCategory() == null || result.getCategory().equals(mCategory))
    			&& (result.getResource() == null || result.getResource().equals(mResource))
    			&& (mCategory == null || mCategory.equalsIgnoreCase(result.getCategory()))
    			&& (mResource == null || mResource.equalsIgnoreCase(result.getResource()));
    }
    
    
    /**
     * Merges the batch into mPOIs, then rebuilds mSortedPOIs from all POIs held so far, not only
     * from the new items.
     */
    final void handlePOIData(List<PointOfInterest> items, boolean deleteOld) {
        for (PointOfInterest poi : items) {
            mPOIs.append(poi.remoteId, poi);
        }
        
        mSortedPOIs.clear();
        // SparseArray iterates keys in ascending order, so the list enters the sort ordered by
        // remote id.
        for (int i = 0; i < mPOIs.size(); i++) {
            int key = mPOIs.keyAt(i);
            // get the object by the key.
            mSortedPOIs.add((PointOfInterest) mPOIs.get(key));
        }
        
        // Sort by ascending distance.
        PointOfInterest.lock.readLock().lock();
        // The PointOfInterest read lock is held for the whole sort, which reads each POI's
        // distance field.
        Collections.sort(mSortedPOIs, new Comparator<PointOfInterest>() {

            @Override
            public int compare(PointOfInterest poi1, PointOfInterest poi2) {
                // signum keeps sub-unit differences. Example: distances 0.3 and 0.1 give 0.2,
                // which a plain int cast would turn into 0, "equal"; signum gives 1.
                return (int)Math.signum(poi1.distance - poi2.distance);
            }
            
        });
        PointOfInterest.lock.readLock().unlock();
        
        // Update display.
        if (getActivity() != null) {
            // Skipped while no activity is attached. The runnable reads mSortedPOIs when it runs,
            // not when it is posted.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                // Locks the adapter so clear, addAll and notify happen as one step against other
                // synchronized users.
                synchronized (mAdapter) {
                        mAdapter.clear();
                        mAdapter.addAll(mSortedPOIs);
                        mAdapter.notifyDataSetChanged();
                    }
                }
                
            });
        }
    }
    
    final void showError() {
        
    }

    @Override
    public void update(Observable observable, Object data) {
        // Reacts only to notifications from the LocationTracker singleton.
        if (observable == LocationTracker.getInstance(getActivity())) {
            Log.i(TAG, "Received new location");
            // Restarts waves from maxZoom around the new location; POIs already merged are kept.
            mCurrentZoom = SettingManager.getInstance(getActivity()).maxZoom + 1;
            mStillLoading = requestNextSet();
            
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so location updates arrive only while the
        // fragment is started.
        LocationTracker.getInstance(getActivity()).addObserver(this);
        mCurrentZoom = SettingManager.getInstance(getActivity()).maxZoom + 1;
        mStillLoading = requestNextSet();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        LocationTracker.getInstance(getActivity()).deleteObserver(this);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.showmap) {
            NewMapViewFragment newFragment = new NewMapViewFragment();
            // The bundle is cloned, so setting allowMainMenu on the map fragment leaves this
            // fragment's own arguments unchanged.
            Bundle args = (Bundle)this.getArguments().clone();
            args.putBoolean("allowMainMenu", false);
            newFragment.setArguments(args);
            MapHelper.applyOpenTransition(this.getFragmentManager().beginTransaction())
                .replace(R.id.content, newFragment)
                .addToBackStack(null)
            .commit();
            
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The map button menu is inflated only when the mapViewButton argument is true.
        if (this.getArguments() != null && this.getArguments().getBoolean("mapViewButton")) {
            inflater.inflate(R.menu.fragment_nearby, menu);
        }
    }
}
