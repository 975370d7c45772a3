/*
 * Shows the signed-in user's saved route collection, with separate panels for not signed in,
 * loading, load error, empty collection and the list itself. The adapter is built in onAttach and
 * a load starts in onCreate, before any view exists, so the request callbacks and event handlers
 * check a view field for null before touching visibility. A request only reports empty results or
 * errors; rows reach the adapter through the CollectionEvent handler, which replaces its contents.
 * Signing in or out swaps the panels through the LoggedInEvent and LoggedOutEvent handlers.
 */
package com.fennovo.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.fennovo.R;
import com.fennovo.activities.LoginActivity;
import com.fennovo.core.MessageBanner;
import com.fennovo.event.CollectionEvent;
import com.fennovo.event.LoggedInEvent;
import com.fennovo.event.LoggedOutEvent;
import com.fennovo.fragments.adapters.ImageLoadScrollListener;
import com.fennovo.fragments.adapters.LocationListAdapter;
import com.fennovo.fragments.adapters.POIListClickListener;
import com.fennovo.requests.RouteCollectionRequest;
import com.fennovo.views.LoadingIndicator;

import java.util.List;

public class MyRoutesFragment extends FennovoFragment {
	private static final String TAG = "MyRoutesFragment";
	private String mName = "Other";
	LocationListAdapter mAdapter;
	private TextView mEmpty;
	private LinearLayout mNotLoggedIn;
	private Button mRefresh;
	private LoadingIndicator mLoading;
	private LinearLayout mLoadingError;
	private Button mLogin;
	private AbsListView mListView;

	public MyRoutesFragment() {
		super();
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		final Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey("name")) {
				mName = args.getString("name");
			}

		}
		// Built here rather than in onCreateView so that it and its rows outlive view recreation;
		// the name argument defaults to Other.
		mAdapter = new LocationListAdapter(getActivity(), mName);

	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadCollection();
	}
	
	final void loadCollection() {
		// A saved pref_username counts as signed in; without it no request is made.
		if (PreferenceManager.getDefaultSharedPreferences(getActivity()).contains("pref_username")) {
			// Null before onCreateView, so on the first load from onCreate the panels keep their
			// layout defaults.
			if (mLoadingError != null) {
				mLoadingError.setVisibility(View.GONE);
				mLoading.setVisibility(View.VISIBLE);
			}
			RouteCollectionRequest request = new RouteCollectionRequest(getActivity());
			mSpiceManager.execute(request, new RequestListener<List>()
			{

				@Override
				public void onRequestSuccess(final List points) {
					// Only an empty result is handled here; this listener adds no rows to the
					// adapter.
					if (points.size() == 0) {
						showEmptyText();
					}
				}

				@Override
				public void onRequestFailure(final SpiceException exception) {
					// A failed refresh keeps rows already shown; the banner and error panel appear
					// only while the adapter is empty.
					if (mAdapter.getCount() == 0) {
						MessageBanner.showResources(R.string.collection_failed, -1, 3);
						Log.e(TAG, exception.toString());
						showErrorText();
					}

				}

			});
		}
	}
	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	public void onEventMainThread(final CollectionEvent e) {
		if (e.routes.size() > 0) {
			// mLogin is set in onCreateView along with every other panel used here, so a non-null
			// value means all of them exist.
			if (mLogin != null) {
				mNotLoggedIn.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				mLoading.setVisibility(View.GONE);
				mLoadingError.setVisibility(View.GONE);
				mEmpty.setVisibility(View.GONE);
			}
			Log.v(TAG, "Adding collection");
			// Replaces the whole collection rather than merging with earlier rows.
			mAdapter.clear();
			mAdapter.addAll(e.routes);
			mAdapter.notifyDataSetChanged();
		}
		else
		{
			showEmptyText();
		}

	}

	@Override
	public void onEventMainThread(final LoggedOutEvent e) {
		super.onEventMainThread(e);
		showLoginButton();

	}

	@Override
	public void onEventMainThread(final LoggedInEvent e) {
		super.onEventMainThread(e);
		// After sign-in only the loading indicator is made visible among these panels; the
		// empty-collection text keeps its current state.
		if (mLogin != null) {
			mNotLoggedIn.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
			mLoading.setVisibility(View.VISIBLE);
			mLoadingError.setVisibility(View.GONE);
		}
	}

	final void showErrorText() {

		// mLoadingError serves as the check that the view was built; like the other show helpers,
		// this hides the panels it lists and shows one.
		if (mLoadingError != null) {
			mLoadingError.setVisibility(View.VISIBLE);
			mLoading.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
		}

	}
	
	final void showEmptyText() {
		if (mEmpty != null) {
			mNotLoggedIn.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
			mLoading.setVisibility(View.GONE);
			mLoadingError.setVisibility(View.GONE);
			mEmpty.setVisibility(View.VISIBLE);
		}

	}

	private void showLoginButton() {
		if (mLogin != null) {
			mNotLoggedIn.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			mLoading.setVisibility(View.GONE);
			mLoadingError.setVisibility(View.GONE);
			mEmpty.setVisibility(View.GONE);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.fragment_collection, null);
		mNotLoggedIn = (LinearLayout) v.findViewById(R.id.notloggedin);
		mLogin = (Button) v.findViewById(R.id.login);
		// The loading indicator carries the android empty id and is also set as the list's empty
		// view, so the list hides itself and shows the indicator whenever the adapter has no rows.
		mLoading = (LoadingIndicator) v.findViewById(android.R.id.empty);
		mListView = (AbsListView) v.findViewById(android.R.id.content);
		mListView.setEmptyView(v.findViewById(android.R.id.empty));

		// Any AbsListView that is not a ListView is cast to GridView, so another subclass in the
		// layout would throw here.
		if (mListView instanceof ListView)
			((ListView) mListView).setAdapter(mAdapter);
		else
			((GridView) mListView).setAdapter(mAdapter);
		mListView.setOnScrollListener(new ImageLoadScrollListener(mAdapter));
		// Unlike the adapter, the click listener gets the arguments bundle as it is, which is null
		// when none were set.
		mListView.setOnItemClickListener(new POIListClickListener(mAdapter, getFragmentManager(), getArguments(), getActivity(), mSpiceManager));
		mLoadingError = (LinearLayout) v.findViewById(R.id.loadingerror);
		mRefresh = (Button) v.findViewById(R.id.refresh);
		mEmpty = (TextView) v.findViewById(R.id.emptycollection);
		// With rows kept from an earlier view, the empty-collection text is hidden at once.
		if (mAdapter.getCount() > 0)
			mEmpty.setVisibility(View.GONE);
		// Retry reruns the same load, which now finds the view and so switches from the error
		// panel to the loading indicator first.
		mRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				loadCollection();
			}
		});
		// Signed-out users see the login panel instead of the list and the indicator.
		if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).contains("pref_username")) {
			mNotLoggedIn.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			mLoading.setVisibility(View.GONE);
		}

		mLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				final Intent myIntent = new Intent(getActivity(), LoginActivity.class);
				startActivity(myIntent);
			}
		});

		return v;
	}
}
