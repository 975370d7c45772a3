/*
 * Base fragment that sets up the action bar and the host's sliding menu from its arguments bundle,
 * shows login or logout menu items, and keeps a request manager running only while the fragment is
 * started. onCreate reads "optionsmenu", "options" and "allowMainMenu", registers with the event
 * bus and sends an analytics screen view. onAttach applies a custom action bar color and icon.
 * onCreateOptionsMenu and init, which onStart calls, set the title, the up arrow and whether the
 * sliding menu can be swiped. The mSlideOnHome flag decides whether home opens the sliding menu or
 * pops the back stack, and whether the login menu exists at all; bus events then keep those items
 * in sync.
 */
package com.fennovo.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.fennovo.R;
import com.fennovo.activities.LoginActivity;
import com.fennovo.activities.PreferencesActivity;
import com.fennovo.activities.FennovoActivity;
import com.fennovo.core.ImageCache;
import com.fennovo.core.MapHelper;
import com.fennovo.core.MessageBanner;
import com.fennovo.core.SettingManager;
import com.fennovo.event.LoggedInEvent;
import com.fennovo.event.LoggedOutEvent;
import com.fennovo.services.FennovoService;

public class FennovoFragment extends SherlockFragment {
	private static final String TAG = "FennovoFragment";
	/**
	 * Set in onAttach only when the host is a FennovoActivity; otherwise it stays null, and the
	 * sliding-menu steps in onCreateOptionsMenu, init and onStart check for that.
	 */
	protected FennovoActivity mParent;
	protected String mOptions;
	/**
	 * Assigned together only when the base menu is inflated in onCreateOptionsMenu; the event
	 * handlers test mLogin for null and then use mLogout, relying on both being set at once.
	 */
	MenuItem mLogin;
	MenuItem mLogout;

	/**
	 * Becomes true when the arguments ask for "allowMainMenu"; nothing in this class sets it back
	 * to false.
	 */
	private boolean mSlideOnHome = false;

	/**
	 * Created in onCreate, started in onStart and asked to stop in onStop, so its requests run
	 * only between those calls.
	 */
	protected com.octo.android.robospice.SpiceManager mSpiceManager;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle arguments = getArguments();

		// With no arguments the fragment still gets an options menu; only an explicit
		// "optionsmenu" of false turns it off.
		setHasOptionsMenu(arguments == null || arguments.getBoolean("optionsmenu", true));

		if (arguments != null) {
			mOptions = arguments.getString("options");
			if (arguments.getBoolean("allowMainMenu", false)) {
				mSlideOnHome = true;
			}
		}

		// Pairs with unregister in onDestroy; the bus delivers LoggedInEvent and LoggedOutEvent to
		// the onEventMainThread methods below.
		EventBus.getDefault().register(this);
		com.inmobi.adtracker.androidsdk.AdTracker.getInstance().init(getActivity().getApplicationContext(),
		                                        SidebarFragment.ADDTRACKID);
		com.inmobi.adtracker.androidsdk.AdTracker.getInstance().reportDownloadGoal();

		mSpiceManager = new com.octo.android.robospice.SpiceManager(FennovoService.class);

		// The screen name is the runtime subclass's simple name, so each subclass reports under
		// its own name; onStart sends the same hit again.
		EasyTracker.getInstance(getActivity()).set("&cd", getClass().getSimpleName());
		EasyTracker.getInstance(getActivity()).send(MapBuilder.createAppView().build());

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		// mParent stays null when the host activity is not a FennovoActivity.
		if (getActivity() instanceof FennovoActivity) {
			mParent = (FennovoActivity) getActivity();
		}

		if (SettingManager.getInstance(activity).pageSettings.useCustomColor) {
			// -1 means no color was given, so a color whose int value is -1 (opaque white) cannot
			// be applied through this argument.
			if (getArguments() != null && getArguments().getInt("color", -1) != -1) {
				getSherlockActivity().getSupportActionBar()
						.setBackgroundDrawable(new ColorDrawable(getArguments().getInt("color")));
			}
		}

		if (SettingManager.getInstance(activity).pageSettings.useCustomIcon) {
			final String icon = getArguments() == null ? null : getArguments().getString("icon");

			if (icon != null) {
				// The icon argument becomes part of an asset path, e.g. "Map" gives
				// "Sidebar/SidebarIconMap.png", the same naming the sidebar uses for its rows.
				final Bitmap bitmap = ImageCache.getInstance(activity).loadBitmap(
						"Sidebar/SidebarIcon" + icon + ".png");
				getSherlockActivity().getSupportActionBar().setIcon(new BitmapDrawable(getResources(), bitmap));
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
			// Home opens the sliding menu when the main menu is allowed, otherwise it goes back
			// one fragment; either way the method returns true.
			if (mSlideOnHome) {
				mParent.getSlidingMenu().showMenu();
			} else {
				getFragmentManager().popBackStack();
			}
			break;

			default:
			// These branches still fall through to the superclass, so the returned value comes
			// from super even when an item was handled here.
			if (item.getItemId() == R.id.settings) {
				final Intent appSelector = new Intent(getActivity(), PreferencesActivity.class);
				startActivity(appSelector);
			} else if (item.getItemId() == R.id.login) {
				final Intent appSelector = new Intent(getActivity(), LoginActivity.class);
				startActivity(appSelector);
			} else if (item.getItemId() == R.id.logout) {
				MapHelper.logout(getActivity());

				MessageBanner.showResources(R.string.action_logged_out, -1, Toast.LENGTH_LONG);
			}

			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreateOptionsMenu(final com.actionbarsherlock.view.Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		final Bundle arguments = getArguments();

		if (arguments != null) {
			if (arguments.getBoolean("allowMainMenu", false)) {
				mSlideOnHome = true;
			}

			if (mParent != null) {
				if (arguments.getBoolean("allowMainMenu", false)) {
					mParent.getSlidingMenu().setSlidingEnabled(true);
					mParent.getSlidingMenu().setEnabled(true);
					mSlideOnHome = true;
				} else {
					mParent.getSlidingMenu().setSlidingEnabled(false);
					mParent.getSlidingMenu().setEnabled(true);
				}
			}
			getSherlockActivity().getSupportActionBar().setTitle(arguments.getString("title"));

			getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Only fragments that allow the main menu get the base menu; for the rest mLogin stays
		// null and the event handlers do nothing.
		if (mSlideOnHome) {
			inflater.inflate(R.menu.fragment_base, menu);

			mLogin = menu.findItem(R.id.login);
			mLogout = menu.findItem(R.id.logout);

			if (MapHelper.isLoggedIn(getActivity())) {
				mLogin.setVisible(false);
				mLogout.setVisible(true);
			} else {
				mLogin.setVisible(true);
				mLogout.setVisible(false);
			}

			// Without a route collection URL both items are hidden, overriding the login-state
			// choice just above.
			if (SettingManager.getInstance(getActivity()).loginSettings.routeCollectionUrl == null) {
				mLogin.setVisible(false);
				mLogout.setVisible(false);
			}
		}
	}

	public void onEventMainThread(final LoggedInEvent event) {
		Log.v(TAG, "Received LoggedIn event.");
		if (mLogin != null) {
			mLogin.setVisible(false);
			mLogout.setVisible(true);
		}
	}

	public void onEventMainThread(final LoggedOutEvent event) {
		Log.v(TAG, "Received LoggedOut event.");
		if (mLogin != null) {
			mLogin.setVisible(true);
			mLogout.setVisible(false);
		}
	}

	/**
	 * Repeats the argument-driven part of onCreateOptionsMenu on every onStart, but without
	 * enabling the sliding menu or touching the options menu.
	 */
	private void init() {
		final Bundle arguments = getArguments();

		if (arguments != null) {
			if (mParent != null) {
				if (arguments.getBoolean("allowMainMenu", false)) {
					mParent.getSlidingMenu().setSlidingEnabled(true);
					mSlideOnHome = true;
				} else {
					mParent.getSlidingMenu().setSlidingEnabled(false);
				}
			}
			getSherlockActivity().getSupportActionBar().setTitle(arguments.getString("title"));

			getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		mSpiceManager.start(getActivity());

		init();

		// When the main menu is not allowed, waits for the next layout pass and then shows the
		// content without animation; the listener removes itself, so it runs once per onStart.
		if (!mSlideOnHome && mParent != null) {
			// show the content instead of the menu once the sliding menu is laid out
			mParent.getSlidingMenu().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					mParent.getSlidingMenu().getViewTreeObserver()
							.removeGlobalOnLayoutListener(this);
					mParent.getSlidingMenu().showContent(false);
				}
			});
		}

		EasyTracker.getInstance(getActivity()).set("&cd", getClass().getSimpleName());
		EasyTracker.getInstance(getActivity()).send(MapBuilder.createAppView().build());

	}

	@Override
	public void onStop() {
		super.onStop();
		mSpiceManager.shouldStop();
	}
}
