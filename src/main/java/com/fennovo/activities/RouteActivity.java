/*
 * Shows one route on a map fragment with an elevation profile beneath it and, in layouts that have
 * a detail pane, a detail fragment beside it, all driven by the launching intent's extras
 * (remoteID, options, href). Two background requests run on creation: one loads the route's title
 * and share link, the other loads elevation data for the profile view. The options menu offers
 * sharing, a collection star for logged-in users, and toggles for keeping the screen on and
 * locking orientation; both toggles survive recreation through the saved-state bundle. The share
 * link can arrive before or after the menu exists, so both paths update the share action.
 */
package com.fennovo.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ShareCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.fennovo.R;
import com.fennovo.core.CollectionCheckedListener;
import com.fennovo.core.ImageCache;
import com.fennovo.core.MessageBanner;
import com.fennovo.core.SettingManager;
import com.fennovo.fragments.DetailFragment;
import com.fennovo.fragments.RouteFragment;
import com.fennovo.model.PointOfInterest;
import com.fennovo.model.RoutePointOfInterest;
import com.fennovo.requests.ElevationDataRequest;
import com.fennovo.requests.POINetworkRequest;
import com.fennovo.requests.results.POIResultNetwork;
import com.fennovo.views.HeightProfileView;

public class RouteActivity extends BaseActivity {
	/**
	 * Found again or created in onCreate; its geoPointSelectedListener links taps on the height
	 * profile back to the map.
	 */
	RouteFragment mRouteFragment;
	/**
	 * Null until the options menu is built, which is why onResume checks it.
	 */
	CheckBox mCollected;
	HeightProfileView mHeightProfileView;
	NfcAdapter mNfcAdapter;
	ShareActionProvider mShareActionProvider;
	RelativeLayout mErrorView;
	MenuItem mShareMenu;
	/**
	 * Bundle keys for the two menu toggles in onSaveInstanceState and onCreate.
	 */
	private static final String KEEPSCREENON = "raKeepScreenOn";
	private static final String DISABLEORIENTATION = "raDisableOrientation";
	private boolean mKeepScreenOn = false;
	private boolean mDisableOrienation = false;

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route);

		// The banner is attached to the error view; the layout pass below raises that view above
		// the other children.
		mErrorView = (RelativeLayout) findViewById(R.id.errorview);
		new MessageBanner(mErrorView, this);

		getWindow().setBackgroundDrawable(null);
		View frameView = findViewById(R.id.routeview);
		frameView.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@SuppressLint("NewApi")
					public void onGlobalLayout() {

						// Removed on the first call so the z-order is fixed once, after the
						// children exist, rather than on every later layout.
						findViewById(R.id.routeview).getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						View drawer = findViewById(R.id.slidingDrawer);
						if (drawer != null)
							drawer.bringToFront();
						mErrorView.bringToFront();
					}
				});

		mRouteFragment = (RouteFragment) getSupportFragmentManager()
				.findFragmentById(R.id.routeview);
		// After recreation the fragment manager restores the fragment into this container, so a
		// new one is added only on first creation, avoiding a duplicate map.
		if (mRouteFragment == null) {
			mRouteFragment = new RouteFragment();
			mRouteFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.routeview,
							mRouteFragment).commit();
		}

		FrameLayout detailView = (FrameLayout) findViewById(R.id.detailview);
		if (detailView != null) {
			DetailFragment detailFrag = (DetailFragment) getSupportFragmentManager()
					.findFragmentById(R.id.detailview);
			// Same guard as for the route fragment; the clone keeps the intent's own extras
			// unchanged while the detail pane is told not to add menu items or its own map.
			if (detailFrag == null) {
				detailFrag = new DetailFragment();
				Bundle args = (Bundle) getIntent().getExtras().clone();
				args.putBoolean("optionsmenu", false);
				args.putBoolean("showmap", false);
				detailFrag.setArguments(args);
				getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.detailview,
								detailFrag).commit();
			}
		}
		// Re-applies the window flag and orientation lock, since a recreated window starts with
		// neither.
		if (savedInstanceState != null) {
			mKeepScreenOn = savedInstanceState.getBoolean(KEEPSCREENON);
			setKeepScreenOn(mKeepScreenOn);
			mDisableOrienation = savedInstanceState
					.getBoolean(DISABLEORIENTATION);
			disableScreenOrientation(mDisableOrienation);
		}

		mHeightProfileView = (HeightProfileView) findViewById(R.id.heightprofileview);
		this.mSpiceManager.execute(new POINetworkRequest(getIntent()
				.getExtras().getInt("remoteID"), getIntent().getExtras()
				.getString("options"), this),
				new RequestListener<POIResultNetwork>() {
					public void onRequestFailure(SpiceException spiceException) {

					}

					// Stores href in the intent extras, where onCreateOptionsMenu and
					// getDefaultShareIntent read it; if the menu already exists, its share item is
					// filled and shown here, otherwise onCreateOptionsMenu will see the stored
					// href later.
					public void onRequestSuccess(POIResultNetwork result) {
						if (result.items.size() > 0) {
							getSupportActionBar().setTitle(
									result.items.get(0).title);
							getIntent().putExtra("href",
									result.items.get(0).href);
							if (mShareActionProvider != null) {
								mShareActionProvider
										.setShareIntent(getDefaultShareIntent());
								mShareMenu.setVisible(true);
							}
						}
					}
				});

		mSpiceManager.execute(new ElevationDataRequest(getIntent()
				.getExtras().getInt("remoteID")),
				new RequestListener<RoutePointOfInterest>() {

					@Override
					public void onRequestFailure(SpiceException spiceException) {
					}

					@Override
					public void onRequestSuccess(final RoutePointOfInterest result) {
						// Both lists are required because the choice below needs either, depending
						// on the unit setting.
						if (result.segments == null || result.waypoints == null)
							return;
						
						// A height above zero means the view has already been laid out and can
						// draw at once.
						if (mHeightProfileView.getHeight() > 0) {
							mHeightProfileView.setHeight(result.clusterSegments, result.zoomLevel, result.bearing,
									SettingManager.isMetricUnits(RouteActivity.this) ? result.waypoints : result.segments);
							mHeightProfileView
									.setGeoPointSelectedListener(mRouteFragment.geoPointSelectedListener);
						} else
							// the profile view has no size yet, so wait for its first layout
							mHeightProfileView
									.getViewTreeObserver()
									.addOnGlobalLayoutListener(
											new ViewTreeObserver.OnGlobalLayoutListener() {

												@SuppressWarnings("deprecation")
												public void onGlobalLayout() {
													mHeightProfileView
															.getViewTreeObserver()
															.removeGlobalOnLayoutListener(
																	this);
													mHeightProfileView.setHeight(result.clusterSegments, result.zoomLevel, result.bearing,
															SettingManager.isMetricUnits(RouteActivity.this) ? result.waypoints : result.segments);
													mHeightProfileView
															.setGeoPointSelectedListener(mRouteFragment.geoPointSelectedListener);
												}
											});
					}

				});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Delegates to the two-argument form with a fresh inflater, then lets the superclass add
		// its own items.
		onCreateOptionsMenu(menu, new MenuInflater(this));
		return super.onCreateOptionsMenu(menu);
	}

	@SuppressWarnings("deprecation")
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_route, menu);
		mShareMenu = menu.findItem(R.id.share);
		mShareActionProvider = (ShareActionProvider) mShareMenu
				.getActionProvider();
		// The share item stays hidden until an href exists, either from the launching intent or
		// once the title request succeeds.
		if (getIntent().getExtras().getString("href") != null) {
			mShareActionProvider.setShareIntent(getDefaultShareIntent());
		} else {
			mShareMenu.setVisible(false);
		}
		// Reflects toggle state restored in onCreate, so the check marks match after rotation.
		menu.findItem(R.id.keepScreenOn).setChecked(mKeepScreenOn);
		menu.findItem(R.id.disableScreenOrientation).setChecked(
				mDisableOrienation);

		mCollected = (CheckBox) menu.findItem(R.id.star).getActionView();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The star is offered only with a stored username; otherwise both the menu item and its
		// checkbox are hidden.
		if (prefs.contains("pref_username")) {
			// The marker cache decides the initial star: a cached point with fromDatabase true
			// shows as collected; with no cached point the checkbox keeps its default.
			PointOfInterest cachedPoint = ImageCache.markerCache
					.get(getIntent().getExtras().getInt("remoteID"));
			if (cachedPoint != null)
				mCollected.setChecked(cachedPoint.fromDatabase);
			mCollected
					.setOnCheckedChangeListener(new CollectionCheckedListener(
							getIntent().getExtras().getInt("remoteID"),
							mSpiceManager));
			mCollected
					.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							// show a hint toast next to the star icon
							int[] screenPos = new int[2];
							Rect displayFrame = new Rect();
							mCollected.getLocationOnScreen(screenPos);
							mCollected.getWindowVisibleDisplayFrame(displayFrame);
							Context context = mCollected.getContext();
							int width = mCollected.getWidth();
							int height = mCollected.getHeight();
							// Vertical centre of the star on screen, used to decide whether the
							// hint goes near the top or at the bottom.
							int midy = screenPos[1] + height / 2;
							int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

							Toast cheatSheet = Toast.makeText(
									context,
									mCollected.isChecked() ? getResources().getString(R.string.collection_remove): getResources().getString(R.string.collection_addz),
									Toast.LENGTH_SHORT);
							// With RIGHT gravity the x offset is measured from the right edge: a
							// 1080-pixel-wide screen, star at x 900 and width 100 gives 1080 - 900
							// - 50 = 130, so the toast's right edge sits under the star's centre,
							// one star height below the top.
							if (midy < displayFrame.height()) {
								cheatSheet.setGravity(Gravity.TOP
										| Gravity.RIGHT,
										screenWidth - screenPos[0] - width / 2,
										height);
							} else {
								cheatSheet.setGravity(Gravity.BOTTOM
										| Gravity.CENTER_HORIZONTAL, 0, height);
							}
							cheatSheet.show();
							return true;
						}
					});
		} else {
			menu.findItem(R.id.star).setVisible(false);
			mCollected.setVisibility(CheckBox.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the cached point on return, so the star again matches the point's fromDatabase
		// state.
		if (mCollected != null) {
			PointOfInterest cachedPoint = ImageCache.markerCache
					.get(getIntent().getExtras().getInt("remoteID"));
			if (cachedPoint != null)
				mCollected.setChecked(cachedPoint.fromDatabase);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Opens details in a separate activity; showmap is cleared and killOnDual set on a copy of
		// the extras, and cached point data is added when available. This branch returns true
		// without calling the superclass.
		if (item.getItemId() == R.id.info) {
			PointOfInterest cachedPoint = ImageCache.markerCache
					.get(getIntent().getExtras().getInt("remoteID"));
			Bundle b = (Bundle) getIntent().getExtras().clone();
			b.putBoolean("showmap", false);
			b.putBoolean("killOnDual", true);
			if (cachedPoint != null)
				DetailActivity.fillBundle(b, cachedPoint);
			Intent detailIntent = new Intent(this, DetailActivity.class);
			detailIntent.putExtras(b);
			startActivity(detailIntent);
		} else {
			// Toggle items flip their field, check mark and window state together, then still pass
			// through to the superclass.
			if (item.getItemId() == R.id.keepScreenOn) {
				mKeepScreenOn = !mKeepScreenOn;
				item.setChecked(mKeepScreenOn);
				setKeepScreenOn(mKeepScreenOn);
			}
			if (item.getItemId() == R.id.disableScreenOrientation) {
				mDisableOrienation = !mDisableOrienation;
				item.setChecked(mDisableOrienation);
				disableScreenOrientation(mDisableOrienation);
			}
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void setKeepScreenOn(boolean keepOn) {
		if (keepOn)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	// locks the current orientation, still letting the sensor flip it by 180 degrees
	private void disableScreenOrientation(boolean disable) {
		if (disable) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			// Unspecified hands orientation choice back to the system, undoing the sensor lock.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	/**
	 * Builds a plain-text share intent from the configured share template; e.g. a template
	 * containing [remoteid] with remoteID 42 has that token replaced by 42, and [detailLink] is
	 * replaced by the href extra.
	 */
	final Intent getDefaultShareIntent() {
		ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder
				.from(this);
		builder.setText(SettingManager.getInstance(this)
				.socialSettings.shareText
				.replace(
						"[remoteid]",
						String.valueOf(getIntent()
								.getExtras().getInt("remoteID")))
				.replace(
						"[detailLink]",
						String.valueOf(getIntent()
								.getExtras().getString("href"))));
		builder.setType("text/plain");
		return builder.getIntent();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so onCreate can restore and re-apply both toggles after recreation.
		outState.putBoolean(KEEPSCREENON, mKeepScreenOn);
		outState.putBoolean(DISABLEORIENTATION, mDisableOrienation);
	}

	/**
	 * Fills a bundle for this activity: the route and detail fragments add their own keys first,
	 * then the common POI fields are written, so these values win if a helper used the same key.
	 */
	public static void fillBundle(Bundle bundle, PointOfInterest poi) {
		RouteFragment.fillBundle(bundle, poi);
		DetailFragment.fillBundle(bundle, poi);
		bundle.putString("title", poi.title);
		bundle.putString("content", poi.content);
		bundle.putInt("remoteID", poi.remoteId);
		bundle.putString("category", poi.category);
		bundle.putDouble("latitude", poi.latitude);
		bundle.putDouble("longitude", poi.longitude);
		bundle.putString("href", poi.href);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Clearing the map on low memory keeps the fragment alive while releasing what the map
		// holds.
		if (mRouteFragment != null)
			mRouteFragment.clearMap();
	}

}
