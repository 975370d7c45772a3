/*
 * Downloads point details from the configured details URL for the ids of given map clusters,
 * merges the JSON into the shared ImageCache.markerCache objects and returns them in a
 * POIResultNetwork. buildIds decides which ids need a download, puts cached points straight into
 * the result and records for each id whether its cluster was at or below the zoom step. loadPois
 * substitutes that id list into the URL, parses the response, computes distances from the last
 * known location, and hands the list to DatabaseUpdater, which writes it to SQLite on a background
 * thread. Setters such as setMaxPOIs, setIgnoreCache and setNumber must be called before loadPois
 * to have an effect.
 */
package com.fennovo.requests;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.fennovo.core.ImageCache;
import com.fennovo.core.LocationTracker;
import com.fennovo.core.SettingManager;
import com.fennovo.model.ClusterItem;
import com.fennovo.model.PoiCluster;
import com.fennovo.model.PointOfInterest;
import com.fennovo.model.RoutePointOfInterest;
import com.fennovo.requests.results.POIResultNetwork;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class POINetworkRequest extends NetworkRequest {
    private String category;
    private List clusters;
    private long timestamp;
    /**
     * Not used in the query; passed through unchanged into the result.
     */
    private int number;
    private Location location;
    private String resource;
    private String url;
    private boolean details = false;
    private boolean newOnly;

    /**
     * Per remote id, true when its cluster count was at or below the zoom step; filled by buildIds
     * and copied to each point's fromNetwork.
     */
    private SparseBooleanArray sourceFlags = new SparseBooleanArray();
    /**
     * Cached points added by buildIds plus downloaded ones, each object held once.
     */
    private List pois = new ArrayList();

    private boolean ignoreCache = false;
    /**
     * Upper limit on ids placed in one URL; the default leaves it effectively unlimited.
     */
    private int maxPois = Integer.MAX_VALUE;
    /**
     * Number of ids actually placed in the URL, reported in the result.
     */
    private int requestedCount = 0;


    @Override
    public Object loadDataFromNetwork() throws JSONException {
        return this.loadPois();
    }

    public POINetworkRequest() {
        super(POIResultNetwork.class);
    }

    /**
     * Wraps the single id in a one-item cluster so buildIds handles it like any cluster; details
     * is set so the URL asks for details and a cached point without content is downloaded again.
     */
    public POINetworkRequest(int id, String resource, Context context) {
        super(POIResultNetwork.class);
        this.newOnly = false;
        this.clusters = new ArrayList();

        PoiCluster cluster = new PoiCluster();
        cluster.items = new ArrayList();
        ClusterItem item = new ClusterItem();
        item.id = id;
        item.resource = resource;
        cluster.items.add(item);
        clusters.add(cluster);

        this.location = LocationTracker.getInstance(context).getLastLocation();
        this.details = true;
    }

    /**
     * Puts all ids into one cluster of the given resource and always asks for details.
     */
    public POINetworkRequest(List ids, String resource) {
        super(POIResultNetwork.class);
        this.newOnly = false;
        this.clusters = new ArrayList();

        PoiCluster cluster = new PoiCluster();
        cluster.items = new ArrayList();

        for (Integer id : (List<Integer>) ids) {
            ClusterItem item = new ClusterItem();
            item.id = id;
            item.resource = resource;
            cluster.items.add(item);
        }

        clusters.add(cluster);

        this.location = LocationTracker.getInstance().getLastLocation();
        this.details = true;
    }

    /**
     * The clusters are copied under the list's lock, so later changes to the caller's list do not
     * reach this request.
     */
    public POINetworkRequest(List clusters, boolean newOnly) {
        super(POIResultNetwork.class);
        this.newOnly = newOnly;

        synchronized(clusters) {
            this.clusters = new ArrayList();
            this.clusters.addAll(clusters);
        }

        this.location = LocationTracker.getInstance().getLastLocation();
    }

    public void setMaxPOIs(int maxPois) {
        this.maxPois = maxPois;
    }

    /**
     * Builds "resource=r_id,r_id," with a trailing comma, for example "hiking=r_12,r_40,"; the
     * result is empty when there are no clusters, and has no prefix when the first cluster has no
     * items.
     */
    private String buildIds() {
        StringBuilder result = new StringBuilder();
        int i = 0;
        int zoomStep = SettingManager.getExistingInstance().getZoomStep();

        if (clusters != null) {
            if (clusters.size() > 0 && ((PoiCluster) clusters.get(0)).items.size() > 0) {
                result.append(((ClusterItem) ((PoiCluster) clusters.get(0)).items.get(0)).resource);
                result.append('=');
                resource = ((ClusterItem) ((PoiCluster) clusters.get(0)).items.get(0)).resource;
            }

            for (final PoiCluster cluster : (List<PoiCluster>) clusters) {
                // i counts requested ids and stops once it reaches maxPois: maxPois 2 allows 2.
                if (i >= maxPois) break;

                for (final ClusterItem item : (List<ClusterItem>) cluster.items) {
                    if (cluster.count <= zoomStep) {
                        sourceFlags.append(item.id, true);
                    } else {
                        sourceFlags.append(item.id, false);
                    }

                    PointOfInterest poi = ImageCache.markerCache.get(item.id);

                    if (poi != null) {
                        // A cached point is returned even when it is not downloaded again, with
                        // its source flag refreshed.
                        poi.fromNetwork = sourceFlags.get(poi.remoteId);
                        this.pois.add(poi);
                    }

                    // An id is requested when newOnly is off or its cluster is small, and the
                    // point is uncached, ignoreCache is set, details are wanted but content is
                    // empty, or the title is empty; with newOnly on, count 30 and zoom step 10,
                    // nothing is requested.
                    if (((!newOnly || cluster.count <= zoomStep) &&
                            (poi == null || ignoreCache || (details && (poi.content == null || poi.content.length() == 0)) ||
                                    poi.title == null || poi.title.length() == 0))) {
                        result.append("r_");
                        result.append(item.id);
                        result.append(',');
                        i++;
                        requestedCount++;

                        // Leaves the item loop once the limit is reached, and the check at the top
                        // of the cluster loop then stops the remaining clusters.
                        if (i >= maxPois) break;
                    }
                }
            }
        }

        return result.toString();
    }

    public POIResultNetwork loadPois() throws JSONException {
        url = SettingManager.getExistingInstance().poiSettings.detailsUrl;
        // The trailing comma left by buildIds stays in the URL.
        url = url.replace("[ids]", buildIds());

        if (details) {
            url += "&details=1";
        }

        // A response that is not a JSON array throws out of loadPois; a bad single entry is
        // handled inside the loop.
        JSONArray detailArray = new JSONArray(loadUrl(url));
        String language = SettingManager.getExistingInstance().language;
        Location tempLocation = new Location(location);

        for(int i = 0; i < detailArray.length(); i++) {
            JSONObject jsonPoi = detailArray.getJSONObject(i);

            try {
                // Reuses the cached object for this id, so the update is visible wherever it is
                // already held.
                PointOfInterest poi = ImageCache.markerCache.get(jsonPoi.getInt("remoteid"));

                if (poi == null) {
                    if (SettingManager.getExistingInstance().poiSettings.resources.get(this.resource).useRoutes) {
                        poi = new RoutePointOfInterest();
                    } else {
                        poi = new PointOfInterest();
                    }
                }

                PointOfInterest.loadFromJson(poi, jsonPoi, details, language, tempLocation, tempLocation);
                boolean fromNetwork = true;

                if (sourceFlags != null) {
                    // Ids that buildIds never recorded read as false from SparseBooleanArray.
                    fromNetwork = sourceFlags.get(poi.remoteId);
                }

                poi.fromNetwork = fromNetwork;

                if (SettingManager.getExistingInstance().poiSettings.resources.get(poi.resource).useRoutes) {
                    // Route fields are read only for route resources, with a cast that relies on
                    // the object being a RoutePointOfInterest.
                    RoutePointOfInterest.loadFromJson((RoutePointOfInterest) poi, jsonPoi);
                }

                tempLocation.setLatitude(poi.latitude);
                tempLocation.setLongitude(poi.longitude);

                // Distance is written under the shared write lock so readers holding the read lock
                // see a consistent value.
                PointOfInterest.lock.writeLock().lock();
                poi.distance = tempLocation.distanceTo(location);
                PointOfInterest.lock.writeLock().unlock();

                ImageCache.markerCache.put(poi.remoteId, poi);

                // A cached point asked for again is already in the result.
                if (!this.pois.contains(poi)) {
                    this.pois.add(poi);
                }

                // On cancel the loop stops, but the points loaded so far are still written to the
                // database and returned.
                if (isCancelled()) break;
            } catch (JSONException e) {
                // A malformed entry is logged and skipped, so the other entries are still loaded.
                Log.d("POIDataRequest", e.toString());
            }
        }

        // The writer runs asynchronously and gets the same list object that goes into the returned
        // result; the result does not wait for it.
        new POINetworkRequest.DatabaseUpdater(this.pois).execute();

        return new POIResultNetwork(this.pois, this.newOnly, this.clusters, this.timestamp, this.resource, this.category, requestedCount, number);
    }

    public void setIgnoreCache(boolean ignoreCache) {
            this.ignoreCache = ignoreCache;
    }


    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * Writes each point, its translations and, for route resources, its route row into SQLite, off
     * the calling thread.
     */
    public static class DatabaseUpdater extends AsyncTask<Void, Void, Void> {
        private List pois;

        public DatabaseUpdater(List pois) {
            this.pois = pois;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ImageCache imageCache = ImageCache.getExistingInstance();

            if (imageCache != null) {
                int deb = 0;
                try {
                    SQLiteDatabase db = imageCache.getWritableDb();
                    ContentValues[] translations;

                    for (PointOfInterest poi : (List<PointOfInterest>) pois) {
                        // Conflicting rows are replaced; the contents table receives one row for
                        // each translation.
                        db.insertWithOnConflict("pointsOfInterest", null, PointOfInterest.toContentValues(poi), SQLiteDatabase.CONFLICT_REPLACE);
                        translations = PointOfInterest.toTranslationContentValues(poi);
                        for(ContentValues values: translations) {
                            db.insertWithOnConflict("contents", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                        }

                        if (SettingManager.getExistingInstance().poiSettings.resources.get(poi.resource).useRoutes) {
                            db.insertWithOnConflict("routes", null, RoutePointOfInterest.toContentValues((RoutePointOfInterest) poi), SQLiteDatabase.CONFLICT_REPLACE);
                        }

                        // Counts points fully written; an exception ends the loop, and because
                        // there is no transaction the earlier rows stay written.
                        deb++;
                    }
                } catch (Exception e) {
                    Log.v("DatabaseUpdater(POIS)", "DB Update failed: " + e.getMessage());
                }

                Log.v("DatabaseUpdater(POIS)", "Inserted " + deb);
            }

            return null;
        }
    }
}
