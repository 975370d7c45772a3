/*
 * Tests of the route screen, which is opened by a route's id. open() launches RouteActivity with
 * the remote id, the "bikemap" resource and a position. The tests wait until the
 * HeightProfileView's private mSegments, read by reflection, is non-empty. They then compare the
 * map's path and the profile points with the route's track in stubs/server/data.json, and the
 * profile's axis lines with the elevation answer fetched straight from Host.PORT. Two more tests
 * cover a route with an empty answer that survives recreation and an unknown id, and a private
 * clipping helper of MyPathOverlay is tested by reflection.
 */
package com.fennovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.fennovo.activities.RouteActivity;
import com.fennovo.core.SettingManager;
import com.fennovo.fragments.RouteFragment;
import com.fennovo.views.HeightProfileView;
import com.fennovo.views.overlay.MyPathOverlay;
import com.sybevo.polaris.PolarisMapView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

/** The route screen, opened by a route's id: path and elevation profile from the server. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {
	ActivityController<RouteActivity> controller;
	RouteActivity activity;

	@Before
	public void start() throws Exception {
		Host.start();
	}

	@After
	public void stop() {
		// Null when a test never opens a route, as in the clipping test.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	void open(int remoteId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteActivity.class);
		intent.putExtra("remoteID", remoteId);
		intent.putExtra("options", "bikemap");
		intent.putExtra("latitude", 52.515);
		intent.putExtra("longitude", 13.38);
		controller = Host.launch(RouteActivity.class, intent);
		activity = controller.get();
	}

	/** The profile view's data, as set by the screen. */
	Object profile(String field) throws Exception {
		// Reads a private field of the profile view by name; renaming that field breaks the tests
		// here, not the build.
		Field f = HeightProfileView.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(activity.findViewById(R.id.heightprofileview));
	}

	static String axis(Object lines) {
		StringBuilder text = new StringBuilder();
		for (HeightProfileView.Line line : (List<HeightProfileView.Line>) lines) {
			// Horizontal lines print as "y", the others as "x", each as position=value and a
			// space: a horizontal line at 0.5 with value 100 gives "y0.5=100 ".
			text.append(line.Horizontal ? "y" : "x").append(line.Position).append('=').append(line.Value).append(' ');
		}
		return text.toString();
	}

	/** The axis lines of the elevation answer that the server sends for route 101, as the view holds them. */
	static String sentAxis(String unit) throws Exception {
		java.net.URL url = new java.net.URL("http://127.0.0.1:" + Host.PORT + "/elevation?resource=bikemap&id=101");
		// Fetches the same elevation answer the screen asks for and takes the axis block of the
		// given unit.
		JSONObject axis = new JSONObject(com.fennovo.core.MapHelper.readStream(url.openStream())).getJSONObject("axis").getJSONObject(unit);
		StringBuilder text = new StringBuilder();
		// All y rows come before x rows, so the string matches only if the view holds its lines in
		// that order.
		for (String direction : new String[] { "y", "x" }) {
			JSONArray rows = axis.getJSONArray(direction);
			for (int i = 0; i < rows.length(); i++) {
				// y positions are divided by 100 and x positions by 500: a y row [50, 100] gives
				// "y0.5=100 " and an x row [250, 2] gives "x0.5=2 ".
				float position = rows.getJSONArray(i).getInt(0) / (direction.equals("y") ? 100f : 500f);
				text.append(direction).append(position).append('=').append(rows.getJSONArray(i).getInt(1)).append(' ');
			}
		}
		return text.toString();
	}

	Callable<Boolean> profileShown() {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return !((List) profile("mSegments")).isEmpty();
			}
		};
	}

	static JSONArray track(int id) throws Exception {
		// The file path is relative to the working directory; an id missing from "pois" ends in an
		// AssertionError carrying it.
		JSONArray pois = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), "UTF-8")).getJSONArray("pois");
		for (int i = 0; i < pois.length(); i++) {
			if (pois.getJSONObject(i).getInt("id") == id) {
				return pois.getJSONObject(i).getJSONArray("track");
			}
		}
		throw new AssertionError(id);
	}

	@Test
	public void aRouteOpenedByIdDrawsItsPathAndProfileFromTheServersTrack() throws Exception {
		open(101);
		assertTrue(Host.idleUntil(profileShown(), 20000));
		JSONArray track = track(101);
		MyPathOverlay path = null;
		for (Overlay overlay : MapTest.find(activity.getWindow().getDecorView(), PolarisMapView.class).getOverlays()) {
			if (overlay instanceof MyPathOverlay) {
				path = (MyPathOverlay) overlay;
			}
		}
		// One path point per track point.
		assertEquals(track.length(), path.getNumberOfPoints());
		List<GeoPoint> profile = (List<GeoPoint>) profile("mSegments");
		// The profile point is rebuilt from its E6 values, which leaves its altitude out of this
		// comparison; the altitudes are checked on their own below.
		assertEquals(new GeoPoint(track.getJSONArray(0).getDouble(0), track.getJSONArray(0).getDouble(1)), new GeoPoint(
				profile.get(0).getLatitudeE6(), profile.get(0).getLongitudeE6()));
		int last = track.length() - 1;
		// The third value of a track point is its altitude, compared at both ends of the profile.
		assertEquals(track.getJSONArray(0).getInt(2), profile.get(0).getAltitude());
		assertEquals(track.getJSONArray(last).getInt(2), profile.get(profile.size() - 1).getAltitude());
		assertEquals(sentAxis("km"), axis(profile("mLines")));
	}

	@Test
	public void feetSwitchTheProfileToTheMilesAxis() throws Exception {
		// Written synchronously before the screen opens, so it reads the unit when it is created.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_disunit", "feet").commit();
		open(101);
		assertTrue(Host.idleUntil(profileShown(), 20000));
		assertEquals(sentAxis("miles"), axis(profile("mLines")));
	}

	@Test
	public void aRouteWithoutPointsOpensAndTheMapIsOwnedByItsFragment() throws Exception {
		SettingManager settings = SettingManager.getInstance(RuntimeEnvironment.getApplication());
		String given = settings.routesSettings.elevationUrl;
		// The elevation URL is pointed at an answer with no vertices and axes only; it is set back
		// only after the 2 s wait, so the request made while opening goes to this answer.
		settings.routesSettings.elevationUrl = Host.answering(200, "{\"vertices\":[],\"elevation_per_pixel\":[],\"axis\":{"
				+ "\"km\":{\"y\":[[0,0],[100,100]],\"x\":[]},\"miles\":{\"y\":[[0,0],[100,300]],\"x\":[]}}}");
		try {
			open(102);
			Host.idle(2000);
		} finally {
			settings.routesSettings.elevationUrl = given;
		}
		// After the recreation the RouteFragment in R.id.routeview must hold a view with its own
		// map.
		controller.recreate();
		activity = controller.get();
		Host.idle(500);
		RouteFragment route = (RouteFragment) activity.getSupportFragmentManager().findFragmentById(R.id.routeview);
		assertTrue(route.getView() != null && MapTest.find(route.getView(), PolarisMapView.class) != null);
	}

	@Test
	public void anUnknownRouteShowsTheErrorBanner() throws Exception {
		// Id 999 is not among the routes served, so the error banner must turn visible.
		open(999);
		final View banner = activity.findViewById(R.id.errorview);
		assertTrue(Host.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return banner.getVisibility() == View.VISIBLE;
			}
		}, 20000));
	}

	@Test
	public void thePathThroughAScreenCornerIsClippedAndAnyPathTakesAWidth() throws Exception {
		// The helper is private and static, so it is called by reflection with a null receiver.
		java.lang.reflect.Method clip = MyPathOverlay.class.getDeclaredMethod("getIntersectionPoints", android.graphics.Rect.class,
				android.graphics.Point.class, android.graphics.Point.class);
		clip.setAccessible(true);
		// A segment along the screen's diagonal, through two of its corners.
		android.graphics.Point[] points = (android.graphics.Point[]) clip.invoke(null, new android.graphics.Rect(0, 0, 100, 100),
				new android.graphics.Point(-50, -50), new android.graphics.Point(150, 150));
		assertEquals(new android.graphics.Point(0, 0), points[0]);
		assertEquals(new android.graphics.Point(100, 100), points[1]);
		// Passes as long as setting the width does not throw.
		new MyPathOverlay(0xff0000ff, new org.osmdroid.DefaultResourceProxyImpl(RuntimeEnvironment.getApplication())).setStrokeWidth(4);
	}
}
