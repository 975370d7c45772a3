/*
 * Loads a route's track and elevation profile, trying the in-memory marker cache, then the disk
 * cache, then the network. The JSON is parsed into fields of a RoutePointOfInterest. The parsed
 * route is stored back in the marker cache, and its raw JSON is written to disk under the route
 * key with suffix _1. parseElevationData fills the track points, the per-pixel profile points, the
 * kilometre and mile axis lines and the bounding box.
 */
package com.fennovo.requests;

import com.fennovo.core.ImageCache;
import com.fennovo.core.MapHelper;
import com.fennovo.core.SettingManager;
import com.fennovo.core.SupportLog;
import com.fennovo.model.RoutePointOfInterest;
import com.fennovo.views.HeightProfileView;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;

public class ElevationDataRequest extends NetworkRequest {
	private String elevationUrl;
	private int routeId;

	@Override
	public Object loadDataFromNetwork() throws JSONException {
		return loadElevationData();
	}

	public ElevationDataRequest(int routeId) {
		super(RoutePointOfInterest.class);
		// The [resource] placeholder gets the first key enumerated from the configured resources.
		elevationUrl = MapHelper.replaceIdPlaceholder(SettingManager.getExistingInstance().routesSettings.elevationUrl, routeId);
		elevationUrl = elevationUrl.replace("[resource]", SettingManager.getExistingInstance()
				.poiSettings.resources.keys().nextElement());
		this.routeId = routeId;
	}

	public RoutePointOfInterest loadElevationData() throws JSONException {
		
		RoutePointOfInterest route;
		
		// A cached route counts as loaded only when its clusterPoints are set. Any cache entry
		// under routeId must be a RoutePointOfInterest, since it is cast.
		if (ImageCache.markerCache.get(routeId) == null || ((RoutePointOfInterest) ImageCache.markerCache.get(routeId)).clusterPoints == null){
			route = (RoutePointOfInterest)ImageCache.markerCache
			.get(routeId);
			if (route == null){
				route = new RoutePointOfInterest();
				route.remoteId = routeId;
				route.resource = SettingManager.getExistingInstance().appName;
			}
			route.remoteId = routeId;

			String data = ImageCache.getExistingInstance()
					.loadStringFromDisk(MapHelper.buildRouteKey(route) + "_1");

			if (data == null) {
				data = loadUrl(elevationUrl);
			} else {
				SupportLog.logWarning("ElevationDataRequest",
						"Loaded elevation " + routeId + " from cache");
			}

			parseElevationData(data, route);
			ImageCache.markerCache.put(routeId, route);

			if (data != null) {
				SupportLog.logWarning("ElevationDataRequest", "Putting elevation " + routeId
						+ " in cache");
				// The data is written back to disk even when it was read from disk.
				ImageCache.getExistingInstance().saveStringToDisk(
						MapHelper.buildRouteKey(route) + "_1", data);
			}
		} else { 
			route = (RoutePointOfInterest)ImageCache.markerCache
					.get(routeId);
			
		}

		return route;
	}
		
	public static RoutePointOfInterest parseElevationData(String data, RoutePointOfInterest route) throws JSONException{	

		JSONObject json = new JSONObject(data);

		JSONArray vertices = json.getJSONArray("vertices");
		
		// Every field is built under the route's lock, so code that also locks on the route sees
		// either the old state or the fully parsed one.
		synchronized (route) {
			route.clusterPoints = new ArrayList<GeoPoint>();
			synchronized (route.clusterPoints) {
				for (int i = 0; i < vertices.length(); i++) {
					JSONArray point = vertices.getJSONArray(i);
					route.clusterPoints.add(new GeoPoint(point
							.getDouble(0), point.getDouble(1)));
				}
			}

			JSONArray perspectivePoints = json
					.getJSONArray("elevation_per_pixel");
			route.clusterSegments = new LinkedList<GeoPoint>();
			for (int j = 0; j < perspectivePoints.length(); j++) {
				JSONArray point = perspectivePoints.getJSONArray(j);
				GeoPoint gp = new GeoPoint(point.getDouble(0), point.getDouble(1));
				gp.setAltitude(point.getInt(2));
				route.clusterSegments.add(gp);
			}

			// LINES FROM JSON
			
			JSONArray kmYArr = json.getJSONObject("axis").getJSONObject("km")
					.getJSONArray("y");
			// The first two y entries of the kilometre axis are [position, value] pairs, and the
			// line through them is extrapolated to position 0 (m) and position 100 (n). With y =
			// [[20, 200], [80, 500]], slope = 300 / 60 = 5, m = 200 - 20 * 5 = 100 and n = 500 +
			// 20 * 5 = 600. Equal positions give an infinite or NaN slope instead of an exception.
			int kmAxisYMin = kmYArr.getJSONArray(0).getInt(0);
			int kmAxisY0 = kmYArr.getJSONArray(0).getInt(1);
			int kmAxisY100 = kmYArr.getJSONArray(1).getInt(0);
			int kmAxisY500 = kmYArr.getJSONArray(1).getInt(1);
			float slope = (float) (kmAxisY500 - kmAxisY0) / (float) (kmAxisY100 - kmAxisYMin);
			float m = kmAxisY0 - kmAxisYMin * slope;
			float n = kmAxisY500 + (100 - kmAxisY100) * slope;

			route.zoomLevel = m;
			route.bearing = n;

			route.waypoints = new ArrayList<HeightProfileView.Line>();
			for (int i = 0; i < kmYArr.length(); i++) {
				JSONArray kmY = kmYArr.getJSONArray(i);

				HeightProfileView.Line l = new HeightProfileView.Line();
				// Horizontal line positions are divided by 100 and vertical ones by 500, so a y
				// position of 50 and an x position of 250 both become 0.5.
				l.Position = kmY.getInt(0) / 100f;
				l.Value = kmY.getInt(1);
				l.Horizontal = true;
				route.waypoints.add(l);
			}

			JSONArray kmXArr = json.getJSONObject("axis").getJSONObject("km")
					.getJSONArray("x");
			for (int i = 0; i < kmXArr.length(); i++) {
				JSONArray kmX = kmXArr.getJSONArray(i);

				HeightProfileView.Line l = new HeightProfileView.Line();
				l.Position = kmX.getInt(0) / 500f;
				l.Value = kmX.getInt(1);
				l.Horizontal = false;
				route.waypoints.add(l);
			}

			// MILES
			route.segments = new ArrayList<HeightProfileView.Line>();
			JSONArray milesYArr = json.getJSONObject("axis")
					.getJSONObject("miles").getJSONArray("y");
			for (int i = 0; i < milesYArr.length(); i++) {
				JSONArray kmY = milesYArr.getJSONArray(i);

				HeightProfileView.Line l = new HeightProfileView.Line();
				l.Position = kmY.getInt(0) / 100f;
				l.Value = kmY.getInt(1);
				l.Horizontal = true;
				route.segments.add(l);
			}

			JSONArray milesXArr = json.getJSONObject("axis")
					.getJSONObject("miles").getJSONArray("x");
			for (int i = 0; i < milesXArr.length(); i++) {
				JSONArray kmX = milesXArr.getJSONArray(i);

				HeightProfileView.Line l = new HeightProfileView.Line();
				l.Position = kmX.getInt(0) / 500f;
				l.Value = kmX.getInt(1);
				l.Horizontal = false;
				route.segments.add(l);
			}

			// The cast holds because clusterPoints was assigned an ArrayList above.
			route.boundingBox = BoundingBoxE6.fromGeoPoints((ArrayList<GeoPoint>) route.clusterPoints);
		}
		return route;
	}
}
