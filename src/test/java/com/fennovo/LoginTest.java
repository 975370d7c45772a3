/*
 * Registers itself on the default EventBus so LoggedInEvent and LoginEvent posts land in its
 * lists, then drives LoginActivity, FennovoActivity and RouteActivity against the server. Results
 * are checked in the default SharedPreferences, in the sidebar badge and in the My routes list.
 * Every activity launched goes into controllers, and stop unregisters from the bus before
 * destroying them. A stored login is the user name plus the MD5 hex of a fixed prefix joined with
 * the password, and two tests write prefs that way to start logged in. Settings fields pointed at
 * other servers are restored in finally blocks, as the settings object is shared.
 */
package com.fennovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fennovo.activities.FennovoActivity;
import com.fennovo.activities.LoginActivity;
import com.fennovo.activities.RouteActivity;
import com.fennovo.core.MapHelper;
import com.fennovo.core.SettingManager;
import com.fennovo.data.model.LoginSettings;
import com.fennovo.event.LoggedInEvent;
import com.fennovo.event.LoginEvent;
import com.fennovo.fragments.MyRoutesFragment;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Login against the stand-in server, the route collection and logout. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * One entry per LoggedInEvent posted while this test is registered.
	 */
	final List<Object> loggedIn = new ArrayList<Object>();
	/**
	 * Destroyed in stop in launch order.
	 */
	final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();
	SharedPreferences prefs;

	/**
	 * States in post order; a test clears it between two logins so that an earlier end state
	 * doesn't count.
	 */
	final List<LoginEvent.State> loginStates = new ArrayList<LoginEvent.State>();

	/**
	 * EventBus delivers by parameter type to public methods named onEvent.
	 */
	public void onEvent(LoggedInEvent event) {
		loggedIn.add(event);
	}

	public void onEvent(LoginEvent event) {
		loginStates.add(event.state);
	}

	/**
	 * Either end state ends the wait, so a failure returns early too; callers then assert which
	 * state came.
	 */
	Callable<Boolean> loginEnded() {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return loginStates.contains(LoginEvent.State.Failed) || loginStates.contains(LoginEvent.State.Successful);
			}
		};
	}

	@Before
	public void start() throws Exception {
		Host.start();
		// The file where the app keeps pref_username and pref_password.
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		EventBus.getDefault().register(this);
	}

	@After
	public void stop() {
		EventBus.getDefault().unregister(this);
		for (ActivityController<?> controller : controllers) {
			controller.pause().stop().destroy();
		}
	}

	<T extends android.app.Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Host.launch(type, intent);
		controllers.add(controller);
		return controller.get();
	}

	/**
	 * Fills both fields and taps login without waiting; the request is completed by the caller's
	 * idleUntil.
	 */
	LoginActivity login(String user, String password) {
		LoginActivity activity = launch(LoginActivity.class, null);
		((EditText) activity.findViewById(R.id.username)).setText(user);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.login).performClick();
		return activity;
	}

	@Test
	public void aLoginWithTheServersUserStoresItAndPostsLoggedIn() throws Exception {
		final LoginActivity activity = login("anna", "secret");
		assertTrue(Host.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The login screen finishing itself is the sign of success here.
				return activity.isFinishing();
			}
		}, 20000));
		assertEquals("anna", prefs.getString("pref_username", null));
		// The stored password is the MD5 hex of the fixed prefix joined with the password, not the
		// password as typed.
		assertEquals(MapHelper.md5Hex("SALT_PLACEHOLDER" + "secret"), prefs.getString("pref_password", null));
		// Exactly one LoggedInEvent, no duplicate post.
		assertEquals(1, loggedIn.size());
	}

	@Test
	public void aWrongPasswordFailsWithItsBannerAndStoresNothing() throws Exception {
		final LoginActivity activity = login("anna", "wrong");
		final TextView banner = (TextView) activity.findViewById(R.id.errortitle);
		assertTrue(Host.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.getString(R.string.login_failed).equals(banner.getText().toString());
			}
		}, 20000));
		// A failure leaves no user name stored and the screen open.
		assertFalse(prefs.contains("pref_username"));
		assertFalse(activity.isFinishing());
		assertTrue(loggedIn.isEmpty());
	}

	@Test
	public void answersThatAreNoSuccessFailTheLogin() throws Exception {
		// The URLs are read first so the finally block can put them back.
		LoginSettings settings = SettingManager.getInstance(RuntimeEnvironment.getApplication()).loginSettings;
		String collection = settings.routeCollectionUrl;
		String register = settings.registerFacebookUserUrl;
		try {
			// A refusal without an error key.
			settings.routeCollectionUrl = Host.answering(403, "{\"message\":\"refused\"}");
			// Answering the collection URL with 403 must be enough to end this login without
			// success.
			login("anna", "secret");
			assertTrue(Host.idleUntil(loginEnded(), 20000));
			assertFalse(loginStates.contains(LoginEvent.State.Successful));

			// A Facebook user whose registration the server answers with another status than OK.
			settings.routeCollectionUrl = collection;
			// HTTP 200 with a status other than OK in the body must still fail.
			settings.registerFacebookUserUrl = Host.answering(200, "{\"status\":\"ERROR\",\"message\":\"taken\"}");
			// Cleared so that the first login's Failed state doesn't end the second wait at once.
			loginStates.clear();
			launch(LoginActivity.class, null).findViewById(R.id.loginFacebook).performClick();
			assertTrue(Host.idleUntil(loginEnded(), 20000));
			assertFalse(loginStates.contains(LoginEvent.State.Successful));
			assertFalse(prefs.contains("pref_username"));
		} finally {
			settings.routeCollectionUrl = collection;
			settings.registerFacebookUserUrl = register;
			// Any Facebook session the click opened is closed, so later tests don't start signed
			// in.
			if (com.facebook.Session.getActiveSession() != null) {
				com.facebook.Session.getActiveSession().closeAndClearTokenInformation();
			}
		}
	}

	@Test
	public void aRouteAddedToTheCollectionShowsInMyRoutesWithTheBadgeAndLogoutHidesThem() throws Exception {
		// commit writes synchronously, so the activity launched next already finds a logged-in
		// user.
		prefs.edit().putString("pref_username", "anna").putString("pref_password", MapHelper.md5Hex("SALT_PLACEHOLDER" + "secret")).commit();
		final FennovoActivity main = launch(FennovoActivity.class, null);
		MainScreenTest.row(main, "My routes").performClick();
		final TextView badge = (TextView) main.findViewById(R.id.count);
		assertTrue(Host.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Before any change the server's collection holds one route, Spree loop.
				return "1".equals(badge.getText().toString()) && myRoutes(main).contains("Spree loop");
			}
		}, 20000));

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteActivity.class);
		intent.putExtra("remoteID", 103);
		intent.putExtra("options", "bikemap");
		RouteActivity route = launch(RouteActivity.class, intent);
		// One second of looper time, 20 passes, for the route screen to load before the star is
		// set.
		Host.idle(1000);
		((CheckBox) route.findViewById(R.id.star)).setChecked(true);
		// Starring route 103 on one screen must raise the badge to 2 and list Park tour in My
		// routes on the other.
		assertTrue(Host.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "2".equals(badge.getText().toString()) && myRoutes(main).contains("Park tour");
			}
		}, 20000));

		Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.content);
		// The page's handler is called directly with a fake item, without building its menu.
		page.onOptionsItemSelected(new RoboMenuItem(R.id.logout));
		Host.idle(500);
		// Logout hides the badge, shows the not-logged-in view and removes the stored user name.
		assertEquals(View.GONE, badge.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.notloggedin).getVisibility());
		assertFalse(prefs.contains("pref_username"));
	}

	@Test
	public void aUserNameWithASpaceCollectsAndAChangeThatFailsIsTakenBack() throws Exception {
		// The space must not stop the collection request, or the starred route below never
		// appears.
		prefs.edit().putString("pref_username", "anna lena").putString("pref_password", MapHelper.md5Hex("SALT_PLACEHOLDER" + "secret")).commit();
		final FennovoActivity main = launch(FennovoActivity.class, null);
		MainScreenTest.row(main, "My routes").performClick();
		final TextView badge = (TextView) main.findViewById(R.id.count);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteActivity.class);
		intent.putExtra("remoteID", 103);
		intent.putExtra("options", "bikemap");
		RouteActivity route = launch(RouteActivity.class, intent);
		Host.idle(1000);
		final CheckBox star = (CheckBox) route.findViewById(R.id.star);
		star.setChecked(true);
		assertTrue(Host.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Starring makes Park tour this user's only route, so the badge reads 1.
				return "1".equals(badge.getText().toString()) && myRoutes(main).contains("Park tour");
			}
		}, 20000));

		// The server can't be reached: the badge goes back to the confirmed count.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		String given = SettingManager.getExistingInstance().loginSettings.addToCollectionUrl;
		// Only the port part of the URL changes; host and path stay as configured.
		SettingManager.getExistingInstance().loginSettings.addToCollectionUrl = given.replace(":" + Host.PORT + "/", ":" + closed.getLocalPort() + "/");
		try {
			star.setChecked(false);
			// The failure, after RoboSpice's retries, sets the star back.
			assertTrue(Host.idleUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return star.isChecked();
				}
			}, 30000));
			// After the failure the badge shows the count the server confirmed, not the one the
			// unstar implied.
			assertEquals("1", badge.getText().toString());
		} finally {
			SettingManager.getExistingInstance().loginSettings.addToCollectionUrl = given;
		}
	}

	/**
	 * Empty unless the My routes page is shown with its view and a visible list, so a hidden list
	 * counts as no routes.
	 */
	static List<String> myRoutes(FennovoActivity main) {
		Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.content);
		if (!(page instanceof MyRoutesFragment) || page.getView() == null) {
			return new ArrayList<String>();
		}
		AbsListView list = (AbsListView) page.getView().findViewById(android.R.id.content);
		return list.getVisibility() == View.VISIBLE ? ListsTest.titles(list.getAdapter()) : new ArrayList<String>();
	}
}
