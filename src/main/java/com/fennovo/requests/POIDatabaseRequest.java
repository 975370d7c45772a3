/*
 * Reads points of interest for one resource from the local SQLite cache and returns them in a
 * POIResultDatabase, optionally sorted nearest first from the last known location. A constructor
 * sets the starting selection: all points of a resource, the uncached items of map clusters, or an
 * array of remote ids. The setters setCategory, setBoundingBox and setID add further WHERE
 * conditions, and loadPois, reached through loadDataFromNetwork, joins the conditions into one
 * query. Each row is merged into the shared ImageCache.markerCache object for its id, so code
 * already holding that object sees the refreshed fields.
 */
package com.fennovo.requests;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.SparseBooleanArray;

import com.octo.android.robospice.request.SpiceRequest;
import com.fennovo.core.ImageCache;
import com.fennovo.core.LocationTracker;
import com.fennovo.core.MapHelper;
import com.fennovo.core.SettingManager;
import com.fennovo.core.SupportLog;
import com.fennovo.model.ClusterItem;
import com.fennovo.model.PoiCluster;
import com.fennovo.model.PointOfInterest;
import com.fennovo.model.RoutePointOfInterest;
import com.fennovo.requests.results.POIResultDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.osmdroid.util.BoundingBoxE6;

public class POIDatabaseRequest extends SpiceRequest {
    String remoteIds;
    private long timestamp;
    /**
     * Per remote id, true when the item's cluster count was at or below the zoom step setting,
     * false otherwise.
     */
    private SparseBooleanArray sourceFlags = new SparseBooleanArray();
    private String category;
    private boolean cancelled = false;
    /**
     * Collects points already cached with content by the cluster constructor, then every row read
     * by loadPois.
     */
    private List results = new ArrayList();
    /**
     * WHERE fragments joined with AND; a fragment with ? placeholders must be added together with
     * its args so both lists stay in the same order.
     */
    private List conditions = new ArrayList();
    /**
     * Values bound to the ? placeholders of conditions, after the language value that loadPois
     * puts first.
     */
    private List args = new ArrayList();
    private String resource;
    private boolean sort = false;
    private Location location;

    @Override
    public Object loadDataFromNetwork() throws JSONException {
        return this.loadPois();
    }

    /**
     * Selects every point of the given resource; the last known location is captured here and
     * later serves as the origin for distances.
     */
    public POIDatabaseRequest(String resource) {
        super(POIResultDatabase.class);
        conditions.add("p.tResource = ?");
        args.add(resource);
        location = LocationTracker.getInstance().getLastLocation();
        this.resource = resource;
    }

    public POIDatabaseRequest(List clusters) {
        super(POIResultDatabase.class);

        PoiCluster[] poiClusters;

        // The copy is made under the list's own lock so the loop below does not run over a list
        // that another thread holding the same lock is changing.
        synchronized(clusters) {
            poiClusters = new PoiCluster[clusters.size()];
            clusters.toArray(poiClusters);
        }

        location = LocationTracker.getInstance().getLastLocation();
        remoteIds = "";
        int zoomStep = SettingManager.getExistingInstance().getZoomStep();

        for(PoiCluster cluster: poiClusters) {
            for (final ClusterItem item : (List<ClusterItem>) cluster.items) {
                PointOfInterest poi = ImageCache.markerCache.get(item.id);
                // Points already cached with non-empty content go straight into results; only the
                // others are left for the database query.
                if (poi == null || poi.content == null || poi.content.length() == 0) {
                    // Prepends "id," so the ids end up in reverse order with a trailing comma:
                    // items 5 then 9 give "5," and then "9,5,".
                    remoteIds = item.id + "," + remoteIds;

                    if (cluster.count <= zoomStep) {
                        sourceFlags.append(item.id, true);
                    } else {
                        sourceFlags.append(item.id, false);
                    }
                } else {
                    results.add(poi);
                }
            }
        }

        // Drops the trailing comma so the IN list is well formed: "9,5," becomes "9,5".
        if (remoteIds.length() > 0) {
            remoteIds = remoteIds.substring(0, remoteIds.length() - 1);
        }

        this.conditions.add("p.tRemoteID IN (" + this.remoteIds + ")");

        // The resource of the first item of the first cluster is used for the whole request, and
        // loadPois uses it to decide whether routes are joined.
        if (clusters.size() > 0 && ((PoiCluster) clusters.get(0)).items.size() > 0) {
            resource = ((ClusterItem) ((PoiCluster) clusters.get(0)).items.get(0)).resource;
            this.conditions.add("p.tResource = ?");
            this.args.add(resource);
        }

        if (remoteIds.length() > 0) {
            remoteIds = remoteIds.substring(0, remoteIds.length() - 1);
        }
    }

    /**
     * Builds the same IN list from an array: {3, 7} gives "3," then "7,3," and after trimming
     * "7,3".
     */
    public POIDatabaseRequest(int[] remoteIdArray, String resource, Context context) {
        super(POIResultDatabase.class);
        location = LocationTracker.getInstance(context).getLastLocation();
        remoteIds = "";

        for(int i = 0; i < remoteIdArray.length; i++) {
            remoteIds = remoteIdArray[i] + "," + remoteIds;
        }

        if (remoteIds.length() > 0) {
            remoteIds = remoteIds.substring(0, remoteIds.length() - 1);
        }

        this.conditions.add("p.tRemoteID IN (" + this.remoteIds + ")");
        this.resource = resource;
        this.conditions.add("p.tResource = ?");
        this.args.add(resource);
        if (remoteIds.length() > 0) {
            remoteIds = remoteIds.substring(0, remoteIds.length() - 1);
        }

    }

    public void setSort(boolean sort) {
        this.sort = sort;
    }

    /**
     * Without an ImageCache the query is skipped and the result holds only points the cluster
     * constructor took from the cache.
     */
    public POIResultDatabase loadPois() throws JSONException {
        ImageCache imageCache = ImageCache.getExistingInstance();
        if (imageCache != null) {
            SQLiteDatabase db = imageCache.getReadableDb();
            String lang = SettingManager.getExistingInstance().language;
            String sql;

            // Resources with useRoutes also join the routes table, so route columns can be read
            // from the same row.
            if (SettingManager.getExistingInstance().poiSettings.resources.get(this.resource).useRoutes) {
                sql = "SELECT * FROM pointsOfInterest p LEFT JOIN routes r ON (p.tRemoteID = r.tRemoteID) LEFT JOIN contents c ON (p.tRemoteID = c.tRemoteID AND p.tResource = c.tResource AND c.dLanguage = ?)";
            } else {
                sql = "SELECT * FROM pointsOfInterest p LEFT JOIN contents c ON (p.tRemoteID = c.tRemoteID AND p.tResource = c.tResource AND c.dLanguage = ?)";
            }

            // Only points that have content with a title in the current language are returned.
            conditions.add("c.dTitle IS NOT NULL");

            if (conditions.size() > 0) {
                for (int i = 0; i < conditions.size(); i++) {
                    // The first condition is preceded by WHERE and the rest are joined by AND:
                    // conditions A and B give " WHERE A AND B".
                    if (i == 0) {
                        sql += " WHERE ";
                    }
                    sql += (String)conditions.get(i);
                    if (i < conditions.size() - 1) {
                        sql += " AND ";
                    }
                }

            }

            SupportLog.logWarning("POIDatabaseRequest", "Selecting: " + sql);

            // Copied so that setting coordinates below never changes the origin location itself.
            Location tempLocation = new Location(location);
            List queryArgs = new ArrayList();
            // The language comes first because it fills the ? inside the JOIN, which precedes
            // every WHERE placeholder.
            queryArgs.add(lang);
            queryArgs.addAll(args);
            Cursor polyCursor = db.rawQuery(sql, (String[]) queryArgs.toArray(new String[queryArgs.size()]));
            try {
                polyCursor.moveToFirst();
                PointOfInterest poi;
                String elevationString;

                while (!polyCursor.isAfterLast()) {
                    // Reuses the cached object for this remote id, so existing references are
                    // updated in place instead of being replaced.
                    poi = (PointOfInterest) ImageCache.markerCache.get(polyCursor.getInt(polyCursor.getColumnIndex("tRemoteID")));
                    if (poi == null) {
                        // The object type is chosen from the request's resource, while the route
                        // columns below are read according to the row's resource, with a cast to
                        // RoutePointOfInterest.
                        if (SettingManager.getExistingInstance().poiSettings.resources.get(resource).useRoutes) {
                            poi = new RoutePointOfInterest();
                        } else {
                            poi = new PointOfInterest();
                        }
                    }


                    PointOfInterest.loadFromCursor(poi, polyCursor, true);

                    if (SettingManager.getExistingInstance().poiSettings.resources.get(poi.resource).useRoutes) {
                        RoutePointOfInterest.loadFromCursor((RoutePointOfInterest) poi, polyCursor);
                        // A stored elevation profile for the route is read from disk under the
                        // route key plus "_1" and parsed only when it exists.
                        elevationString = ImageCache.getExistingInstance().loadStringFromDisk(MapHelper.buildRouteKey(poi) + "_1");

                        if (elevationString != null) {
                            ElevationDataRequest.parseElevationData(elevationString, (RoutePointOfInterest) poi);
                        }
                    }

                    tempLocation.setLatitude(poi.latitude);
                    tempLocation.setLongitude(poi.longitude);

                    // Distance is written under the shared write lock because sorting reads it
                    // under the read lock.
                    PointOfInterest.lock.writeLock().lock();
                    // Location.distanceTo gives the distance in metres from the point to the
                    // captured origin.
                    poi.distance = tempLocation.distanceTo(location);
                    PointOfInterest.lock.writeLock().unlock();

                    ImageCache.markerCache.put(poi.remoteId, poi);
                    results.add(poi);

                    // Cancellation is checked after the current row is added, so a cancelled
                    // request returns the rows read up to that point.
                    if (isCancelled()) break;

                    polyCursor.moveToNext();
                }
            } finally {
                // The cursor is closed even when loading a row throws.
                polyCursor.close();
            }
        }

        if (sort) {
            PointOfInterest.lock.readLock().lock();
            // Nearest first; the metre difference is cast to int, so two points whose distances
            // differ by 0.4 m compare as equal.
            Collections.sort(results, new Comparator<PointOfInterest>() {
                @Override
                public int compare(PointOfInterest poi1, PointOfInterest poi2) {
                    return (int) (poi1.distance - poi2.distance);
                }
            });
            PointOfInterest.lock.readLock().unlock();
        }

        // The category is handed back so the consumer can tell which filter produced the list.
        return new POIResultDatabase(results, timestamp, resource, category);
    }

    @Override
    public void cancel() {
        // Only sets the flag; loadPois checks it after each row.
        this.cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    public void setCategory(String category) {
        this.category = category;

        if (category != null) {
            // Matches a category anywhere inside a semicolon-terminated list or as the whole
            // value: "food" binds "%food;%" and "food".
            conditions.add("(p.tCategory LIKE ? OR p.tCategory = ?)");
            args.add("%" + category + ";%");
            args.add(category);
        }
    }

    public void setBoundingBox(BoundingBoxE6 boundingBox, double factor) {
        if (boundingBox != null) {
            // E6 integers are converted to degrees and widened by factor on every side: south
            // 48000000 with factor 0.1 gives a lower bound of 47.9.
            String s = "(tLatitude BETWEEN " + (boundingBox.getLatSouthE6()/1E6 - factor) + " AND " + (boundingBox.getLatNorthE6()/1E6 + factor) + ") AND (tLongitude BETWEEN " + (boundingBox.getLonWestE6()/1E6 - factor) + " AND " + (boundingBox.getLonEastE6()/1E6 + factor) + ")";
            conditions.add(s);
        }
    }

    public void setID(int id) {
        // The id is written into the SQL directly, so no arg is added and the placeholder order
        // stays unchanged.
        conditions.add("p.tRemoteID = " + id);
    }
}
