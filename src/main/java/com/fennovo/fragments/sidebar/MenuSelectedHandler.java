/*
 * Handles a click on one sidebar menu entry of a FennovoActivity. If the item carries points, a
 * MenuNavigation event is posted. Otherwise the item's settings go into a Bundle and the item's
 * target decides the action. Special targets launch the store page, POI creation, the support
 * screen or a web link. Any other target becomes a fragment that is set in the activity and marked
 * as the sidebar selection. Only that last path and a repeat click on the selected entry end by
 * showing the activity's content.
 */
package com.fennovo.fragments.sidebar;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import de.greenrobot.event.EventBus;

import com.helpshift.Helpshift;
import com.fennovo.R;
import com.fennovo.activities.CreatePOIActivity;
import com.fennovo.activities.LoginActivity;
import com.fennovo.activities.FennovoActivity;
import com.fennovo.core.MapHelper;
import com.fennovo.core.MessageBanner;
import com.fennovo.core.SettingManager;
import com.fennovo.fragments.HistoryFragment;
import com.fennovo.fragments.MyRoutesFragment;
import com.fennovo.fragments.NGFragment;
import com.fennovo.fragments.NearbyViewFragment;
import com.fennovo.fragments.NewMapViewFragment;
import com.fennovo.fragments.PurchaseFragment;
import com.fennovo.fragments.UrlViewFragment;

public class MenuSelectedHandler implements View.OnClickListener {
	private MenuItem mMenuItem;
	private FennovoActivity mParent;
	private SelectionFragment mFragment;

	public MenuSelectedHandler(MenuItem menuItem, FennovoActivity parent,
			SelectionFragment fragment) {
		super();
		mMenuItem = menuItem;
		mParent = parent;
		mFragment = fragment;
	}

	/**
	 * The annotation only covers the ActivityOptions calls, and each of those is guarded by an
	 * SDK_INT check.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onClick(View v) {
		// Clicking the already selected entry skips everything below and only shows the content.
		if (!v.isSelected()) {
			// check if point is set
			if ((mMenuItem.points != null)) {
				// The entry is marked selected before the event is posted, and the return skips
				// showContent.
				mFragment.setSelection(v);
				EventBus.getDefault().post(new NGFragment.MenuNavigation(mMenuItem));
				return;
			} else {
				// This bundle is used only by CreatePOIActivity or as the new fragment's
				// arguments; the other special targets ignore it.
				Bundle bundle = new Bundle();
				bundle.putString("options", mMenuItem.options);
				bundle.putString("title", mMenuItem.title);
				bundle.putBoolean("allowMainMenu", true);
				bundle.putString("category", mMenuItem.category);
				// name is stored as null when the item marks by category, while nameNotNull keeps
				// the item's name either way.
				if (mMenuItem.useCategoryInsteadOfNameInMarker) {
					bundle.putString("name", null);
				} else {
					bundle.putString("name", mMenuItem.name);
				}
				bundle.putString("nameNotNull", mMenuItem.name);
				bundle.putString("icon", mMenuItem.name);
				bundle.putInt("color", mMenuItem.backgroundColor);
				bundle.putString("category", mMenuItem.category);
				bundle.putBoolean("mapViewButton", mMenuItem.mapViewButton);
				bundle.putInt("bigCluster", mMenuItem.numberForBigImage);
				// The whole menu item is also stored as a Parcelable under Point.
				bundle.putParcelable("Point", mMenuItem);
				// check special values
				if (mMenuItem.target.equalsIgnoreCase("rateApp")) {
					// Start app rating
					String packageName = SettingManager
							.getInstance(mParent).apiSettings.marketName;
					// The market link is tried first; if no app handles it, the web store page for
					// the same package is opened instead.
					try {
						Intent launchIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + packageName));
						launchIntent
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

						// On JELLY_BEAN and later, the activity starts with a scale-up animation
						// from the clicked view's bounds.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							mParent.startActivity(launchIntent, ActivityOptions
									.makeScaleUpAnimation(v, 0, 0,
											v.getWidth(), v.getHeight())
									.toBundle());
						} else {
							mParent.startActivity(launchIntent);
						}

					} catch (ActivityNotFoundException e) {
						Intent launchIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://play.google.com/store/apps/details?id="
										+ packageName));
						launchIntent
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							mParent.startActivity(launchIntent, ActivityOptions
									.makeScaleUpAnimation(v, 0, 0,
											v.getWidth(), v.getHeight())
									.toBundle());
						} else {
							mParent.startActivity(launchIntent);
						}
					}
					return;
				} else if (mMenuItem.target.equalsIgnoreCase("createPOI")) {
					// POI creation always opens with the main menu disabled, logged in or not.
					bundle.putBoolean("allowMainMenu", false);
					// Start POI creation screen if logged in
					if (MapHelper.isLoggedIn(mParent)) {
						Intent launchIntent = new Intent(mParent,
								CreatePOIActivity.class);
						launchIntent.putExtras(bundle);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							mParent.startActivity(launchIntent, ActivityOptions
									.makeScaleUpAnimation(v, 0, 0,
											v.getWidth(), v.getHeight())
									.toBundle());
						} else {
							mParent.startActivity(launchIntent);
						}
					} else {
						// Show login activity for POI creation
						Intent launchIntent = new Intent(mParent,
								CreatePOIActivity.class);
						launchIntent.putExtras(bundle);
						// CreatePOIActivity is started before LoginActivity, so the login screen
						// lands on top with the creation screen beneath it.
						mParent.startActivity(launchIntent);
						launchIntent = new Intent(mParent, LoginActivity.class);

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							mParent.startActivity(launchIntent, ActivityOptions
									.makeScaleUpAnimation(v, 0, 0,
											v.getWidth(), v.getHeight())
									.toBundle());
						} else {
							mParent.startActivity(launchIntent);
						}
					}
					return;
				} else if (mMenuItem.target.equalsIgnoreCase("showSupport")) {
					// Each click builds a new Helpshift instance and installs it with the
					// configured key, domain and app id before showing support.
					Helpshift supportSdk = new Helpshift(mParent);
					SettingManager settings = SettingManager.getInstance(mParent);
					supportSdk.install(mParent, 
							settings.frameworksSettings.helpshiftApiKey,
							settings.frameworksSettings.helpshiftDomain, 
							settings.frameworksSettings.helpshiftAppId);
					supportSdk.showSupport(mParent);
					return;
				} else if (mMenuItem.target.equalsIgnoreCase("otherApps")) {
					// Same market-then-web fallback as rateApp, aimed at the publisher's app
					// listing.
					try {
						Intent launchIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://search?q=pub:Example+Publisher"));
						launchIntent
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							mParent.startActivity(launchIntent, ActivityOptions
									.makeScaleUpAnimation(v, 0, 0,
											v.getWidth(), v.getHeight())
									.toBundle());
						} else {
							mParent.startActivity(launchIntent);
						}

					} catch (ActivityNotFoundException e) {
						Intent launchIntent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("http://play.google.com/store/apps/developer?id=Example+Publisher"));
						launchIntent
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							mParent.startActivity(launchIntent, ActivityOptions
									.makeScaleUpAnimation(v, 0, 0,
											v.getWidth(), v.getHeight())
									.toBundle());
						} else {
							mParent.startActivity(launchIntent);
						}
					}
					return;
				} else if (mMenuItem.target.equalsIgnoreCase("openWebsite:")) {
					try {
						// The link comes from the item's options string; the target must equal
						// "openWebsite:" including the colon, ignoring case.
						Intent launchIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(mMenuItem.options));
						launchIntent
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							mParent.startActivity(launchIntent, ActivityOptions
									.makeScaleUpAnimation(v, 0, 0,
											v.getWidth(), v.getHeight())
									.toBundle());
						} else {
							mParent.startActivity(launchIntent);
						}

					} catch (ActivityNotFoundException e) {
						// No app opens the link: the same intent would fail again.
						MessageBanner.showResources(R.string.error, -1, 3);
					}
					return;
				} else {
					mFragment.setSelection(v);
					// Arguments are set only if the fragment has none, so a fragment that sets its
					// own keeps them.
					Fragment fragment = getFragment(mMenuItem.target, bundle);
					if (fragment.getArguments() == null) {
						fragment.setArguments(bundle);
					}
					mParent.setFragment(fragment, mMenuItem.target,
							mMenuItem.title);
				}
			}
		}
		// also reached when the selected item is clicked again
		mParent.showContent();
	}

	/**
	 * Maps a target name, ignoring case, to a new fragment instance; any other name yields null.
	 */
	private Fragment getFragment(String name, Bundle bundle) {
		Fragment result = null;
		if (name.equalsIgnoreCase("poiMap")) {
			result = new NewMapViewFragment();
		} else if (name.equalsIgnoreCase("poiList")) {
			result = new NearbyViewFragment();
		} else if (name.equalsIgnoreCase("urlView")) {
			result = new UrlViewFragment();
		} else if (name.equalsIgnoreCase("myRoutes")) {
			result = new MyRoutesFragment();
		} else if (name.equalsIgnoreCase("history")) {
			result = new HistoryFragment();
		} else if (name.equalsIgnoreCase("purchase")) {
			result = new PurchaseFragment();
		}

		return result;
	}
}
