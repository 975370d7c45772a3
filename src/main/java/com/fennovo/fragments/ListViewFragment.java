/*
 * Shows a list or grid of points through a LocationListAdapter and switches between a loading
 * view, an empty view and the list. onCreateView reads the name, colour and click arguments, wires
 * the adapter, pressed-row selector, click and scroll listeners, and starts in the loading state.
 * setList may run before or after the view exists: it stores the data in mPOIs, and onCreateView
 * replays stored data. The adapter and view fields stay null until onCreateView runs, which the
 * show and hide helpers check for.
 */
package com.fennovo.fragments;

import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennovo.R;
import com.fennovo.core.SettingManager;
import com.fennovo.event.DataChangedEvent;
import com.fennovo.fragments.adapters.ImageLoadScrollListener;
import com.fennovo.fragments.adapters.LocationListAdapter;
import com.fennovo.fragments.adapters.POIListClickListener;

import java.util.List;

public class ListViewFragment extends FennovoFragment {

	LocationListAdapter mAdapter;
	/**
	 * Last list passed to setList, kept so that onCreateView can fill a new adapter when the view
	 * is built after the data arrived.
	 */
	List mPOIs;
	private String mName = "Other";
	private int mColor = Color.WHITE;
	protected TextView mEmptyView;
	protected View mLoading;
	protected AbsListView mListView;

	public ListViewFragment() {
		super();

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// A fragment created without arguments reads them as empty.
		final Bundle args = getArguments() != null ? getArguments() : new Bundle();
		if (args.containsKey("name")) {
			mName = args.getString("name");
		}
		if (args.containsKey("color")) {
			final int color = args.getInt("color");
			// Keeps the argument's RGB but fixes alpha at 51 of 255 (20% opacity), e.g. 0xFF336699
			// becomes 0x33336699, a faint tint for the pressed-row selector.
			mColor = Color.argb(51, Color.red(color), Color.green(color), Color.blue(color));
		}
		mAdapter = new LocationListAdapter(getActivity(), args.getString("nameNotNull"));
		if (mPOIs != null)
		 {
			mAdapter.addAll(mPOIs);
		}
		View v = inflater.inflate(R.layout.fragment_listview, null);
		final AbsListView list = (AbsListView) v.findViewById(android.R.id.list);
		// A derived colour always has alpha 51, so the selector is set only when a "color" argument
		// was given.
		if (mColor != Color.WHITE) {
			if (SettingManager.getInstance(getActivity()).pageSettings.highlightRows) {

				final ShapeDrawable rect = new ShapeDrawable(new RectShape());
				rect.getPaint().setColor(mColor);
				final StateListDrawable selector = new StateListDrawable();
				// The tint is drawn only in the pressed state; no other state matches, so the
				// selector draws nothing then.
				selector.addState(new int[] { android.R.attr.state_pressed }, rect);
				list.setSelector(selector);
			
			}
		}
		mEmptyView = (TextView) v.findViewById(android.R.id.empty);
		list.setEmptyView(v.findViewById(android.R.id.empty));
		// setAdapter is called on the concrete class; a view that is neither a ListView nor a
		// GridView gets no adapter.
		if (list instanceof ListView)
			((ListView) list).setAdapter(mAdapter);
		else if (list instanceof GridView)
			((GridView) list).setAdapter(mAdapter);
		FragmentManager manager = getFragmentManager();
		// A nested fragment hands the click listener its parent fragment's manager instead of its
		// own.
		if (getParentFragment() != null)
			manager = getParentFragment().getFragmentManager();
		// Rows are clickable unless the arguments set allowClick to false; a missing key counts as
		// true.
		if (args.getBoolean("allowClick", true))
			list.setOnItemClickListener(new POIListClickListener(mAdapter, manager, args, getActivity(), mSpiceManager));
		list.setOnScrollListener(new ImageLoadScrollListener(mAdapter));
		mLoading = v.findViewById(R.id.loading);
		mListView = list;
		// The fragment starts in the loading state. This also hides the empty view and the list
		// until setList runs; data it was given before the view existed is shown at once.
		showLoading();
		if (mPOIs != null) {
			setList(mPOIs);
		}
		v.setBackgroundDrawable(null);
		return v;
	}

	/**
	 * Only a GridView has columns; for a ListView this does nothing.
	 */
	protected void setColumnCount(int x) {
		if (mListView instanceof GridView)
			((GridView) mListView).setNumColumns(x);
	}

	/**
	 * Redraws the rows from the adapter's current data; before onCreateView the adapter is null
	 * and the event is ignored.
	 */
	public void onEventMainThread(final DataChangedEvent e) {
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	protected void showLoading() {
		if (mLoading != null)
			mLoading.setVisibility(View.VISIBLE);
		hideEmpty();
	}

	protected void hideLoading() {
		if (mLoading != null)
			mLoading.setVisibility(View.GONE);
	}

	protected void setEmptyText(int ressourceID) {
		if (mEmptyView != null)
			mEmptyView.setText(ressourceID);
	}

	protected void showEmpty() {
		if (mEmptyView != null)
			mEmptyView.setVisibility(View.VISIBLE);
		hideLoading();
	}

	protected void showList() {
		if (mListView != null)
			mListView.setVisibility(View.VISIBLE);
		hideLoading();
	}

	protected void hideEmpty() {
		// The list is hidden together with the empty view, so showLoading leaves only the loading
		// indicator; both are skipped if the view was never built.
		if (mEmptyView != null) {
			mEmptyView.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
		}
	}

	public void setList(final List list) {
		// Without an attached activity nothing runs, and the list is not even stored in mPOIs.
		if (getActivity() != null)
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					hideLoading();

					// A null or zero-size list shows the empty view instead of the list.
					if (list == null || list.size() == 0) {
						showEmpty();
					} else {
						showList();
					}
					mPOIs = list;
					if (mAdapter != null) {
						// The adapter's contents are replaced, not appended; a null list leaves it
						// empty.
						mAdapter.clear();
						if (list != null)
							mAdapter.addAll(list);
						mAdapter.notifyDataSetChanged();
					}
				}
			});
	}

}
