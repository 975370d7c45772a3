/*
 * Adds route length, altitude and geometry to a point of interest, with converters for a separate
 * route row keyed by remote id.
 */
package com.fennovo.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;

/**
 * Route variant of a point of interest. routeLength holds the route length from JSON "distance",
 * separate from the inherited distance to a location.
 */
public class RoutePointOfInterest extends PointOfInterest {
	public double routeLength;
	public double altitude;
	public List segments;
	public List waypoints;
	public BoundingBoxE6 boundingBox;	
	
	public float zoomLevel;
	public float bearing;
	
	public List clusterSegments;
	
	public List<GeoPoint> clusterPoints;
	
	/**
	 * Writes only the route-specific columns; the base point row comes from
	 * PointOfInterest.toContentValues.
	 */
	public static ContentValues toContentValues(RoutePointOfInterest poi) {
        ContentValues values = new ContentValues();
        
        values.put("tRemoteID", poi.remoteId);
        
        values.put("rDistance", poi.routeLength);
        values.put("rAltitude", poi.altitude);
        
        return values;
    }
	
	/**
	 * Reads only the nested route object; base fields must be loaded separately through
	 * PointOfInterest.loadFromJson.
	 */
	public static void loadFromJson(RoutePointOfInterest route, JSONObject json) throws JSONException{
		JSONObject jsonRoute = json.getJSONObject("route");
        route.altitude = jsonRoute.getDouble("altitude");
        route.routeLength = jsonRoute.getDouble("distance");
	}
	
	public static void loadFromCursor (RoutePointOfInterest poi, Cursor result){
		
		//DISTANCE
        int distanceColumn = result.getColumnIndex("rDistance");
        // A NULL column leaves the field's current value, which is 0 on a new object.
        if (!result.isNull(distanceColumn))
        	poi.routeLength = result.getDouble(distanceColumn);
        
        //ALTITUDE
        int altitudeColumn = result.getColumnIndex("rAltitude");
        if (!result.isNull(altitudeColumn))
        	poi.altitude = result.getDouble(altitudeColumn);

    }
	
}
