/*
 * Launches FennovoActivity before each test and waits for the route map page, then works the
 * sidebar through its rows, which carry their titles as the R.id.selectorTag tag. row(activity,
 * title) is also used by ListsTest and LoginTest; since rows keeps only shown views, the menu must
 * be open for a row to be found. Other tests check the intents rows start, recreation, location
 * listener registration and the reading of a POI resource's filters.
 */
package com.fennovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fennovo.activities.CreatePOIActivity;
import com.fennovo.activities.FennovoActivity;
import com.fennovo.activities.LoginActivity;
import com.fennovo.core.LocationTracker;
import com.fennovo.core.SettingManager;
import com.fennovo.data.model.PoiSettings;
import com.fennovo.fragments.NearbyViewFragment;
import com.fennovo.fragments.NewMapViewFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The start: the sidebar built from the config and the pages it opens. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	ActivityController<FennovoActivity> controller;
	FennovoActivity activity;

	@Before
	public void start() throws Exception {
		Host.start();
		controller = Host.launch(FennovoActivity.class, null);
		activity = controller.get();
		// setup resumes the activity, but the first page arrives later; the wait's result is not
		// checked.
		Host.idleUntil(Host.page(activity, NewMapViewFragment.class), 20000);
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
	}

	/**
	 * Reads the activity field when called, so after a recreation it checks the new instance.
	 */
	Callable<Boolean> page(final Class<? extends Fragment> type) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.content);
				return type.isInstance(page) && page.getView() != null;
			}
		};
	}

	/** The sidebar rows, by their selector tag (the title). */
	static List<View> rows(View root) {
		// Depth-first with parents before children, so rows come in view-tree order and the first
		// entry is the topmost row.
		List<View> rows = new ArrayList<View>();
		// isShown is false when the view or any ancestor is hidden, so rows of a closed menu or of
		// a hidden sub-list are skipped.
		if (root.getTag(R.id.selectorTag) != null && root.isShown()) {
			rows.add(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				rows.addAll(rows(((ViewGroup) root).getChildAt(i)));
			}
		}
		return rows;
	}

	View row(String title) {
		return row(activity, title);
	}

	static View row(FennovoActivity activity, String title) {
		for (View row : rows(activity.getSlidingMenu())) {
			// The first row with the title wins, so a later row with the same title is never
			// returned.
			if (title.equals(row.getTag(R.id.selectorTag))) {
				return row;
			}
		}
		// An AssertionError fails the calling test just as a failed assert does.
		throw new AssertionError("no row " + title);
	}

	@Test
	public void startOpensTheMenuWithTheConfigRowsAndTheFirstPage() throws Exception {
		List<String> titles = new ArrayList<String>();
		for (View row : rows(activity.getSlidingMenu())) {
			titles.add((String) row.getTag(R.id.selectorTag));
		}
		// Rows keep the config's order, so the first one is Route map.
		assertEquals("Route map", titles.get(0));
		assertTrue(titles.contains("My routes"));
		assertTrue(titles.contains("Hotspots"));
		assertTrue(titles.contains("Support"));
		// At start the menu is open while the map page is already behind it.
		assertTrue(activity.getSlidingMenu().isMenuShowing());
		assertTrue(Host.page(activity, NewMapViewFragment.class).call());
		assertEquals("Route map", activity.getSupportActionBar().getTitle());
	}

	@Test
	public void aRowTapClosesTheMenuAndShowsItsPageWithItsTitle() throws Exception {
		row("Nearby routes").performClick();
		assertTrue(Host.idleUntil(Host.page(activity, NearbyViewFragment.class), 20000));
		assertFalse(activity.getSlidingMenu().isMenuShowing());
		assertEquals("Nearby routes", activity.getSupportActionBar().getTitle());
	}

	@Test
	public void aRowWithSubPointsOpensItsListAndBackReturns() throws Exception {
		row("Hotspots").performClick();
		Host.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The labeled back button exists only while a sub-list is shown.
				return activity.findViewById(R.id.labeledBackbutton) != null;
			}
		}, 20000);
		assertEquals("Hotspots", ((Button) activity.findViewById(R.id.labeledBackbutton)).getText().toString());
		// Called for its throw: the sub-list's row must be shown.
		row("Hotspots nearby");
		// The back key is sent straight to the activity's onKeyUp.
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(Host.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.findViewById(R.id.labeledBackbutton) == null;
			}
		}, 20000));
		// The top-level row must be shown again after going back.
		row("Route map");
	}

	@Test
	public void rowsThatLeaveTheAppStartTheirScreens() throws Exception {
		row("Rate this app").performClick();
		// getNextStartedActivity removes and returns the most recent start.
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.fennovo", market.getDataString());
		// Not logged in: the editor opens with the login screen on top (the latest started comes first).
		row("Add a place").performClick();
		// The first call returns the login screen, the second the editor started before it.
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(CreatePOIActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aWebsiteRowThatNoAppOpensShowsAnError() throws Exception {
		// With checkActivities(true) startActivity throws when no activity resolves the intent,
		// and the app must turn that into the error banner.
		shadowOf(activity.getApplication()).checkActivities(true);
		row("Website").performClick();
		// 200 ms of looper time, four passes.
		Host.idle(200);
		assertEquals(activity.getString(R.string.error), ((TextView) activity.findViewById(R.id.errortitle)).getText().toString());
	}

	@Test
	public void theSelectedPageAndRowAreKeptAcrossRecreation() throws Exception {
		row("Nearby routes").performClick();
		assertTrue(Host.idleUntil(Host.page(activity, NearbyViewFragment.class), 20000));
		// recreate saves the instance state, destroys the activity and builds a new one from that
		// state.
		controller.recreate();
		activity = controller.get();
		assertTrue(Host.idleUntil(Host.page(activity, NearbyViewFragment.class), 20000));
		// Opened without animation so the rows are shown and row can find them.
		activity.getSlidingMenu().showMenu(false);
		assertTrue(row("Nearby routes").isSelected());
		assertFalse(row("Route map").isSelected());
	}

	@Test
	public void locationUpdatesGoOnAfterAPauseAndWhileAProviderIsOn() throws Exception {
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Pause and resume must leave the tracker registered, not removed on pause only.
		controller.pause().resume();
		assertTrue(shadowOf(manager).getLocationUpdateListeners().contains(LocationTracker.getInstance(activity)));
		// The network goes off, on and off again while GPS stays on: no warning.
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Host.idle(500);
		// The no-location warning must not show while GPS is on.
		assertFalse(activity.getString(R.string.location_nolocation).equals(
				((TextView) activity.findViewById(R.id.errortitle)).getText().toString()));
	}

	@Test
	public void aResourceWithEmptyFiltersIsRead() throws Exception {
		// A category with an empty map must be read as an empty filter for that key.
		PoiSettings.PoiResource resource = new PoiSettings.PoiResource(new JSONObject(
				"{\"markerName\":\"x\",\"tintClusterImage\":0,\"numberForBigImage\":5,\"filters\":{\"category\":{}}}"),
				"x", SettingManager.getExistingInstance());
		assertTrue(resource.filters.get("category").isEmpty());
		// No keys at all must give an empty filter map.
		resource = new PoiSettings.PoiResource(new JSONObject(
				"{\"markerName\":\"x\",\"tintClusterImage\":0,\"numberForBigImage\":5,\"filters\":{}}"),
				"x", SettingManager.getExistingInstance());
		assertTrue(resource.filters.isEmpty());
	}
}
