/*
 * Hosts a sidebar and its drill-down pages as child fragments inside one FrameLayout. The sidebar
 * is added once, on first creation; a MenuNavigation event received on the EventBus while this
 * fragment is started replaces the container content with an NGSubFragment for the chosen item and
 * puts that change on the back stack. onStart hands the child fragment manager to any restored sub
 * page, since that page needs it to pop back.
 */
package com.fennovo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.greenrobot.event.EventBus;

import com.actionbarsherlock.app.SherlockFragment;
import com.fennovo.R;
import com.fennovo.core.SettingManager;
import com.fennovo.fragments.sidebar.MenuItem;

@SuppressWarnings("deprecation")
public class NGFragment extends SherlockFragment {
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final FrameLayout root = new FrameLayout(getActivity());

		root.setBackgroundColor(SettingManager.getInstance(getActivity()).sidebarTableView.backgroundColor);

		// Container id for the child fragments
		root.setId(5);
		
		// After recreation the child fragment manager restores its own children, so adding the
		// sidebar again would stack a second copy.
		if (savedInstanceState == null) {
			final SidebarFragment side = new SidebarFragment();
			getChildFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, R.anim.slide_left, R.anim.slide_right,
					R.anim.crostini_out).add(5, side, "NGSidebar").commit();
		}
		return root;
	}

	@Override
	public void onStart() {
		super.onStart();
		final NGSubFragment sub = (NGSubFragment) getChildFragmentManager().findFragmentByTag("SubFragment");
		if (sub != null)
			sub.setManager(getChildFragmentManager());
		// Registration lasts from onStart to onStop, so navigation events are missed while the
		// fragment is stopped.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	public void onEvent(final MenuNavigation event) {
		final NGSubFragment sub = new NGSubFragment();
		sub.setManager(getChildFragmentManager());
		final Bundle args = new Bundle();
		args.putParcelable("Point", event.getMenuItem());
		sub.setArguments(args);
		// The four animations are enter, exit, pop enter and pop exit; the back stack entry lets
		// popBackStack bring back the previous page.
		getChildFragmentManager().beginTransaction().addToBackStack(null)
				.setCustomAnimations(R.anim.slide_right, R.anim.slide_left, R.anim.slide_out_left_in, R.anim.slide_right_out).replace(5, sub, "SubFragment")
				.commit();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Records whether each tagged child is present at save time.
		outState.putBoolean("SidebarVisible", getChildFragmentManager().findFragmentByTag("NGSidebar") != null);
		outState.putBoolean("SubVisible", getChildFragmentManager().findFragmentByTag("SubFragment") != null);	
	}

	/**
	 * Event carrying the menu item whose page should be opened.
	 */
	public static class MenuNavigation {
		private MenuItem mMenuItem;

		public MenuNavigation(final MenuItem menuItem) {
			super();
			mMenuItem = menuItem;
		}

		public MenuItem getMenuItem() {
			return mMenuItem;
		}

	}
}
