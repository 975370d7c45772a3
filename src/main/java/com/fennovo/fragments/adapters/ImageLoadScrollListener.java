/*
 * Ties list scrolling to image loading and paging. Each scroll event can tell an optional
 * OnReachedBottomListener that the end of the list is in view. Each scroll-state change is passed
 * to the LocationListAdapter, so getView defers thumbnails during a scroll. When scrolling stops
 * and images are enabled, every visible row's image view is asked to load its thumbnail.
 */
package com.fennovo.fragments.adapters;

import android.widget.AbsListView;

import com.fennovo.R;
import com.fennovo.core.SettingManager;
import com.fennovo.model.PointOfInterest;
import com.fennovo.views.AsyncImageView;

public class ImageLoadScrollListener implements AbsListView.OnScrollListener {
	LocationListAdapter mAdapter;
	private OnReachedBottomListener mReachedBottomListener;

	public ImageLoadScrollListener(LocationListAdapter adapter) {
		super();
		this.mAdapter = adapter;

	}

	public void setOnReachedBottomListener(OnReachedBottomListener listener) {
		mReachedBottomListener = listener;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// True once the last visible row reaches the end, e.g. 10 + 8 >= 18. An empty list also
		// passes (0 + 0 >= 0), and the callback repeats on every scroll event while at the bottom.
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
		if (loadMore && mReachedBottomListener != null)
			mReachedBottomListener.reachedBottom();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// While scrolling, the adapter's load flag is false, so getView defers image loading. Idle
		// restores it.
		mAdapter.setScrollState(scrollState);
		if (scrollState == SCROLL_STATE_IDLE) {
			if (SettingManager.getInstance(mAdapter.getContext()).poiTableView.imageVisible) {
				int firstVisiblePosition = view.getFirstVisiblePosition();
				int lastVisiblePosition = view.getLastVisiblePosition();
				for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
					// Children are indexed from the first visible row, so list position i maps to
					// child i - firstVisiblePosition.
					AsyncImageView image = (AsyncImageView) view.getChildAt(
							i - firstVisiblePosition).findViewById(R.id.image);
					PointOfInterest point = mAdapter.getItem(i);
					image.setUrl(point, point.thumbnail, point.remoteId, true);
				}
			}
		}
	}
}
