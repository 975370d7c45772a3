/*
 * Hosts a RouteFragment as a child fragment and adds share, collect and info menu items for one
 * point of interest, identified by the remoteID argument. onCreate sends a POI network request
 * through the inherited spice manager, and its listener ignores both outcomes. The collect
 * checkbox and the info action look up the point in ImageCache.markerCache. The checkbox is only
 * offered when a pref_username preference exists.
 */
package com.fennovo.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ShareCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.fennovo.R;
import com.fennovo.activities.DetailActivity;
import com.fennovo.core.CollectionCheckedListener;
import com.fennovo.core.ImageCache;
import com.fennovo.core.SettingManager;
import com.fennovo.model.PointOfInterest;
import com.fennovo.requests.POINetworkRequest;
import com.fennovo.requests.results.POIResultNetwork;

public class RouteViewFragment extends FennovoFragment {
	private ShareActionProvider mShareActionProvider;
	/**
	 * Action view of the star item. It stays null until onCreateOptionsMenu runs, which is why
	 * onResume checks it.
	 */
	CheckBox mCollected;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both callbacks are empty, so this class does not use the result.
		mSpiceManager.execute(new POINetworkRequest(getArguments().getInt("remoteID"),
				getArguments().getString("options"), getActivity()),
				new RequestListener<POIResultNetwork>() {
					@Override
					public void onRequestFailure(SpiceException spiceException) {

					}

					@Override
					public void onRequestSuccess(POIResultNetwork result) {
					}
				});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_routeview, null);
		// After recreation the child fragment manager already holds the RouteFragment. A new one,
		// sharing these arguments, is added only when none is found, so the map is not added
		// twice.
		RouteFragment routeFragment = (RouteFragment) getChildFragmentManager()
				.findFragmentById(R.id.routefrag);
		if (routeFragment == null) {
			routeFragment = new RouteFragment();
			routeFragment.setArguments(getArguments());
			getChildFragmentManager().beginTransaction().add(R.id.routefrag, routeFragment).commit();
		}

		return v;
	}

	/**
	 * Calls both helpers, then writes the same six keys itself, so this method's values are the
	 * ones left in the bundle for those keys.
	 */
	public static void fillBundle(Bundle bundle, PointOfInterest poi) {
		RouteFragment.fillBundle(bundle, poi);
		DetailFragment.fillBundle(bundle, poi);

		bundle.putString("content", poi.content);
		bundle.putInt("remoteID", poi.remoteId);
		bundle.putString("category", poi.category);
		bundle.putString("title", poi.title);
		bundle.putDouble("latitude", poi.latitude);
		bundle.putDouble("longitude", poi.longitude);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Syncs the checkbox with the cached point's fromDatabase flag on each resume, so a change
		// made while paused is shown.
		if (mCollected != null) {
			PointOfInterest poi = ImageCache.markerCache
					.get(getArguments().getInt("remoteID"));
			if (poi != null) {
				mCollected.setChecked(poi.fromDatabase);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu,
			MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_route, menu);
		MenuItem item = menu.findItem(R.id.share);
		// Fetch and store ShareActionProvider
		mShareActionProvider = (ShareActionProvider) item.getActionProvider();

		Intent defaultShareIntent = getDefaultShareIntent();

		// Give the ShareActionProvider its default intent
		mShareActionProvider.setShareIntent(defaultShareIntent);

		mCollected = (CheckBox) menu.findItem(R.id.star).getActionView();
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		// Only when pref_username is stored does the star appear; check changes go to
		// CollectionCheckedListener with the remote id and the spice manager.
		if (sharedPref.contains("pref_username")) {
			PointOfInterest poi = ImageCache.markerCache
					.get(getArguments().getInt("remoteID"));
			if (poi != null) {
				mCollected.setChecked(poi.fromDatabase);
			}
			mCollected.setOnCheckedChangeListener(new CollectionCheckedListener(
					getArguments().getInt("remoteID"), mSpiceManager));
			mCollected
					.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							// get view coordinates on screen

							int[] location = new int[2];
							Rect screen = new Rect();
							mCollected.getLocationOnScreen(location);
							mCollected.getWindowVisibleDisplayFrame(screen);

							Context context = mCollected.getContext();
							int width = mCollected.getWidth();
							int height = mCollected.getHeight();

							// yCoord is the checkbox's vertical center on screen. If it lies
							// within the visible frame height, the toast is anchored top-right
							// with an x offset of screenWidth minus left minus half the width. For
							// a 1080 screen, left 980 and width 80 this gives 60, putting the
							// toast's right edge at the checkbox's center; otherwise the toast is
							// centered at the bottom.
							int yCoord = location[1]
									+ (height / 2);
							int screenWidth = context.getResources()
									.getDisplayMetrics().widthPixels;

							Toast cheatSheet = Toast.makeText(
									context,
									mCollected.isChecked() ? getResources()
											.getString(R.string.collection_remove)
											: getResources()
													.getString(
															R.string.collection_addz),
									Toast.LENGTH_SHORT);
							if (yCoord < screen.height()) {
								// place the hint right below the checkbox
								cheatSheet.setGravity(Gravity.TOP | Gravity.RIGHT,
										screenWidth - location[0] - width / 2, height);
							} else {
								cheatSheet.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, height);
							}
							cheatSheet.show();

							// Consuming the long press stops the same press from also toggling the
							// checkbox.
							return true;
						}
					});
		} else {
			menu.findItem(R.id.star).setVisible(false);
			mCollected.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Opens DetailActivity with a clone of the arguments, filled further by
		// DetailActivity.fillBundle when the point is cached; this fragment's own arguments stay
		// unchanged.
		if (item.getItemId() == R.id.info) {

			PointOfInterest poi = ImageCache.markerCache
					.get(getArguments().getInt("remoteID"));
			Bundle bundle = (Bundle) getArguments().clone();
			if (poi != null) {
				DetailActivity.fillBundle(bundle, poi);
			}

			Intent i = new Intent(getActivity(), DetailActivity.class);
			i.putExtras(bundle);
			getActivity().startActivity(i);

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private Intent getDefaultShareIntent() {
		// Every "[remoteid]" in the configured share text is replaced by the remote id, so "route
		// [remoteid]" with id 42 becomes "route 42".
		return ShareCompat.IntentBuilder.from(getActivity())
				.setText(SettingManager
						.getInstance(getActivity()).socialSettings.shareText
								.replace(
										"[remoteid]",
										getArguments().getInt("remoteID") + ""))
				.setType("text/plain").getIntent();
	}

}
