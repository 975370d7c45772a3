/*
 * Maps a cluster of points of interest to and from one database row. toContentValues flattens the
 * tile keys, count, coordinates, offsets, the two bounding corners and the member items into named
 * columns. loadFromCursor reads the same columns back and rebuilds the items from a comma-joined
 * id list, so the two methods must agree on column names. Only remote ids and the shared resource
 * survive that round trip, so rebuilt items have no coordinates.
 */
package com.fennovo.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class PoiCluster extends DataSourced implements Serializable {
        /**
         * Raw list holding ClusterItem objects; both methods cast its elements to that type.
         */
        public List items;

        public String tileX;
        public String tileY;

        public int count;

        public double latitude;
        public double longitude;
        public double offsetX;
        public double offsetY;

        public int zoom;

        public GeoPoint corner1;
        public GeoPoint corner2;

        public String resource;
        
        public String activeFilters = "";
        
        public static ContentValues toContentValues(PoiCluster cluster) {
                ContentValues values = new ContentValues();
                values.put("cX", cluster.tileX);
                values.put("cY", cluster.tileY);
                values.put("cZoom", cluster.zoom);
                values.put("cCount", cluster.count);
                values.put("cLatitude", cluster.latitude);
                values.put("cLongitude", cluster.longitude);
                values.put("cOffsetX", cluster.offsetX);
                values.put("cOffsetY", cluster.offsetY);

                // Corners are stored as integer microdegrees (E6), so precision beyond six
                // decimals is dropped, and both corners must be non-null.
                values.put("cLatitudeB1", cluster.corner1.getLatitudeE6());
                values.put("cLongitudeB1", cluster.corner1.getLongitudeE6());
                values.put("cLatitudeB2", cluster.corner2.getLatitudeE6());
                values.put("cLongitudeB2", cluster.corner2.getLongitudeE6());

                // The row's resource is taken from the first item, so items must hold at least one
                // element or get(0) throws.
                values.put("tResource", ((ClusterItem)cluster.items.get(0)).resource);
                values.put("cActiveFilters", cluster.activeFilters);

                
                // Each id is followed by a comma, so ids 5 and 9 give "5,9,".
                String remoteIds = "";
                for (ClusterItem item : (List<ClusterItem>)cluster.items) {
                        remoteIds = remoteIds + item.remoteId + ",";
                }
                
                values.put("cRemoteIDs", remoteIds);
                
                
                return values;
        }

        public static void loadFromCursor(PoiCluster cluster, Cursor result) {
                cluster.tileX = result.getString(result.getColumnIndex("cX"));
                cluster.tileY = result.getString(result.getColumnIndex("cY"));

                cluster.zoom = result.getInt(result.getColumnIndex("cZoom"));
                cluster.count = result.getInt(result.getColumnIndex("cCount"));

                cluster.latitude = result.getDouble(result.getColumnIndex("cLatitude"));
                cluster.longitude = result.getDouble(result.getColumnIndex("cLongitude"));

                cluster.offsetX = result.getDouble(result.getColumnIndex("cOffsetX"));
                cluster.offsetY = result.getDouble(result.getColumnIndex("cOffsetY"));

                cluster.corner1 = new GeoPoint(result.getInt(result.getColumnIndex("cLatitudeB1")),
                                                                           result.getInt(result.getColumnIndex("cLongitudeB1")));
                cluster.corner2 = new GeoPoint(result.getInt(result.getColumnIndex("cLatitudeB2")),
                                                                                result.getInt(result.getColumnIndex("cLongitudeB2")));

                cluster.resource = result.getString(result.getColumnIndex("tResource"));
                cluster.activeFilters = result.getString(result.getColumnIndex("cActiveFilters"));

                // split drops trailing empty strings, so "5,9," yields ["5","9"]; an empty column
                // yields [""], which makes parseInt throw NumberFormatException.
                String[] remoteIdList = result.getString(result.getColumnIndex("cRemoteIDs")).split(",");
                
                cluster.items = new ArrayList();
                for (String remoteId:remoteIdList) {
                        ClusterItem item = new ClusterItem();
                        // The local id is not stored, so both id and remoteId get the remote id.
                        item.id = Integer.parseInt(remoteId);
                        item.remoteId = item.id;
                        // Every item gets the cluster's resource, which was written from the first
                        // item.
                        item.resource = cluster.resource;
                        cluster.items.add(item);
                }
        }
}
