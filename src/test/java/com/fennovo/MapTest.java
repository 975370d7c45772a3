/*
 * Robolectric tests of the map page, each started the same way. Setup starts the host, launches
 * FennovoActivity and waits for a NewMapViewFragment page. It then finds the PolarisMapView with a
 * depth-first view search and keeps its ClusterOverlay and POIOverlay in fields. Tests centre and
 * zoom the map, act through the menu, spinner, taps or EventBus, and poll Callables built from
 * those overlays until they hold or 20000 ms pass. Every test shares the controller, which is torn
 * down after each test; the screens a test opens itself, it destroys itself.
 */
package com.fennovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennovo.activities.FennovoActivity;
import com.fennovo.activities.VisiblePointsActivity;
import com.fennovo.activities.map.ClusterOverlay;
import com.fennovo.activities.map.ClusterOverlayItem;
import com.fennovo.activities.map.POIOverlay;
import com.fennovo.activities.map.POIOverlayItem;
import com.fennovo.core.ImageCache;
import com.fennovo.core.SettingManager;
import com.fennovo.core.filter.QueryBuilder;
import com.fennovo.event.DataChangedEvent;
import com.fennovo.model.ClusterItem;
import com.fennovo.model.PoiCluster;
import com.fennovo.model.RoutePointOfInterest;
import com.fennovo.requests.TileDatabaseRequest;
import com.fennovo.requests.TileNetworkRequest;
import com.fennovo.views.MapMarkerView;
import com.fennovo.views.overlay.MyPathOverlay;
import com.fennovo.fragments.NewMapViewFragment;
import com.sybevo.polaris.PolarisMapView;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.SubscriberExceptionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** The POI map of the first sidebar row, on the stand-in server's data. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/**
	 * Owns the activity's lifecycle; stop() pauses, stops and destroys it after every test, so a
	 * test that recreates it must also refresh the activity field.
	 */
	ActivityController<FennovoActivity> controller;
	FennovoActivity activity;
	PolarisMapView map;
	/**
	 * Stay null if the map holds no overlay of that type, and shown() and shownPoi() would then
	 * throw inside the poll.
	 */
	ClusterOverlay clusters;
	POIOverlay pois;

	@Before
	public void start() throws Exception {
		Host.start();
		controller = Host.launch(FennovoActivity.class, null);
		activity = controller.get();
		// The wait's result is not asserted here, so if no page appears within 20 s setup goes on
		// and find may return null.
		Host.idleUntil(Host.page(activity, NewMapViewFragment.class), 20000);
		map = find(activity.getWindow().getDecorView(), PolarisMapView.class);
		// If the map held two overlays of one type, the later one in the list would win.
		for (Overlay overlay : map.getOverlays()) {
			if (overlay instanceof ClusterOverlay) {
				clusters = (ClusterOverlay) overlay;
			} else if (overlay instanceof POIOverlay) {
				pois = (POIOverlay) overlay;
			}
		}
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
	}

	/** Picks an item of the map page's options menu. */
	void menu(int id) {
		// Bypasses the real menu: only the handler of the fragment in R.id.content runs, given a
		// RoboMenuItem that carries nothing but the id.
		activity.getSupportFragmentManager().findFragmentById(R.id.content).onOptionsItemSelected(new RoboMenuItem(id));
	}

	/** A down and an up at one point of the view, then the time for the single tap to be confirmed. */
	static void tap(View view, float x, float y) throws Exception {
		// MotionEvent times are on the uptime clock, so down and up are stamped from it.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up comes 50 ms after the down at the same point, which keeps the press short.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The 500 ms must outlast the wait before a single tap is confirmed, or findShown would
		// look before the callout exists.
		Host.idle(500);
	}

	/** The shown callout with this title. */
	static MapMarkerView findShown(ViewGroup map, String title) {
		// Only direct children of the map are searched, which is where callouts sit.
		for (int i = 0; i < map.getChildCount(); i++) {
			View child = map.getChildAt(i);
			// Hidden callouts that stay attached are skipped; a MapMarkerView without a
			// polaris__title view would throw here.
			if (child instanceof MapMarkerView && child.getVisibility() == View.VISIBLE && title.equals(
					((TextView) child.findViewById(com.sybevo.polaris.R.id.polaris__title)).getText().toString())) {
				return (MapMarkerView) child;
			}
		}
		return null;
	}

	/**
	 * Depth-first, pre-order search that counts the view itself; it returns the first match, so
	 * the decor view yields the outermost PolarisMapView, or null when there is none.
	 */
	static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	Callable<Boolean> shown(final int clusterCount, final int poiCount) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Counts must match exactly: shown(1, 1) fails with two clusters, or with one
				// cluster and no POI.
				return clusters.size() == clusterCount && pois.size() == poiCount;
			}
		};
	}

	/** Shows no cluster and, among its POIs, this one. */
	Callable<Boolean> shownPoi(final String title) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// True only if the title is among the POIs and no cluster is shown; a missing
				// title gives false even with zero clusters.
				for (int i = 0; i < pois.size(); i++) {
					if (title.equals(((POIOverlayItem) pois.getItem(i)).getPOI().title)) {
						return clusters.size() == 0;
					}
				}
				return false;
			}
		};
	}

	void centreAt(int zoom) throws Exception {
		// The map animates to the configured centre first.
		Host.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// getLatitudeE6 is in microdegrees, so the tolerance of 1000 is 0.001 degrees;
				// zooming before the animation settles would zoom around a moving centre.
				return Math.abs(map.getMapCenter().getLatitudeE6() - 52520000) < 1000;
			}
		}, 20000);
		map.getController().setZoom(zoom);
	}

	@Test
	public void theMapShowsTheServersClustersAndThenPoisForAZoom() throws Exception {
		// At zoom 9 the routes fall into clusters; at 13 the same routes show as single POIs.
		centreAt(9);
		// Four routes start in one grid cell: one cluster; the fifth is a POI of its own.
		assertTrue(Host.idleUntil(shown(1, 1), 20000));
		// The tile's count of 4 matches the four routes that the comment above places in one cell.
		assertEquals(4, ((ClusterOverlayItem) clusters.getItem(0)).getTile().count);
		map.getController().setZoom(13);
		assertTrue(Host.idleUntil(shownPoi("Spree loop"), 20000));
	}

	@Test
	public void aCategoryFilterChangesWhatIsShown() throws Exception {
		centreAt(9);
		assertTrue(Host.idleUntil(shown(1, 1), 20000));
		menu(R.id.menu_search);
		Spinner categories = find(activity.findViewById(R.id.filterlist), Spinner.class);
		// There is no break, so the last entry with that text is selected; with none, the
		// selection stays and the wait below times out.
		for (int i = 0; i < categories.getCount(); i++) {
			if ("Road".equals(categories.getItemAtPosition(i).toString())) {
				categories.setSelection(i);
			}
		}
		// Only the two road routes are left: too few for a cluster, so both show as POIs.
		assertTrue(Host.idleUntil(shownPoi("Spree loop"), 20000));
		assertTrue(shownPoi("Canal ride").call());
		assertFalse(shownPoi("Park tour").call());
		// The filter turned off again: all routes are back.
		for (int i = 0; i < categories.getCount(); i++) {
			if ("All categories".equals(categories.getItemAtPosition(i).toString())) {
				categories.setSelection(i);
			}
		}
		assertTrue(Host.idleUntil(shown(1, 1), 20000));
	}

	/**
	 * Filled by onEvent while this test is registered; greenrobot EventBus posts a
	 * SubscriberExceptionEvent when a subscriber throws.
	 */
	final java.util.List<SubscriberExceptionEvent> failures = new ArrayList<SubscriberExceptionEvent>();

	public void onEvent(SubscriberExceptionEvent event) {
		failures.add(event);
	}

	@Test
	public void changedSettingsBeforeAnyTapAreTakenInByTheMap() throws Exception {
		centreAt(13);
		assertTrue(Host.idleUntil(shownPoi("Spree loop"), 20000));
		// Registered only after the POIs are shown, so only failures caused by the posted event
		// are caught; unregistering in finally keeps this object off the shared default bus for
		// later tests.
		EventBus.getDefault().register(this);
		try {
			// What the settings screen posts when the distance unit changes.
			EventBus.getDefault().post(new DataChangedEvent());
			// Gives the main thread 200 ms to deliver the event and any failure it causes.
			Host.idle(200);
		} finally {
			EventBus.getDefault().unregister(this);
		}
		assertTrue(failures.isEmpty());
	}

	@Test
	public void aPoiTapOpensItsCalloutAndTheCalloutDrawsTheRoute() throws Exception {
		centreAt(13);
		assertTrue(Host.idleUntil(shownPoi("Spree loop"), 20000));
		// Stays null if no POI has remote id 101, and the projection call below would then throw.
		POIOverlayItem item = null;
		for (int i = 0; i < pois.size(); i++) {
			if (((POIOverlayItem) pois.getItem(i)).getPOI().remoteId == 101) {
				item = (POIOverlayItem) pois.getItem(i);
			}
		}
		// The item's map-pixel point minus the map pixel of the screen's top-left gives view
		// coordinates: a point at (1000, 800) with the origin at (900, 700) is tapped at (100,
		// 90), 10 px above the point.
		Point at = map.getProjection().toMapPixels(item.getPoint(), null);
		Point origin = map.getProjection().toMapPixels(map.getProjection().fromPixels(0, 0), null);
		tap(map, at.x - origin.x, at.y - origin.y - 10);
		final MapMarkerView callout = findShown(map, item.getPOI().title);
		assertTrue(callout != null);
		assertTrue(Host.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for the cached POI 101 to get its clusterPoints; a missing entry throws
				// inside the poll, and an entry of another type fails the cast.
				return ((RoutePointOfInterest) ImageCache.markerCache.get(101)).clusterPoints != null;
			}
		}, 20000));
		// The callout is clicked only after the points arrived, so the check below can expect a
		// MyPathOverlay among the map's overlays.
		callout.findViewById(com.sybevo.polaris.R.id.polaris__callout).performClick();
		boolean path = false;
		for (Overlay overlay : map.getOverlays()) {
			// The OR accumulates, so a single MyPathOverlay anywhere in the list is enough.
			path |= overlay instanceof MyPathOverlay;
		}
		assertTrue(path);
	}

	@Test
	public void aPlaceSearchWithoutResultsShowsItsBanner() throws Exception {
		// Runs without centreAt; the search only needs the page opened in setup.
		menu(R.id.menu_search);
		EditText search = (EditText) activity.findViewById(R.id.searchtext);
		search.setText("Nowhere at all");
		// Simulates the keyboard's search action instead of a button press.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(Host.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.getString(R.string.geocoder_noresults).equals(
						((TextView) activity.findViewById(R.id.errortitle)).getText().toString());
			}
		}, 20000));
	}

	/** The visible-points screen lists a POI of this title. */
	static Callable<Boolean> lists(final ActivityController<VisiblePointsActivity> visible, final String title) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ListsTest.titles(((AbsListView) visible.get().findViewById(android.R.id.list)).getAdapter()).contains(title);
			}
		};
	}

	@Test
	public void theListOfTheMapsVisiblePointsSurvivesRecreation() throws Exception {
		centreAt(13);
		assertTrue(Host.idleUntil(shownPoi("Spree loop"), 20000));
		// Gives the map 500 ms more after the POI appears before the list is asked for.
		Host.idle(500);
		menu(R.id.list);
		// Robolectric records the started intent instead of starting the screen, so the test
		// launches it itself with that intent.
		Intent list = shadowOf(activity).getNextStartedActivity();
		assertEquals(VisiblePointsActivity.class.getName(), list.getComponent().getClassName());
		final ActivityController<VisiblePointsActivity> visible = Host.launch(VisiblePointsActivity.class, list);
		assertTrue(Host.idleUntil(lists(visible, "Spree loop"), 20000));
		// Recreated twice without the map's list event: restored from the saved ids each time.
		for (int i = 0; i < 2; i++) {
			// Without the sticky events the recreated screen can only restore from its saved ids;
			// the second pass checks that the restored ids are saved again.
			EventBus.getDefault().removeAllStickyEvents();
			visible.recreate();
			assertTrue(Host.idleUntil(lists(visible, "Spree loop"), 20000));
		}
		// Destroyed here because stop() only tears down the map's controller.
		visible.pause().stop().destroy();
	}

	@Test
	public void clusterTilesAreReadUnderTwoFiltersAndWithoutReadableItems() throws Exception {
		// A stored tile of two filters is found by a request with the same two filters. The tiles
		// here are of a zoom that the map tests don't show.
		PoiCluster stored = new PoiCluster();
		// Zoom 3 and tile 7/7 keep this row apart from the tiles the map tests read.
		stored.tileX = "7";
		stored.tileY = "7";
		stored.zoom = 3;
		stored.count = 1;
		stored.latitude = 52.5;
		stored.longitude = 13.4;
		stored.corner1 = stored.corner2 = new GeoPoint(52.5, 13.4);
		ClusterItem item = new ClusterItem();
		item.remoteId = 101;
		item.resource = "other";
		stored.items = new ArrayList();
		stored.items.add(item);
		// The filter string joins the category and rating params with a comma; the request below
		// must produce the same pair to find this row.
		stored.activeFilters = QueryBuilder.categoryParam("2") + "," + QueryBuilder.ratingParam(true);
		ImageCache.getExistingInstance().getWritableDb().insert("clusters", null, PoiCluster.toContentValues(stored));
		// The request's corners (53, 13) and (52, 14) enclose the stored point (52.5, 13.4).
		TileDatabaseRequest request = new TileDatabaseRequest(new GeoPoint(53.0, 13.0), new GeoPoint(52.0, 14.0), 3);
		request.setCategory("2");
		request.setOnlyTheBest(true);
		// get(0) throws if no tile matched the filters.
		PoiCluster read = (PoiCluster) request.loadClusters().tiles.get(0);
		assertEquals(101, ((ClusterItem) read.items.get(0)).remoteId);

		// A sent tile without a readable item is left out; the others stay.
		String tile = "{\"x\":\"%s\",\"y\":\"1\",\"count\":1,\"lat\":52.5,\"lng\":13.4,\"offset\":[1,1],\"bounds\":[52.5,13.4,52.5,13.4],\"items\":[%s]}";
		String sent = "[" + String.format(tile, "1", "{\"resource\":\"other\",\"lat\":52.5,\"lng\":13.4,\"id\":101,\"remoteid\":101}")
				+ "," + String.format(tile, "2", "") + "]";
		// tilesUrl is reached by reflection and pointed at an answer of the JSON above; it is set
		// back in finally so later tests read the usual tiles.
		Field url = SettingManager.getExistingInstance().poiSettings.getClass().getDeclaredField("tilesUrl");
		url.setAccessible(true);
		Object given = url.get(SettingManager.getExistingInstance().poiSettings);
		url.set(SettingManager.getExistingInstance().poiSettings, Host.answering(200, sent));
		try {
			TileNetworkRequest network = new TileNetworkRequest(new GeoPoint(52.5, 13.4), 3, 300, 300, 0, "other");
			assertEquals(1, network.fetchTiles().tiles.size());
		} finally {
			url.set(SettingManager.getExistingInstance().poiSettings, given);
		}
	}

	@Test
	public void aListOpenedWithoutArgumentsShowsTheMapsVisiblePoints() throws Exception {
		centreAt(13);
		assertTrue(Host.idleUntil(shownPoi("Spree loop"), 20000));
		Host.idle(500);
		// A bare intent with no extras: the list must take the map's points without being passed
		// them.
		final ActivityController<VisiblePointsActivity> visible = Host.launch(VisiblePointsActivity.class,
				new Intent(activity, VisiblePointsActivity.class));
		assertTrue(Host.idleUntil(lists(visible, "Spree loop"), 20000));
		visible.pause().stop().destroy();
	}

	@Test
	public void anEmptyFilterGroupSurvivesRecreation() throws Exception {
		// Adds an empty filter group under bikemap; it is removed in finally so the group does not
		// stay in the settings object after this test.
		java.util.HashMap filters = SettingManager.getExistingInstance().poiSettings.resources.get("bikemap").filters;
		filters.put("ground", new java.util.HashMap());
		try {
			for (int i = 0; i < 2; i++) {
				controller.recreate();
				// recreate() makes a new activity, so the field is refreshed for each wait and
				// check.
				activity = controller.get();
				assertTrue(Host.idleUntil(Host.page(activity, NewMapViewFragment.class), 20000));
			}
		} finally {
			filters.remove("ground");
		}
	}
}
