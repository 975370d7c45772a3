/*
 * Opens the route screen for a tapped row of a LocationListAdapter list, passing along the
 * fragment manager, bundle, context and SpiceManager it was built with. Some points get a
 * shared-image transition: the resource must use routes, the point must have cluster points and
 * the row thumbnail must be visible. For those, the thumbnail view and its bitmap are passed.
 * Otherwise the whole row view is passed with no bitmap.
 */
package com.fennovo.fragments.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;

import com.octo.android.robospice.SpiceManager;
import com.fennovo.core.MapHelper;
import com.fennovo.core.SettingManager;
import com.fennovo.model.PointOfInterest;
import com.fennovo.model.RoutePointOfInterest;

public class POIListClickListener implements AdapterView.OnItemClickListener {
	LocationListAdapter mAdapter;
	FragmentManager mFragmentManager;
	Bundle mBundle;
	Context mContext;
	private SpiceManager mSpiceManager;

	public POIListClickListener(LocationListAdapter adapter,
			FragmentManager fragmentManager, Bundle bundle, Context context, SpiceManager spiceManager){
		super();
		mAdapter = adapter;
		mFragmentManager = fragmentManager;
		mBundle = bundle;
		mContext = context;
		this.mSpiceManager = spiceManager;
		
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// The tag is the holder set in LocationListAdapter.getView, so the clicked view must be a
		// row built by that adapter.
		LocationListAdapter.ListViewStructure holder = (LocationListAdapter.ListViewStructure)view.getTag();
		PointOfInterest point = mAdapter.getItem(position);
		// Whenever the point's resource uses routes, the point is cast to RoutePointOfInterest
		// before clusterPoints is checked.
		if (SettingManager.getExistingInstance().poiSettings.resources.get(point.resource).useRoutes && (((RoutePointOfInterest)point).clusterPoints != null) && (holder.image.getVisibility() == View.VISIBLE)) {	//if it is route open it with bitmap transition
			MapHelper.openRouteScreen(
					mFragmentManager, mAdapter.getItem(position), mBundle,
					mContext, mSpiceManager, holder.image, holder.image.getBitmap());
		} else {
			MapHelper.openRouteScreen(mFragmentManager,
					mAdapter.getItem(position), mBundle, mContext,
					mSpiceManager, view, null);
		}
	}

}
