/*
 * Shows one level of sidebar menu items for the MenuItem passed under the Point argument, with a
 * back button titled after that item. Each child with a target gets a view and a
 * MenuSelectedHandler; the selected leaf is saved by its tag and marked again after recreation.
 * Going back pops the fragment manager given through setManager, which must be set before the back
 * button is used or a BackPressed event arrives.
 */
package com.fennovo.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import de.greenrobot.event.EventBus;

import com.fennovo.R;
import com.fennovo.activities.FennovoActivity;
import com.fennovo.core.MapHelper;
import com.fennovo.core.SettingManager;
import com.fennovo.fragments.sidebar.MenuItem;
import com.fennovo.fragments.sidebar.MenuSelectedHandler;
import com.fennovo.fragments.sidebar.SelectionFragment;

public class NGSubFragment extends SelectionFragment {
	private LinearLayout mRoot;
	private LinearLayout mContent;
	private MenuItem mMenuItem;
	private Button mBack;
	FragmentManager mManager;
	private FennovoActivity mParent;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// Arguments must hold a Point parcelable, which NGFragment.onEvent supplies; without
		// arguments this throws.
		mMenuItem = getArguments().getParcelable("Point");
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// The host activity must be a FennovoActivity, or this cast throws.
		mParent = (FennovoActivity) activity;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Empty when there is no saved state, so no item is marked selected on first creation.
		String sel = "";
		if (savedInstanceState != null)
			sel = savedInstanceState.getString("selected");
		final View view = inflater.inflate(R.layout.fragment_ngsub, null);
		mRoot = (LinearLayout) view.findViewById(R.id.root);
		mContent = (LinearLayout) view.findViewById(R.id.items);
		mBack = (Button) view.findViewById(R.id.labeledBackbutton);
		mBack.setText(mMenuItem.title);
		mBack.setBackgroundDrawable(mMenuItem.getSelector());
		mBack.setTextColor(SettingManager.getInstance(getActivity()).sidebarTableView.fontColor);
		mBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// mManager comes from setManager; NGFragment sets it before showing the page and
				// again in onStart after recreation.
				mManager.popBackStack();

			}
		});

		for (final MenuItem item : mMenuItem.points) {
			// Items without a target get no view at all.
			if (!MapHelper.isNullOrEmpty(item.target)) {
				final View child = item.createMenuItem(getActivity());
				child.setOnClickListener(new MenuSelectedHandler(item, mParent, this));
				mContent.addView(child);
				// Only leaf items, whose points are null, can be restored as selected; the saved
				// string is compared with titles ignoring case.
				if (item.title.equalsIgnoreCase(sel) && item.points == null) {

					child.setSelected(true);
					mSelected = child;
				}
			}

		}
		return view;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mSelected != null)
			outState.putString("selected", (String) mSelected.getTag(R.id.selectorTag));
		else
			outState.putString("selected", "");
	}

	public void setManager(final FragmentManager manager) {
		mManager = manager;
		
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	public void onEvent(final BackPressed event) {
		// The flag lives on the shared event object, so among registered sub pages only the first
		// to see it pops the stack; posting it again delivers it once more with the flag set,
		// which these handlers ignore.
		if (!event.handeled)
		{
			mManager.popBackStack();
			event.handeled = true;
			EventBus.getDefault().post(event);
		}
	}

	/**
	 * Back-press event; handeled turns true once a sub page has popped the stack for it.
	 */
	public static class BackPressed {
		public boolean handeled;
		
	}

}
