/*
 * Tests of the web row, the settings screen, deep links and the about screen. Setup starts the
 * host and registers the test on the default EventBus, where onEvent counts DataChangedEvents in
 * changes. Each test may set controller to the screen it launches, and teardown unregisters and
 * destroys that screen. deepLink runs only UrlViewActivity's onCreate and returns the intent that
 * screen started, so the routing of a link is checked without opening its target.
 */
package com.fennovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.webkit.WebView;

import com.fennovo.activities.AboutActivity;
import com.fennovo.activities.FennovoActivity;
import com.fennovo.activities.LicenseActivity;
import com.fennovo.activities.PreferencesActivity;
import com.fennovo.activities.RouteActivity;
import com.fennovo.activities.UrlViewActivity;
import com.fennovo.event.DataChangedEvent;
import com.fennovo.fragments.UrlViewFragment;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Web pages, settings and deep links. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
	/**
	 * Reset with each new test instance and only filled while registered, between setup and
	 * teardown.
	 */
	final List<Object> changes = new ArrayList<Object>();
	ActivityController<?> controller;

	public void onEvent(DataChangedEvent event) {
		changes.add(event);
	}

	@Before
	public void start() throws Exception {
		Host.start();
		EventBus.getDefault().register(this);
	}

	@After
	public void stop() {
		EventBus.getDefault().unregister(this);
		// The deep-link test never sets controller, so there is nothing to tear down then.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void aWebRowLoadsItsUrlAndOutsideLinksLeaveTheWebView() throws Exception {
		controller = Host.launch(FennovoActivity.class, null);
		final FennovoActivity activity = (FennovoActivity) controller.get();
		// Clicking the sidebar row should put a UrlViewFragment into R.id.content.
		MainScreenTest.row(activity, "News").performClick();
		assertTrue(Host.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof UrlViewFragment
						&& activity.findViewById(android.R.id.content).findViewById(android.R.id.content) != null;
			}
		}, 20000));
		WebView web = MapTest.find(activity.getSupportFragmentManager().findFragmentById(R.id.content).getView(), WebView.class);
		assertEquals("http://127.0.0.1:18765/web/", shadowOf(web).getLastLoadedUrl());
		// A page on the app's own web host stays in the WebView (false); an outside link is taken
		// over (true) and started as a view intent, checked next.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:18765/web/news.html"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.example.org/elsewhere"));
		Intent outside = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("http://www.example.org/elsewhere", outside.getDataString());

		// The page opens a window, then the screen turns.
		final List<WebView> opened = new ArrayList<WebView>();
		// Follows WebView's window-creation contract: the chrome client puts the new WebView into
		// the message's WebViewTransport and sends the message, whose main-looper handler records
		// it.
		Message window = Message.obtain(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				opened.add(((WebView.WebViewTransport) message.obj).getWebView());
			}
		}, 0, web.new WebViewTransport());
		// Not a dialog, and started by a user gesture.
		shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, window);
		assertTrue(Host.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return opened.size() == 1;
			}
		}, 20000));
		// After the recreation the window must come back as the fragment tagged webviewDialog in
		// the new activity.
		controller.recreate();
		assertTrue(Host.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((FennovoActivity) controller.get()).getSupportFragmentManager().findFragmentByTag("webviewDialog") != null;
			}
		}, 20000));
	}

	@Test
	public void aUnitChangeUpdatesItsSummaryAndPostsDataChanged() throws Exception {
		controller = Host.launch(PreferencesActivity.class, null);
		ListPreference unit = (ListPreference) ((PreferencesActivity) controller.get()).findPreference("pref_disunit");
		assertEquals("Kilometres", unit.getSummary().toString());
		// Setting "feet" must change the summary to "Miles" and post exactly one DataChangedEvent,
		// which changes counts.
		unit.setValue("feet");
		assertEquals("Miles", unit.getSummary().toString());
		assertEquals(1, changes.size());
	}

	Intent deepLink(String path) {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.fennovo.example" + path));
		// finish() in onCreate: the system calls neither onStart nor onResume.
		UrlViewActivity activity = Robolectric.buildActivity(UrlViewActivity.class, link).create().get();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void aDeepLinkWithAnIdOpensThatRouteAndABadPathTheMainScreen() throws Exception {
		// "/bikemap/101" opens RouteActivity with remoteID 101, "/en/route/102-hills" yields 102
		// from its last segment, and a path that fits neither opens FennovoActivity.
		Intent route = deepLink("/bikemap/101");
		assertEquals(RouteActivity.class.getName(), route.getComponent().getClassName());
		assertEquals(101, route.getIntExtra("remoteID", 0));
		assertEquals(102, deepLink("/en/route/102-hills").getIntExtra("remoteID", 0));
		assertEquals(FennovoActivity.class.getName(), deepLink("/a/b/c/d").getComponent().getClassName());
	}

	@Test
	public void aboutShowsTheVersionAndOpensTheLicences() throws Exception {
		controller = Host.launch(AboutActivity.class, null);
		AboutActivity about = (AboutActivity) controller.get();
		assertEquals("1.0", about.findPreference("pref_bv").getSummary().toString());
		Preference licences = about.findPreference("pref_osl");
		// The listener is called directly, which starts the licence screen without a click.
		licences.getOnPreferenceClickListener().onPreferenceClick(licences);
		Intent started = shadowOf(about).getNextStartedActivity();
		assertEquals(LicenseActivity.class.getName(), started.getComponent().getClassName());
		// setup() takes the licence screen through create, start, resume and visible.
		LicenseActivity licence = Robolectric.buildActivity(LicenseActivity.class, started).setup().get();
		// The licence WebView is expected as the first child of the content view.
		WebView page = (WebView) ((android.view.ViewGroup) licence.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/licenses.html", shadowOf(page).getLastLoadedUrl());
	}
}
