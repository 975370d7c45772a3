/*
 * Backs a list of points of interest. It keeps the points in insertion order and inflates each row
 * from a layout whose parts are shown or hidden by the poiTableView list settings. It then fills
 * the row with title, subtitles, distance, rating, thumbnail and category badges. Rows are reused
 * through a ListViewStructure holder stored as the view's tag, so visibility setup and badge
 * creation run only when a row is first inflated. The mLoad flag, set by setScrollState and reset
 * by notifyDataSetChanged, is handed to each image view as its load flag.
 */
package com.fennovo.fragments.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fennovo.R;
import com.fennovo.core.LocationTracker;
import com.fennovo.core.MapHelper;
import com.fennovo.core.SettingManager;
import com.fennovo.data.model.ListItemSettings;
import com.fennovo.data.model.PoiSettings;
import com.fennovo.model.PointOfInterest;
import com.fennovo.model.RoutePointOfInterest;
import com.fennovo.views.AsyncImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class LocationListAdapter extends BaseAdapter {
	private final static String TAG = "LocationListAdapter";
	/**
	 * Raw list whose entries are PointOfInterest; getItem and getItemId cast each entry back.
	 */
	private List mPoints = new ArrayList();
	private Context mContext;
	private String mName;
	/**
	 * Passed to AsyncImageView.setUrl while binding; false while the list is scrolling.
	 */
	private boolean mLoad = true;
	ListItemSettings mSettings;

	public LocationListAdapter(Context context, String name) {
		super();
		mContext = context;
		mSettings = SettingManager.getInstance(getContext()).poiTableView;
		mName = name;
	}

	public Context getContext() {
		
		return mContext;
	}


	/**
	 * Each element is cast to PointOfInterest while adding; a null collection is only logged.
	 * Listeners are not notified here, so callers follow up with notifyDataSetChanged.
	 */
	public void addAll(Collection collection) {
		if(collection != null) {
			for (PointOfInterest point : (Collection<PointOfInterest>)collection) {
				add(point);
			}

		} else {
			Log.e(TAG, "Trying to add null collection");
		}
	}
	
	public void notifyDataSetChanged() {
		// always load the pictures
		super.notifyDataSetChanged();
		mLoad = true;
	}

	private void add(PointOfInterest point) {
		mPoints.add(point);

	}

	public void clear() {
		mPoints.clear();

	}

	public boolean isEmpty() {
		return mPoints == null || mPoints.size() == 0;
	}

	public void addAll(PointOfInterest... all) {
		for (PointOfInterest point : all) {
			add(point);
		}

	}

	/**
	 * Holds one row's child views. categories is filled in the same order as the badges added to
	 * categoryimages, so badge child i belongs to categories[i].
	 */
	static class ListViewStructure {
		public AsyncImageView image;
		public TextView title;
		public TextView subtitle;
		public TextView subsubtitle;
		public TextView distance;
		public RatingBar rating;
		public LinearLayout categoryimages;
		public PoiSettings.PoiFilter[] categories;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListViewStructure viewStructure;
		// Settings are applied only when a row is inflated, so a reused row keeps the visibility
		// it was built with.
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.list_location, null);
			viewStructure = new ListViewStructure();
			viewStructure.image = (AsyncImageView) convertView
					.findViewById(R.id.image);
			viewStructure.image.setName(mName);
			viewStructure.title = (TextView) convertView
					.findViewById(R.id.title);
			viewStructure.subtitle = (TextView) convertView
					.findViewById(R.id.subtitle);
			viewStructure.subsubtitle = (TextView) convertView
					.findViewById(R.id.subsubtitle);
			viewStructure.distance = (TextView) convertView
					.findViewById(R.id.distance);
			viewStructure.rating = (RatingBar) convertView.findViewById(R.id.rating);
			viewStructure.categoryimages = (LinearLayout) convertView.findViewById(R.id.categoryimages);
            if (!mSettings.imageVisible) {
                viewStructure.image.setVisibility(View.GONE);
            }
            if (!mSettings.titleVisible) {
                viewStructure.title.setVisibility(View.GONE);
            }
            if (!mSettings.subTitleVisible) {
                viewStructure.subtitle.setVisibility(View.GONE);
            }
            if (!mSettings.categoryImagesVisible) {
                viewStructure.categoryimages.setVisibility(View.GONE);
            } else {
				// Badges come from the category filter map of the "bikemap" resource, and that
				// map's iteration order fixes the badge order for the row.
				HashMap<String,PoiSettings.PoiFilter> categories = SettingManager.getInstance(getContext()).poiSettings.resources.get("bikemap").filters.get("category"); // use the category filter of "bikemap"

				viewStructure.categories = new PoiSettings.PoiFilter[categories.size()];
				// Two density-independent pixels used as badge padding and side margin, e.g. 4 px
				// at density 2.0.
				int imageSize = (int)(2*getContext().getResources().getDisplayMetrics().density);
				int categoryItem = 0;
				for(String key : categories.keySet()) {

					PoiSettings.PoiFilter category = categories.get(key);

                    viewStructure.categories[categoryItem] = category;

					TextView categoryImage = new TextView(getContext());
					categoryImage.setText(category.shortTitle);
					categoryImage.setBackgroundColor(category.color);
					categoryImage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
					categoryImage.setTextColor(Color.WHITE);
					Typeface light = Typeface.create("sans-serif-light", Typeface.NORMAL);
					categoryImage.setTypeface(light);
					categoryImage.setPadding(imageSize, imageSize, imageSize, imageSize);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(imageSize, 0, imageSize, 0);
					viewStructure.categoryimages.addView(categoryImage, params);
                    categoryItem++;
				}
            }
            // Sub-subtitle and rating share one slot: both start hidden and at most one is made
            // visible, chosen by showRatingInsteadOfSubSubTitle.
            viewStructure.subsubtitle.setVisibility(View.GONE);
            viewStructure.rating.setVisibility(View.GONE);
            if (mSettings.subSubTitleVisible) {
                if (mSettings.showRatingInsteadOfSubSubTitle ) {
                    viewStructure.rating.setVisibility(View.VISIBLE);
                } else {
                    viewStructure.subsubtitle.setVisibility(View.VISIBLE);
                }
            }
            // The distance label is kept only if LocationTracker.usingFallbackLocation is set when
            // the row is inflated.
            if (!LocationTracker.usingFallbackLocation) {
                viewStructure.distance.setVisibility(View.GONE);
			}
			convertView.setTag(viewStructure);
		} else {
			viewStructure = (ListViewStructure) convertView.getTag();
		}
		// From here on, binding runs for every row, new or reused.
		PointOfInterest p = getItem(position);
		viewStructure.title.setText(p.title);
		viewStructure.subtitle.setText(p.subtitle);
		viewStructure.subsubtitle.setText(p.subsubtitle);
		viewStructure.rating.setNumStars(5);
		viewStructure.rating.setRating((float)p.rating);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The distance unit is read from the pref_disunit preference on each bind and defaults to
        // meter.
        String distanceUnit = sp.getString("pref_disunit",
                "meter");
		String formatDistance = MapHelper.formatDistance(p.distance, distanceUnit);
		viewStructure.distance.setText(formatDistance);
        if (mSettings.imageVisible) {
            viewStructure.image.setUrl(p, p.thumbnail, p.remoteId, mLoad);
        }
        // When the point's resource is visible and the setting asks for it, the subtitle becomes
        // route length and altitude. This path requires the point to be a RoutePointOfInterest.
        if (SettingManager.getExistingInstance().poiSettings.isResourceVisible(p.resource) && mSettings.showDistanceInsteadOfSubtitle) {	//  check if subtitle is altitude and distance
            RoutePointOfInterest routePoint = (RoutePointOfInterest) p;
            viewStructure.subtitle.setText(MapHelper.formatDistance(routePoint.routeLength, distanceUnit) + " - "
                    + MapHelper.formatDistance(routePoint.altitude, distanceUnit, true));
        }
        if (mSettings.categoryImagesVisible) {
            // The point's category is a bit mask stored as text. A non-numeric value leaves it 0
            // and hides every badge. Badge i shows when its filter id shares a bit with the mask,
            // e.g. mask 5 with ids 1, 2, 4 shows the first and third badges.
            int categories = 0;
			try {
                categories = Integer.parseInt(p.category);
			} catch (NumberFormatException ex) {
                // ignore
			}
            for (int i = 0; i < viewStructure.categories.length; i++) {
                if ((categories & Integer.parseInt(viewStructure.categories[i].id)) != 0) {
                    viewStructure.categoryimages.getChildAt(i).setVisibility(View.VISIBLE);
                } else {
                    viewStructure.categoryimages.getChildAt(i).setVisibility(View.GONE);
                }
			}
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids come from getItemId, which returns each point's remoteId.
		return true;
	}

	@Override
	public int getCount() {
		return mPoints.size();
	}

	@Override
	public PointOfInterest getItem(int position) {
		return (PointOfInterest) mPoints.get(position);
	}

	@Override
	public long getItemId(int position) {
		return ((PointOfInterest) mPoints.get(position)).remoteId;
	}

	/**
	 * Only SCROLL_STATE_IDLE enables loading; touch scrolling and fling both disable it.
	 */
	public void setScrollState(int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			mLoad = true;
		} else {
			mLoad = false;
		}

	}

}
