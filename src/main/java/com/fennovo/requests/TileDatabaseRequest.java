/*
 * Loads map clusters for one zoom level and a rectangle from the local clusters table, reusing and
 * updating the shared ImageCache.markerIconCache entries keyed by tile coordinates. The Filterable
 * setters collect QueryBuilder filter strings, and setResource adds a resource condition.
 * loadClusters, reached through loadDataFromNetwork, appends the app-wide filter, joins all
 * filters into one string that must equal a row's cActiveFilters, and runs the query. Setters must
 * therefore be called before loadClusters, and the filter string follows the order in which they
 * were called.
 */
package com.fennovo.requests;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.octo.android.robospice.request.SpiceRequest;
import com.fennovo.core.ImageCache;
import com.fennovo.core.SettingManager;
import com.fennovo.core.filter.QueryBuilder;
import com.fennovo.model.DataSourced;
import com.fennovo.model.PoiCluster;
import com.fennovo.requests.results.TileResultDatabase;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class TileDatabaseRequest extends SpiceRequest implements Filterable {

    private boolean cancelled = false;
    private List conditions = new ArrayList();
    private List args = new ArrayList();
    /**
     * Filter strings in the order the setters added them; they are compared as one joined string,
     * not one by one.
     */
    private List filters = new ArrayList();
    private int zoom;
    private String resource;
    private GeoPoint corner1;
    private GeoPoint corner2;

    @Override
    public Object loadDataFromNetwork() {
        return this.loadClusters();
    }

    public TileDatabaseRequest() {
        super(TileResultDatabase.class);
    }

    /**
     * corner1 supplies the upper latitude and lower longitude bounds, and corner2 the lower
     * latitude and upper longitude bounds.
     */
    public TileDatabaseRequest(GeoPoint corner1, GeoPoint corner2, int zoom) {
        super(TileResultDatabase.class);
        this.corner1 = corner1;
        this.corner2 = corner2;
        this.zoom = zoom;
    }

    public TileResultDatabase loadClusters() {
        int i;

        // App filters
        if (SettingManager.getExistingInstance().poiSettings.appFilter != null && SettingManager.getExistingInstance().poiSettings.appFilter.length() > 0) {
            // The app filter is always appended last, after any filters set by callers.
            filters.add(SettingManager.getExistingInstance().poiSettings.appFilter);
        }

        // distance, rating, categories, ground
        if (filters.size() > 0) {
            // Joined with commas: filters "a" and "b" give "a,b", and only rows stored with
            // exactly that combination match.
            String filtersString = "";

            for(i = 0; i < filters.size(); i++) {
                filtersString += (String)filters.get(i);
                if (i < filters.size() - 1) {
                    filtersString += ",";
                }
            }

            // The condition and its arg are added together, so the placeholder order matches the
            // args order.
            conditions.add("cActiveFilters = ?");
            args.add(filtersString);
        }

        List clusters = new ArrayList();
        ImageCache imageCache = ImageCache.getExistingInstance();

        if (imageCache != null) {
            Cursor pixelCursor = null;
            try {
                SQLiteDatabase db = imageCache.getReadableDb();
                // E6 values become degrees: corner2 at 48000000 and corner1 at 48500000 give
                // "cLatitude BETWEEN 48.0 AND 48.5"; zoom is written into the SQL directly.
                String sql = "SELECT * FROM clusters WHERE cZoom=" + zoom + " AND (cLatitude BETWEEN " + (double)(corner2.getLatitudeE6())/1E6 + " AND " + (double)(corner1.getLatitudeE6()) / 1E6 + ") AND (cLongitude BETWEEN " + (double)(corner1.getLongitudeE6()) / 1E6 + " AND " + (double)(corner2.getLongitudeE6()) / 1E6 + ")";

                if (conditions.size() > 0) {
                    for (i = 0; i < conditions.size(); i++) {
                        if (i == 0) {
                            // WHERE already exists in the base query, so every condition is joined
                            // with AND.
                            sql += " AND ";
                        }

                        sql += (String)conditions.get(i);
                        if (i < conditions.size() - 1) {
                            sql += " AND ";
                        }
                    }
                }

                Log.v("TileDatabaseRequest", "Selecting: " + sql);
                pixelCursor = db.rawQuery(sql, (String[]) args.toArray(new String[args.size()]));
                pixelCursor.moveToFirst();

                while(!pixelCursor.isAfterLast()) {
                    // Looks up a cached cluster by "cX|cY"; new clusters are marked as coming from
                    // the database.
                    PoiCluster cluster = (PoiCluster) ImageCache.markerIconCache.get(pixelCursor.getString(pixelCursor.getColumnIndex("cX")) + "|" + pixelCursor.getString(pixelCursor.getColumnIndex("cY")));
                    if (cluster == null) {
                        cluster = new PoiCluster();
                        cluster.source = DataSourced.DataSource.DB;
                    }

                    // Clusters already filled from the network keep their data; only new or
                    // database-sourced ones are loaded from the row.
                    if (cluster.source != DataSourced.DataSource.Network) {
                        PoiCluster.loadFromCursor(cluster, pixelCursor);
                    }

                    ImageCache.markerIconCache.put(cluster.tileX + "|" + cluster.tileY, cluster);
                    clusters.add(cluster);

                    // On cancel the loop stops and the clusters read so far are returned.
                    if (isCancelled()) break;

                    pixelCursor.moveToNext();
                }
            } catch (Exception e) {
                // Any failure is logged, and the clusters read before it are still returned.
                Log.v("TileDatabaseRequest", "Loading clusters failed", e);
            } finally {
                if (pixelCursor != null) {
                    pixelCursor.close();
                }
            }
        }

        return new TileResultDatabase(clusters);
    }

    @Override
    public void cancel() {
        this.cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    public void setResource(String resource) {
        this.resource = resource;

        // Adds a resource condition with its bound value; null leaves clusters of all resources.
        if (resource != null) {
            conditions.add("tResource = ?");
            args.add(resource);
        }
    }

    @Override
    public void setOnlyTheBest(boolean onlyTheBest) {
        if (onlyTheBest) {
            filters.add(QueryBuilder.ratingParam(onlyTheBest));
        }
    }

    @Override
    public void setLocation(double distance, double maxDistance) {
        // A 0 minimum together with a 500000 maximum adds no distance filter; any other pair does.
        if (distance != 0.0 || maxDistance != 500000.0) {
            filters.add(QueryBuilder.distanceParam(distance, maxDistance));
        }
    }

    @Override
    public void setLanguage(String s) {

    }

    @Override
    public void setCategory(String category) {
        if (category != null) {
            filters.add(QueryBuilder.categoryParam(category));
        }
    }

    @Override
    public void setGround(String ground) {
        if (ground != null) {
            filters.add(QueryBuilder.keyValueParam("ground", ground));
        }
    }
}
