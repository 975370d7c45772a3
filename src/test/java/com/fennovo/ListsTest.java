/*
 * Opens the nearby and history pages through the sidebar rows of a newly launched FennovoActivity
 * and reads POIs straight from the list adapters. The nearby test makes the list believe its last
 * row is on screen by calling its private scroll listener, so further pages load without real
 * scrolling. The history test opens a POI from nearby, empties the in-memory POI cache and then
 * opens history to see what was stored.
 */
package com.fennovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fennovo.activities.FennovoActivity;
import com.fennovo.activities.RouteActivity;
import com.fennovo.fragments.HistoryFragment;
import com.fennovo.fragments.NearbyViewFragment;
import com.fennovo.core.ImageCache;
import com.fennovo.model.PointOfInterest;
import com.fennovo.model.RoutePointOfInterest;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The nearby list and the history, opened from the sidebar. The tests run as one app process, so
 * the fresh install comes first, before anything is opened.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ListsTest {
	/**
	 * Launched before every test and destroyed after it, so each test starts on a new main screen.
	 */
	ActivityController<FennovoActivity> controller;
	FennovoActivity activity;

	@Before
	public void start() throws Exception {
		Host.start();
		controller = Host.launch(FennovoActivity.class, null);
		activity = controller.get();
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
	}

	<T extends Fragment> T open(String row, final Class<T> type) throws Exception {
		// The wait's result is not checked: after a timeout the cast sees whatever page is there,
		// and null gives null.
		MainScreenTest.row(activity, row).performClick();
		Host.idleUntil(Host.page(activity, type), 20000);
		return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.content));
	}

	/**
	 * Every adapter item is cast to PointOfInterest, so the adapter must hold only those.
	 */
	static List<String> titles(ListAdapter adapter) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(((PointOfInterest) adapter.getItem(i)).title);
		}
		return titles;
	}

	/** What the list view tells its scroll listener when its last row is on screen. */
	static void reachEnd(AbsListView list) throws Exception {
		// The scroll listener sits in a private AbsListView field, so it is read by reflection and
		// called directly.
		java.lang.reflect.Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
		field.setAccessible(true);
		// First visible 0 with visible and total both equal to count says that every row, the last
		// included, is on screen.
		int count = list.getAdapter().getCount();
		((AbsListView.OnScrollListener) field.get(list)).onScroll(list, 0, count, count);
	}

	@Test
	public void nearbyShowsTheServersPoisNearestFirstAndLoadsMoreAtTheEnd() throws Exception {
		NearbyViewFragment nearby = open("Nearby routes", NearbyViewFragment.class);
		final AbsListView list = (AbsListView) nearby.getView().findViewById(android.R.id.content);
		// The far route comes only from the wider areas asked for at the list's end.
		assertTrue(Host.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Every pass claims the end again, so further areas are asked for until the far
				// route has arrived.
				reachEnd(list);
				return titles(list.getAdapter()).contains("Mueggel hills");
			}
		}, 20000));
		List<String> titles = titles(list.getAdapter());
		// The nearest route is first and the far one from the widest area is last.
		assertEquals("Spree loop", titles.get(0));
		assertEquals("Mueggel hills", titles.get(titles.size() - 1));
		// Distances never decrease down the list, the rows added by later loads included.
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			assertTrue(((PointOfInterest) list.getAdapter().getItem(i - 1)).distance <= ((PointOfInterest) list.getAdapter().getItem(i)).distance);
		}
		final TextView banner = (TextView) activity.findViewById(R.id.errortitle);
		assertTrue(Host.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Claiming the end after the last area has loaded must bring up the no-more
				// banner.
				reachEnd(list);
				return activity.getString(R.string.nearby_nomore).equals(banner.getText().toString());
			}
		}, 20000));
	}

	@Test
	public void historyListsAnOpenedPoiFirst() throws Exception {
		NearbyViewFragment nearby = open("Nearby routes", NearbyViewFragment.class);
		final AbsListView list = (AbsListView) nearby.getView().findViewById(android.R.id.content);
		Host.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// More than one row is needed so that position 1 exists.
				return list.getChildCount() > 1;
			}
		}, 20000);
		list.performItemClick(list.getChildAt(1), 1, 0);
		String opened = ((PointOfInterest) list.getAdapter().getItem(1)).title;
		// Robolectric records the start instead of opening the route screen, so any history entry
		// must come from the click itself.
		assertEquals(RouteActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Opened without animation, so the menu rows are shown and the History row can be found.
		activity.getSlidingMenu().showMenu(false);
		// What a new process has: no POI in memory, the history read from the database.
		ImageCache.markerCache.evictAll();
		HistoryFragment history = open("History", HistoryFragment.class);
		final AbsListView rows = (AbsListView) history.getView().findViewById(android.R.id.list);
		assertTrue(Host.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rows.getAdapter().getCount() > 0;
			}
		}, 20000));
		assertEquals(opened, titles(rows.getAdapter()).get(0));
		// routeLength read back above zero shows that the stored entry kept more than the title.
		assertTrue(((RoutePointOfInterest) rows.getAdapter().getItem(0)).routeLength > 0);
	}

	@Test
	public void aFreshInstallShowsAnEmptyHistory() throws Exception {
		HistoryFragment history = open("History", HistoryFragment.class);
		// The list's empty view, which the list shows only while the adapter has no rows.
		final TextView empty = (TextView) history.getView().findViewById(android.R.id.empty);
		assertTrue(Host.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return empty.isShown();
			}
		}, 20000));
		assertEquals(activity.getString(R.string.fragment_history_empty), empty.getText().toString());
	}
}
