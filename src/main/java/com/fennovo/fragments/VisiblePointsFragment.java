/*
 * Lists points of interest taken from the sticky PoiListEvent or from a database request. Only
 * remote IDs survive recreation: onSaveInstanceState stores them, and onCreate has
 * POIDatabaseRequest reload and sort those points, whose result arrives in onRequestSuccess.
 * LoadingStateEvent toggles the loading indicator.
 */
package com.fennovo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.fennovo.event.LoadingStateEvent;
import com.fennovo.event.PoiListEvent;
import com.fennovo.model.PointOfInterest;
import com.fennovo.requests.POIDatabaseRequest;
import com.fennovo.requests.results.POIResultDatabase;

import java.util.List;

public class VisiblePointsFragment extends ListViewFragment implements
		RequestListener<POIResultDatabase> {

	private List pois;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// The IDs exist only if a list had been shown before the state was saved.
			if (savedInstanceState.containsKey("remoteIDs")) {
				POIDatabaseRequest request = new POIDatabaseRequest(savedInstanceState
						.getIntArray("remoteIDs"), getArguments().getString("options"), getActivity());
				request.setSort(true);
				mSpiceManager.execute( request, this );
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		if (getArguments() != null && getArguments().getBoolean("dualPane")) {
			setColumnCount(1);
		}

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The last posted list is replayed on resume, so a list posted while the fragment was away
		// is still shown.
		if (de.greenrobot.event.EventBus.getDefault().getStickyEvent(PoiListEvent.class) != null) {
			onEventMainThread(de.greenrobot.event.EventBus.getDefault().getStickyEvent(PoiListEvent.class));
		}
	}

	public void onEventMainThread(PoiListEvent event) {

		setList(event.pois);
		pois = event.pois;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pois != null) {
			// Example: points with remote IDs 7, 12 and 40 are saved as {7, 12, 40}; an empty list
			// still saves an empty array.
			int[] remoteIds = new int[pois.size()];
			int i = 0;
			for (Object poi : pois) {
				remoteIds[i] = ((PointOfInterest) poi).remoteId;
				i++;
			}
			outState.putIntArray("remoteIDs", remoteIds);
		}
	}

	public void onEventMainThread(LoadingStateEvent event) {
		if (!event.finished) {
			this.showLoading();
		} else {
			this.hideLoading();
		}

	}

	@Override
	public void onRequestFailure(SpiceException spiceException) {

	}

	@Override
	public void onRequestSuccess(POIResultDatabase result) {
		setList(result.items);
		// Kept so a later save records the reloaded IDs.
		pois = result.items;
	}
	
}
