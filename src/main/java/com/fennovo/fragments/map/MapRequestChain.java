/*
 * Loads map tiles (clusters of points) and points of interest for the visible map area through a
 * chain of asynchronous SpiceManager requests, and publishes the results as sticky TilesEvent and
 * PoisEvent on the default EventBus. A MapMoveEvent starts the chain with a tile database request.
 * Its listener then starts a tile network request plus POI cache and database requests, and the
 * tile network listener starts POI cache, database and network requests. Each new request cancels
 * the previous one of the same kind. The per-zoom caches are static, so all instances share them.
 * When the database has no tiles and network tiles failed, POIs are clustered locally on a
 * background thread instead.
 */
package com.fennovo.fragments.map;

import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.util.LruCache;
import android.text.format.Time;

import com.sybevo.polaris.PolarisMapView;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.exception.RequestCancelledException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.fennovo.core.SettingManager;
import com.fennovo.core.SupportLog;
import com.fennovo.event.MapMoveEvent;
import com.fennovo.event.PoisEvent;
import com.fennovo.event.TilesEvent;
import com.fennovo.model.PoiCluster;
import com.fennovo.model.PointOfInterest;
import com.fennovo.model.RoutePointOfInterest;
import com.fennovo.model.ClusterItem;
import com.fennovo.requests.Filterable;
import com.fennovo.requests.POICacheRequest;
import com.fennovo.requests.POIDatabaseRequest;
import com.fennovo.requests.POINetworkRequest;
import com.fennovo.requests.TileDatabaseRequest;
import com.fennovo.requests.TileNetworkRequest;
import com.fennovo.requests.results.POIResultDatabase;
import com.fennovo.requests.results.POIResultNetwork;
import com.fennovo.requests.results.TileResultDatabase;
import com.fennovo.requests.results.TileResultNetwork;
import com.clustering.lib.core.grid.Cluster;
import com.clustering.lib.core.grid.Clusterer;
import com.clustering.lib.core.grid.GridBasedAlgorithm;

import de.greenrobot.event.EventBus;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * The instance only receives map moves after register(), and stops after unregister().
 */
public class MapRequestChain {
	protected static final String TAG = "MapRequestChain";
	SpiceManager mSpiceManager;
	private String mCategory;
	private String mGround;
	/**
	 * The last map move is reused to build tile network requests in the tile database listener and
	 * in setFiltered; setFiltered skips the network request while this is null.
	 */
	MapMoveEvent mLastEvent;
	POICacheRequest mLastPOICacheRequest;
	TileNetworkRequest mLastTileNetworkRequest;
	POINetworkRequest mLastPOINetworkRequest;
	POIDatabaseRequest mLastPOIDatabaseRequest;
	private TileDatabaseRequest mLastTileDatabaseRequest;
	/**
	 * -1 matches no real zoom, so the first map move always loads the per-zoom caches; tiles whose
	 * zoom differs from this value are dropped.
	 */
	int mLastZoom = -1;
	/**
	 * A new Time is created on each map move, and its millis are passed to every tile network
	 * request for that move.
	 */
	Time mLastTime;
	/**
	 * Set while locally clustered tiles and POIs are shown; the next tile success clears it and
	 * unloads all tiles first.
	 */
	boolean mWasClustered;
	/**
	 * Local clustering needs both flags true: the database returned no tiles and the network
	 * failed with an unknown host. Whichever listener finishes second triggers it.
	 */
	boolean mNetworkTilesFailed = false;
	boolean mNoDatabaseTiles = false;
	/**
	 * These static fields hold the previous instance's resource and category, so the constructor
	 * can reset the shared caches when either changes.
	 */
	private static String mLastResource;
	private static String mLastCategory;
	/**
	 * Outer caches keep this many zoom levels; each zoom holds up to TILECACHESIZE tiles and
	 * POICACHESIZE POIs.
	 */
	private static final int ZOOMCACHESIZE = 3;
	private static final int TILECACHESIZE = 30;
	private static final int POICACHESIZE = 500;
	/**
	 * Keyed by zoom level; each value is the LruCache of tiles (or POILruCache of POIs) for that
	 * zoom.
	 */
	private static LruCache mTileCache = new LruCache(ZOOMCACHESIZE);
	private static LruCache mPOICache = new LruCache(ZOOMCACHESIZE);
    /**
     * The caches for the current zoom, normally the entries of mTileCache and mPOICache for
     * mLastZoom, so writes here fill that zoom's cache.
     */
    static LruCache mCurrentTiles;
    static POILruCache mCurrentPOIs;
    private POIDatabaseRequest mLastClusterRequest;
    PolarisMapView mMapView;
    /**
     * Background local clustering thread; it is interrupted by a new clustering result, a network
     * tile success or a map move.
     */
    Thread mClusterTask;

	private RequestListener<TileResultDatabase> mTileDatabaseRequestListener = new RequestListener<TileResultDatabase>() {
		@Override
		public void onRequestSuccess(TileResultDatabase data) {
			SupportLog
					.logDebug("MapRequestChain", "Loaded " + data.tiles.size() + " Tiles from DB");
			List<PoiCluster> tiles;
			// The tiles are copied while holding the list's monitor, and the rest of the method
			// works on the copy.
			synchronized (data.tiles) {
				tiles = new ArrayList<PoiCluster>(data.tiles);
			}
			// The flag is recorded here so the network failure listener can decide later whether
			// to cluster locally.
			if (tiles.size() == 0) {
				mNoDatabaseTiles = true;
			} else {
				mNoDatabaseTiles = false;
			}
			// If there are no tiles from the DB and the network failed,
			// then perform local clustering
			if (tiles.size() == 0 && mNetworkTilesFailed) {
				localClustering();
			} else if (mWasClustered) {
				mWasClustered = false;
				unloadTiles();
			}
			// Created lazily when still null; a cache made here is not stored in mTileCache.
			if (mCurrentTiles == null) {
				mCurrentTiles = new LruCache(TILECACHESIZE);
			}
			for (PoiCluster tile : tiles) {
				// Tiles for another zoom are discarded. The key "tileX|tileY" (for example "3|7")
				// makes a reloaded tile replace the earlier one.
				if (tile.zoom == mLastZoom) {
					mCurrentTiles.put(tile.tileX + "|" + tile.tileY, tile);
				}
			}
			postCurrentTiles();
			// Database tiles are always followed by a network tile request for the same map move,
			// using its center, zoom, size and time.
			cancelLastTileNetworkRequest();
			mLastTileNetworkRequest = new TileNetworkRequest(mLastEvent.center,
					mLastEvent.zoom, mLastEvent.width, mLastEvent.height,
					mLastTime.toMillis(false), mResource);
			setFilters(mLastTileNetworkRequest);
			mSpiceManager.execute(mLastTileNetworkRequest,
					mTileNetworkRequestListener);
			// When localClustering has just set mWasClustered, POI loading is skipped because the
			// clustering supplies the POIs.
			if (!mWasClustered) {
				// Load POIs from cache and then database
				ArrayList<PoiCluster> clusters = new ArrayList<PoiCluster>(
						mCurrentTiles.snapshot().values());
				cancelLastPOICacheRequest();
				mLastPOICacheRequest = new POICacheRequest(clusters);
				mSpiceManager.execute(mLastPOICacheRequest,
						mPOIRequestListener);
				cancelLastPOIDatabaseRequest();
				mLastPOIDatabaseRequest = new POIDatabaseRequest(clusters);
				mLastPOIDatabaseRequest.setBoundingBox(mMapView.getBoundingBox(), 0.05);
				mSpiceManager.execute(mLastPOIDatabaseRequest,
						mPOIDatabaseListener);
			}
		}
		
		@Override
		public void onRequestFailure(SpiceException ex) {

		}
	};
	RequestListener<TileResultNetwork> mTileNetworkRequestListener = new RequestListener<TileResultNetwork>() {
		public void onRequestSuccess(TileResultNetwork data) {
			SupportLog
					.logDebug("MapRequestChain", "Loaded " + data.tiles.size() + " Tiles from Network");
			List<PoiCluster> tiles = data.tiles;
			// Interrupting the cluster thread keeps its later results from overwriting the network
			// tiles.
			cancelClusterTask();
			if (mWasClustered) {
				mWasClustered = false;
				unloadTiles();
			}
			// A success clears the failure flag, so a later empty database result no longer causes
			// local clustering.
			mNetworkTilesFailed = false;
			// Start fetching POIs after tiles are received
			if (mCurrentTiles == null) {
				mCurrentTiles = new LruCache(TILECACHESIZE);
			}
			for (PoiCluster tile : tiles) {
				if (tile.zoom == mLastZoom) {
					mCurrentTiles.put(tile.tileX + "|" + tile.tileY, tile);
				}
			}
			postCurrentTiles();
			ArrayList<PoiCluster> clusters = new ArrayList<PoiCluster>(
					mCurrentTiles.snapshot().values());
			// Only load POIs if POIs were not clustered
			if (!mWasClustered) {
				cancelLastPOICacheRequest();
				mLastPOICacheRequest = new POICacheRequest(clusters);
				mSpiceManager.execute(mLastPOICacheRequest,
						mPOIRequestListener);
				cancelLastPOIDatabaseRequest();
				mLastPOIDatabaseRequest = new POIDatabaseRequest(clusters);
				mLastPOIDatabaseRequest.setBoundingBox(mMapView.getBoundingBox(), 0.05);
				mSpiceManager.execute(mLastPOIDatabaseRequest,
						mPOIDatabaseListener);
				cancelLastPOINetworkRequest();
				mLastPOINetworkRequest = new POINetworkRequest(clusters, true);
				mSpiceManager.execute(mLastPOINetworkRequest,
						mPOINetworkListener);
			}
		}

		public void onRequestFailure(SpiceException ex) {
			// Socket errors, cancellations and IllegalStateException are ignored. Only an unknown
			// host sets the failure flag, but other failures still re-check the flags set earlier.
			if (!(ex.getCause() instanceof SocketException) && !(ex.getCause() instanceof RequestCancelledException)
					&& !(ex instanceof RequestCancelledException) && !(ex.getCause() instanceof IllegalStateException)) {
				if (ex.getCause() instanceof UnknownHostException) {
					mNetworkTilesFailed = true;
				}
				if (mNoDatabaseTiles && mNetworkTilesFailed) {
					localClustering();
				}
			}
		}
	};
	RequestListener<List<PointOfInterest>> mPOIRequestListener = new RequestListener<List<PointOfInterest>>() {
		@Override
		public void onRequestSuccess(List<PointOfInterest> data) {
			SupportLog.logDebug("MapRequestChain", "Loaded " + data.size() + " POIs");
			for (PointOfInterest poi : data) {
				// POIs are keyed by remoteId, so the same POI from cache, database and network
				// replaces itself rather than appearing twice. mCurrentPOIs is set by the first
				// map move.
				mCurrentPOIs.put(poi.remoteId, poi);
			}
			postCurrentPOIs();
		}

		@Override
		public void onRequestFailure(SpiceException ex) {
			
		}
	};
	RequestListener<POIResultNetwork> mPOINetworkListener = new RequestListener<POIResultNetwork>() {
		public void onRequestSuccess(POIResultNetwork data) {
			SupportLog.logDebug("MapRequestChain", "Loaded " + data.items.size() + " POIs");
			for (PointOfInterest poi : data.items) {
				mCurrentPOIs.put(poi.remoteId, poi);
			}
			// A follow-up page is requested for the returned tiles, with at most 10 POIs and
			// number + 1, while hasMore is set or while total > 0 and number < 5. For example,
			// number 2 with total 3 requests page 3, and page 5 continues only if hasMore is set.
			if (data.hasMore || (data.total > 0 && data.number < 5)) {
				// We have more data
				SupportLog.logDebug("MapRequestChain", "Loading hidden pois");
				// The page request replaces mLastPOINetworkRequest, so a later map move or filter
				// change cancels the newest page.
				mLastPOINetworkRequest = new POINetworkRequest(data.tiles, false);
				mLastPOINetworkRequest.setMaxPOIs(10);
				mLastPOINetworkRequest.setNumber(data.number + 1);
				mSpiceManager.execute(mLastPOINetworkRequest, mPOINetworkListener);
			}
			postCurrentPOIs();
		}

		public void onRequestFailure(SpiceException spiceException) {

		}
	};
	RequestListener<POIResultDatabase> mPOIDatabaseListener = new RequestListener<POIResultDatabase>() {
		@Override
		public void onRequestSuccess(POIResultDatabase data) {
			List<PointOfInterest> pois = data.items;
			SupportLog.logDebug("MapRequestChain", "Loaded " + pois.size() + " POIs from database");
			for (PointOfInterest poi : pois) {
				mCurrentPOIs.put(poi.remoteId, poi);
			}
			postCurrentPOIs();
		}

		@Override
		public void onRequestFailure(SpiceException ex) {

		}
	};
	String mResource;

	/**
	 * The reset runs only when an earlier instance used a different resource or category; for the
	 * first instance both statics are null, so nothing is reset.
	 */
	public MapRequestChain(String resource, String category, PolarisMapView map, SpiceManager spiceManager) {
	    mSpiceManager = spiceManager;
		if (mLastResource != null && !mLastResource.equals(resource)) {
			reset();
		}
		if (mLastCategory != null && !mLastCategory.equals(category)) {
			reset();
		}
		mResource = resource;
		mCategory = category;
		mLastResource = mResource;
		mLastCategory = mCategory;
		mMapView = map;
	}

	/**
	 * Replaces the outer caches and removes the sticky events, so subscribers do not get data from
	 * the old resource or category. mCurrentPOIs stays null until the next zoom change.
	 */
	private void reset() {
		mTileCache = new LruCache(ZOOMCACHESIZE);
		mPOICache = new LruCache(ZOOMCACHESIZE);
		mCurrentPOIs = null;
		mCurrentTiles = new LruCache(TILECACHESIZE);
		EventBus.getDefault().removeStickyEvent(TilesEvent.class);
		EventBus.getDefault().removeStickyEvent(PoisEvent.class);
	}

	public void register() {
		EventBus.getDefault().register(this);
	}

	public void unregister() {
		EventBus.getDefault().unregister(this);
	}

	/**
	 * EventBus calls this on a background thread. On a zoom change, the cached data for the new
	 * zoom is posted at once, before any request returns; at the same zoom, the current caches
	 * keep accumulating.
	 */
	public void onEventBackgroundThread(final MapMoveEvent event) {
		SupportLog.logDebug("MapRequestChain", "Got map move event");
		mLastEvent = event;
		// Removing the sticky event keeps it from being delivered again.
		EventBus.getDefault().removeStickyEvent(event);
		if (mLastZoom != event.zoom) {
			mCurrentTiles = (LruCache) mTileCache.get(event.zoom);
			if (mCurrentTiles == null) {
				mCurrentTiles = new LruCache(TILECACHESIZE);
				mTileCache.put(event.zoom, mCurrentTiles);
			}
			postCurrentTiles();
			mCurrentPOIs = (POILruCache) mPOICache.get(event.zoom);
			if (mCurrentPOIs == null) {
				mCurrentPOIs = new POILruCache(POICACHESIZE);
				mPOICache.put(event.zoom, mCurrentPOIs);
			}
			// Zooming in copies POIs cached at zoom - 1. Going from 12 to 13 brings in zoom 12's
			// POIs; going from 12 to 14 copies zoom 13's POIs only if that zoom is still cached.
			if (event.zoom > mLastZoom) {
				// If new zoom is bigger than last zoom, include POIs from the
				// next lower zoom level
				LruCache oldCache = (LruCache) mPOICache.get(event.zoom - 1);
				if (oldCache != null) {
					for (Object poi : oldCache.snapshot().values()) {
						mCurrentPOIs.put(
								((PointOfInterest) poi).remoteId,
								(PointOfInterest) poi);
					}
				}
			}
			postCurrentPOIs();
		}
		mLastZoom = event.zoom;
		// Everything in flight is cancelled before the new chain starts, so late results from the
		// previous view do not land in the caches.
		cancelClusterTask();
		cancelLastPOICacheRequest();
		cancelLastPOINetworkRequest();
		cancelLastPOIDatabaseRequest();
		cancelLastTileDatabaseRequest();
		cancelLastTileNetworkRequest();
		mLastTime = new Time();
		mLastTileDatabaseRequest = new TileDatabaseRequest(event.topLeft, event.bottomRight,
				event.zoom);
		mLastTileDatabaseRequest.setResource(mResource);
		setFilters(mLastTileDatabaseRequest);
		mSpiceManager.execute(mLastTileDatabaseRequest, mTileDatabaseRequestListener);
	}

	/**
	 * Empties the tiles of the current zoom and of every cached zoom; POIs are kept.
	 */
	final void unloadTiles() {
		mCurrentTiles.evictAll();
		for (Object cache : mTileCache.snapshot().values()) {
			((LruCache) cache).evictAll();
		}
	}

    final void localClustering() {
		mWasClustered = true;
		// Cancel the last cluster request if one was started already
		if (mLastClusterRequest != null) {
			mLastClusterRequest.cancel();
		}
		// Requests all POIs for the resource and category inside the current bounding box, without
		// tile limits.
		mLastClusterRequest = new POIDatabaseRequest(mResource);
		mLastClusterRequest.setCategory(mCategory);
		mLastClusterRequest.setBoundingBox(mMapView.getBoundingBox(), 0.05);
		mSpiceManager.execute(mLastClusterRequest, new RequestListener<POIResultDatabase>() {

			@Override
			public void onRequestFailure(SpiceException ex) {

			}

			@Override
			public void onRequestSuccess(final POIResultDatabase data) {
				// Only one cluster thread works at a time; an older thread stops at its next
				// interruption check.
				if (mClusterTask != null) {
					mClusterTask.interrupt();
				}
				mClusterTask = new Thread() {
					@Override
					public void run() {
						// A positive thread priority runs the work below the default priority, so
						// the map UI is favored.
						android.os.Process.setThreadPriority(9);
						setName("ClusterThread");
						final Clusterer clusterer = new Clusterer(2, 9);
						clusterer.setAlgorithm(new GridBasedAlgorithm());
						MapView.Projection projection = mMapView.getProjection();
						Point poiPoint = new Point();
						// The screen rect is widened by 50 px on each side so POIs just off the
						// edge are clustered too. For example, a 480x800 screen becomes -50..530
						// by -50..850.
						Rect rect = new Rect(projection.getScreenRect());
						rect.left -= 50;
						rect.top -= 50;
						rect.right += 50;
						rect.bottom += 50;
						for (PointOfInterest poi : data.items) {
							// Degrees are converted to integer microdegrees for GeoPoint, and
							// poiPoint is reused for each projection.
							poiPoint = projection.toPixels(new GeoPoint(
								(int)(poi.latitude * 1E6), 
								(int)(poi.longitude * 1E6)),
								poiPoint);
							if (rect.contains(poiPoint.x, poiPoint.y)) {
								double[] position = { poi.latitude,
										poi.longitude };
								List<PointOfInterest> itemList = new ArrayList<PointOfInterest>();
								itemList.add(poi);
								// Each POI is added on its own with 1.0 and a one-element list,
								// and the clusterer groups them.
								clusterer.add(1.0d, position, itemList);
							}
	                        // Interruption checks in each loop let a newer run abandon this one
	                        // quickly.
	                        if (this.isInterrupted()) {
	                            break;
	                        }
						}

						// Create two lists: one with the clustered POIs and
						// one with the cluster tiles
						final List<PointOfInterest> clusteredPOIs = new ArrayList<PointOfInterest>();
						final List<PoiCluster> clusteredTiles = new ArrayList<PoiCluster>();
						int tileCounter = 0;
						final int zoomStep = SettingManager.getExistingInstance().getZoomStep();
						for (Cluster cluster : (List<Cluster>) clusterer
								.getClusters()) {
							final PoiCluster tile = new PoiCluster();
							tile.latitude = cluster.getPosition()[0];
							tile.longitude = cluster.getPosition()[1];
							tile.zoom = mLastZoom;
							// tileX and tileY both get a running counter, so the keys "0|0", "1|1"
							// and so on are unique within one run.
							tile.tileX = "" + tileCounter;
							tile.tileY = "" + tileCounter;
							tile.count = cluster.getItems().size();
							tile.items = new ArrayList<ClusterItem>();
							ArrayList<GeoPoint> bboxPoints = new ArrayList<GeoPoint>();
							for (PointOfInterest poi : (List<PointOfInterest>) cluster.getItems()) {
								final ClusterItem item = new ClusterItem();
								item.remoteId = poi.remoteId;
								item.latitude = poi.latitude;
								item.longitude = poi.longitude;
								item.resource = poi.resource;
								tile.items.add(item);
								// Marks members of small clusters. With zoomStep 5, each POI in a
								// 3-item cluster gets true, and each POI in a 7-item cluster gets
								// false.
								if (tile.count < zoomStep) {
									poi.fromNetwork = true;
								} else {
									poi.fromNetwork = false;
								}
								clusteredPOIs.add(poi);
								bboxPoints.add(new GeoPoint(item.latitude,
										item.longitude));
	                            if (this.isInterrupted()) {
                                    break;
                                }
							}
							// corner1 is the north-east and corner2 the south-west corner of the
							// box around the cluster's members.
							BoundingBoxE6 bbox = BoundingBoxE6
									.fromGeoPoints(bboxPoints);
							tile.corner1 = new GeoPoint(bbox.getLatNorthE6(), bbox
									.getLonEastE6());
							tile.corner2 = new GeoPoint(bbox.getLatSouthE6(), bbox
									.getLonWestE6());
							clusteredTiles.add(tile);
							tileCounter++;
	                        if (this.isInterrupted()) {
	                            break;
	                        }
						}
						// An interrupted run returns before touching the caches, so it publishes
						// nothing.
						if (this.isInterrupted()) {
                            return;
                        }
						// The clustered POIs replace all current POIs, and then the clustered
						// tiles replace all current tiles.
						mCurrentPOIs.evictAll();
						for (PointOfInterest poi : clusteredPOIs) {
							mCurrentPOIs.put(poi.remoteId, poi);
						}
						SupportLog
								.logDebug("MapRequestChain", "Clustered " + clusteredPOIs.size() + " POIS");
						SupportLog
								.logDebug("MapRequestChain", "Clustered " + clusteredTiles.size() + " Tiles");
						postCurrentPOIs();
						mCurrentTiles.evictAll();
						for (PoiCluster tile : clusteredTiles) {
							// If the zoom changed while clustering ran, mLastZoom no longer
							// matches and all these tiles are dropped.
							if (tile.zoom == mLastZoom) {
								mCurrentTiles.put(tile.tileX + "|" + tile.tileY, tile);
							}
						}
						postCurrentTiles();
					}
				};
	            mClusterTask.start();
			}

		});
	}

	/**
	 * A snapshot copy is posted, so subscribers never hold the live cache.
	 */
	final void postCurrentTiles() {
		EventBus.getDefault().postSticky(
				new TilesEvent(
						new ArrayList<PoiCluster>(mCurrentTiles.snapshot()
								.values())));
	}

	/**
	 * With a length filter, only POIs whose resource is visible and whose route length lies within
	 * the bounds are posted. Each of them is cast to RoutePointOfInterest. Without a length
	 * filter, every POI is posted.
	 */
	final void postCurrentPOIs() {
		if (isLengthFiltered()) {
			final List<PointOfInterest> copy = new ArrayList<PointOfInterest>();
			for (PointOfInterest poi : (Collection<PointOfInterest>) mCurrentPOIs.snapshot().values()) {
				if (SettingManager.getExistingInstance().poiSettings.isResourceVisible(poi.resource)) {
					RoutePointOfInterest route = (RoutePointOfInterest) poi;
					// Bounds of 0 and 500000 mean no limit on that side. With min 10 and max
					// 500000, routes shorter than 10 are dropped and there is no upper limit.
					if (minLength != 0.0 && (route.routeLength < minLength)) {
						continue;
					}
					if (maxLength != 500000.0 && (route.routeLength > maxLength)) {
						continue;
					}
					copy.add(route);
				}
			}
			EventBus.getDefault().postSticky(new PoisEvent(copy));
		} else {
			EventBus.getDefault().postSticky(
					new PoisEvent(new ArrayList<PointOfInterest>(mCurrentPOIs
							.snapshot().values())));
		}
	}

	/**
	 * Only interrupts the thread; the thread itself checks for this at its loop boundaries.
	 */
	final void cancelClusterTask() {
		if (mClusterTask != null) {
			mClusterTask.interrupt();
		}
	}

	private void cancelLastTileDatabaseRequest() {
		if (mLastTileDatabaseRequest != null) {
			mSpiceManager.cancel(mLastTileDatabaseRequest);
		}
	}
	final void cancelLastTileNetworkRequest() {
		if (mLastTileNetworkRequest != null) {
			mSpiceManager.cancel(mLastTileNetworkRequest);
		}
	}

	final void cancelLastPOINetworkRequest() {
		if (mLastPOINetworkRequest != null) {
			mSpiceManager.cancel(mLastPOINetworkRequest);
		}
	}

	final void cancelLastPOICacheRequest() {
		if (mLastPOICacheRequest != null) {
			mSpiceManager.cancel(mLastPOICacheRequest);
		}
	}

	final void cancelLastPOIDatabaseRequest() {
		if (mLastPOIDatabaseRequest != null) {
			mSpiceManager.cancel(mLastPOIDatabaseRequest);
		}
	}

	/**
	 * Copies the current filter state onto a request, so database and network requests use the
	 * same filters.
	 */
	final void setFilters(Filterable r) {
		r.setCategory(mCategory);
		r.setOnlyTheBest(theBest);
		r.setLocation(minLength, maxLength);
		r.setGround(mGround);
	}

	final int[] FILTERS = new int[] { 0, 10, 20, 30, 40, 50, 60, 70,
			80, 90, 100, 200, 300, 400, 500 };
	/**
	 * These defaults mean no filter; isLengthFiltered compares against exactly these values.
	 */
	public boolean theBest = false;
	public double minLength = 0.0;
	public double maxLength = 500000.0;

	public void showOnlyTheBest(boolean onlyTheBest) {
		this.theBest = onlyTheBest;
		setFiltered();
	}

	public void clampRouteLenght(double min, double max) {
		this.minLength = min;
		this.maxLength = max;
		setFiltered();
	}

	public void setCategory(String category) {
		mCategory = category;
		// "0" stands for no category and is stored as null.
		if (mCategory.equalsIgnoreCase("0")) {
			mCategory = null;
		}
		setFiltered();
	}

	public void setGround(String ground) {
		mGround = ground;
		// "0" stands for no ground and is stored as null.
		if (mGround.equalsIgnoreCase("0")) {
			mGround = null;
		}
		setFiltered();
	}

	public boolean isLengthFiltered() {
		return (minLength != 0.0 || maxLength != 500000.0);
	}

	public boolean isCategoryFiltered() {
		return (mCategory != null && !mCategory.equalsIgnoreCase("0"));
	}

	public boolean isGroundFiltered() {
		return (mGround != null && !mGround.equalsIgnoreCase("0"));
	}

	public boolean isFiltered() {
		return theBest || isLengthFiltered() || isCategoryFiltered() || isGroundFiltered();
	}

	/**
	 * Acts on every filter change, also when the last active filter is turned off.
	 */
	public void setFiltered() {
		// All requests are cancelled, and the outer caches are replaced. Fresh empty caches are
		// then made for the last zoom and posted, which clears the map before the filtered data
		// arrives.
		cancelLastPOICacheRequest();
		cancelLastPOINetworkRequest();
		cancelLastPOIDatabaseRequest();
		cancelLastTileDatabaseRequest();
		cancelLastTileNetworkRequest();
		mTileCache = new LruCache(ZOOMCACHESIZE);
		mPOICache = new LruCache(ZOOMCACHESIZE);
		mCurrentTiles = (LruCache) mTileCache.get(mLastZoom);
		if (mCurrentTiles == null) {
			mCurrentTiles = new LruCache(TILECACHESIZE);
			mTileCache.put(mLastZoom, mCurrentTiles);
		}
		postCurrentTiles();
		mCurrentPOIs = (POILruCache) mPOICache.get(mLastZoom);
		if (mCurrentPOIs == null) {
			mCurrentPOIs = new POILruCache(POICACHESIZE);
			mPOICache.put(mLastZoom, mCurrentPOIs);
		}
		postCurrentPOIs();
		// Only the network tile request is repeated; its listener then reloads the POIs. Nothing
		// is requested before the first map move.
		if (mLastEvent != null) {
			mLastTileNetworkRequest = new TileNetworkRequest(
					mLastEvent.center, mLastEvent.zoom, mLastEvent.width,
					mLastEvent.height, mLastTime.toMillis(false), mResource);
			setFilters(mLastTileNetworkRequest);
			mSpiceManager.execute(mLastTileNetworkRequest,
					mTileNetworkRequestListener);
		}
	}

	/**
	 * Because the caches are static, this clears them for every instance. The new current caches
	 * are not stored under any zoom until the next zoom change.
	 */
	public static void clearCache() {
		mTileCache.evictAll();
		mPOICache.evictAll();
		mCurrentPOIs = new POILruCache(POICACHESIZE);
		mCurrentTiles = new LruCache(TILECACHESIZE);
	}
}
