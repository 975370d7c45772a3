/*
 * Launches DetailActivity with only a remote id and the "bikemap" options extra, then runs the
 * looper through Host.idleUntil until the WebView's last loaded HTML holds what the server
 * answered. Checks are substring matches on that HTML, read from the WebView shadow rather than
 * rendered. Each test gets the shared StubServer from Host.start, and the one controller field is
 * destroyed after the test. Two tests need no activity: one calls POINetworkRequest against a
 * seeded cache, and one drives a ControlableScrollView with synthetic touches.
 */
package com.fennovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.fennovo.activities.DetailActivity;
import com.fennovo.core.ImageCache;
import com.fennovo.core.LocationTracker;
import com.fennovo.core.SettingManager;
import com.fennovo.model.PointOfInterest;
import com.fennovo.model.RoutePointOfInterest;
import com.fennovo.requests.POINetworkRequest;
import com.fennovo.stubserver.StubServer;
import com.fennovo.views.ControlableScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** A POI's detail page, opened by its id alone (as a deep link or a list does without content). */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {
	/**
	 * Kept for its recorded feedback, which the pointDoesNotWork test reads.
	 */
	StubServer server;
	/**
	 * Set by open and null in tests that never open a page, which is why stop checks it first.
	 */
	ActivityController<DetailActivity> controller;
	DetailActivity activity;

	/**
	 * Host.start also empties caches, geocoder places and sticky events, so every test begins
	 * without state left by an earlier one.
	 */
	@Before
	public void start() throws Exception {
		server = Host.start();
	}

	@After
	public void stop() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/**
	 * Each call replaces both fields, so a controller from an earlier open must be destroyed first
	 * or it stays alive past stop. Host.launch creates, starts and resumes the activity and makes
	 * its window the one drawn while idling.
	 */
	void open(int remoteId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
		intent.putExtra("remoteID", remoteId);
		intent.putExtra("options", "bikemap");
		controller = Host.launch(DetailActivity.class, intent);
		activity = controller.get();
	}

	/**
	 * Null until the activity has called loadDataWithBaseURL; only the latest load is kept, so
	 * HTML from an earlier load is gone once the page reloads.
	 */
	ShadowWebView.LoadDataWithBaseURL page() {
		// The WebView is looked up again on every call, so after a recreation the new activity's
		// view is read.
		WebView web = MapTest.find(activity.getWindow().getDecorView(), WebView.class);
		return shadowOf(web).getLastLoadDataWithBaseURL();
	}

	@Test
	public void aPoiOpenedByIdIsLoadedFromTheServerIntoItsPage() throws Exception {
		// Id 102 is the POI whose Mueggel hills content is asserted below.
		open(102);
		assertTrue(Host.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return page() != null;
			}
		}, 20000));
		assertTrue(page().data.contains("<h1>Mueggel hills</h1>"));
		assertTrue(page().data.contains("Steep forest paths in the east."));
		assertTrue(page().data.contains("http://www.example.org/mueggel"));
		// The title must come from the loaded POI, because the intent carries only the id.
		assertEquals("Mueggel hills", activity.getSupportActionBar().getTitle());
	}

	/**
	 * Waits for one heading, not just any page, so an earlier load with another title does not end
	 * the wait.
	 */
	Callable<Boolean> pageOf(final String title) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return page() != null && page().data.contains("<h1>" + title + "</h1>");
			}
		};
	}

	@Test
	public void thePageSurvivesRecreationBeforeAndAfterItLoaded() throws Exception {
		// Recreated before the content had loaded.
		open(103);
		// Recreated at once, while the first instance's request may still be open; the new
		// instance must still end with the Park tour page.
		controller.recreate();
		activity = controller.get();
		assertTrue(Host.idleUntil(pageOf("Park tour"), 20000));
		// Destroyed before the second open replaces the controller field, which stop would
		// otherwise never reach.
		controller.pause().stop().destroy();
		// Recreated after it had loaded from the server: title and place are kept.
		open(105);
		assertTrue(Host.idleUntil(pageOf("North hills"), 20000));
		// This time the content is already loaded, so the new instance must show it again and keep
		// the map where it was.
		controller.recreate();
		activity = controller.get();
		assertTrue(Host.idleUntil(pageOf("North hills"), 20000));
		// getLatitudeE6 is in millionths of a degree, so dividing by 1E6 gives degrees; the 0.1
		// delta accepts anything from 52.4 to 52.6.
		assertEquals(52.5, MapTest.find(activity.getWindow().getDecorView(), MapView.class).getMapCenter().getLatitudeE6() / 1E6, 0.1);
	}

	@Test
	public void aSecureLinkIsKeptAsItIs() throws Exception {
		open(104);
		assertTrue(Host.idleUntil(pageOf("Canal ride"), 20000));
		// The https scheme must reach the href unchanged, unlike the plain http link checked in
		// the first test.
		assertTrue(page().data.contains("href=\"https://www.example.org/canal\""));
	}

	@Test
	public void pointDoesNotWorkReachesTheServer() throws Exception {
		open(102);
		WebView web = MapTest.find(activity.getWindow().getDecorView(), WebView.class);
		// The client handles the native: scheme itself and returns true, so the WebView loads
		// nothing; it is called before the content has loaded, so the report must not depend on
		// the page.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "native:pointDoesNotWork"));
		assertTrue(Host.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !server.feedback.isEmpty();
			}
		}, 20000));
		// The body must pair the id from the intent with works false, in exactly this field order.
		assertEquals("{\"id\":102,\"works\":false}", server.feedback.get(0).toString());
	}

	@Test
	public void anUnknownIdShowsTheErrorBanner() throws Exception {
		open(999);
		final TextView subtitle = (TextView) activity.findViewById(R.id.errorsubtitle);
		assertTrue(Host.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Compared with the string resource rather than literal text, so the check follows
				// whatever the resources say.
				return activity.getString(R.string.detail_error).equals(subtitle.getText().toString());
			}
		}, 20000));
	}

	@Test
	public void aCachedPoiWithoutContentIsAskedForAgainAndListedOnce() throws Exception {
		// Both singletons are created from the application context, as no activity in this test
		// does it.
		SettingManager.getInstance(RuntimeEnvironment.getApplication());
		LocationTracker.getInstance(RuntimeEnvironment.getApplication());
		RoutePointOfInterest cached = new RoutePointOfInterest();
		cached.remoteId = 102;
		cached.title = "Mueggel hills";
		// The cached entry has a title but no content, so the request must still fetch 102 from
		// the server.
		ImageCache.markerCache.put(102, cached);
		List<PointOfInterest> result = new POINetworkRequest(Arrays.asList(102), "bikemap").loadPois().items;
		// One item: the fetched POI must not be listed beside the cached one.
		assertEquals(1, result.size());
		assertTrue(result.get(0).content.contains("Steep forest paths"));
	}

	@Test
	public void theDisabledPageScrollsNot() throws Exception {
		// The page's scroll view, off while the map is in use; a drag over content that takes no touches.
		ControlableScrollView scroll = new ControlableScrollView(RuntimeEnvironment.getApplication());
		View content = new View(RuntimeEnvironment.getApplication());
		// Content 1000 px tall in a 200 px viewport leaves 800 px to scroll, so an enabled view
		// would move under this drag.
		content.setMinimumHeight(1000);
		scroll.addView(content, new ViewGroup.LayoutParams(100, 1000));
		scroll.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		scroll.layout(0, 0, 100, 200);
		scroll.setEnabled(false);
		// All events share one down time, with event times 50 ms apart as in a real gesture.
		long now = SystemClock.uptimeMillis();
		scroll.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 150, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 50, 100, 0));
		// The drag goes from y 150 to y 20, 130 px upward in total, well past the touch slop.
		scroll.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 50, 20, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, 50, 20, 0));
		assertEquals(0, scroll.getScrollY());
	}
}
