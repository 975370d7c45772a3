/*
 * Builds the sidebar menu in code from the configured menu items, remembers which row is selected
 * by its title across recreation, and shows a route collection counter driven by event bus events.
 * onCreateView stacks a header logo, a divider before the first sub-point after main points, one
 * row per item with a target, a weighted filler and a footer logo inside a scroll view. The row
 * whose target is "myRoutes" is inflated from a layout that holds the counter; other rows come
 * from the item itself and get a MenuSelectedHandler. The selected title is saved under "selected"
 * and read back in onCreate and onCreateView; when it is empty the first generic row is clicked
 * automatically. CollectionEvent sets the counter outright, CountChangedEvent adds a delta, and
 * login and logout events show or hide it.
 */
package com.fennovo.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.fennovo.R;
import com.fennovo.activities.FennovoActivity;
import com.fennovo.core.ImageCache;
import com.fennovo.core.MapHelper;
import com.fennovo.core.SettingManager;
import com.fennovo.event.CollectionEvent;
import com.fennovo.event.CountChangedEvent;
import com.fennovo.event.LoggedInEvent;
import com.fennovo.event.LoggedOutEvent;
import com.fennovo.fragments.sidebar.MenuItem;
import com.fennovo.fragments.sidebar.MenuSelectedHandler;
import com.fennovo.fragments.sidebar.SelectionFragment;

import java.util.List;

public class SidebarFragment extends SelectionFragment {
	/**
	 * Counter view inside the "myRoutes" row; null until that row is built, and it stays null when
	 * no item has that target, so every handler checks it first.
	 */
	private TextView mCollectionCount;

	FennovoActivity mParent;

	/**
	 * Title of the selected row; an empty string means nothing is selected yet and makes
	 * onCreateView click the first generic row.
	 */
	private String mSelectedTag;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		// The cast is unconditional, so a host that is not a FennovoActivity fails here with a
		// ClassCastException.
		mParent = (FennovoActivity) activity;
	}

	public void onEventMainThread(final CollectionEvent event) {
		if (mCollectionCount != null) {
			// Replaces the text with the number of routes, e.g. a list of 5 routes shows "5".
			mCollectionCount.setText("" + event.routes.size());
			mCollectionCount.setVisibility(View.VISIBLE);
		}
	}

	public void onEventMainThread(final CountChangedEvent event) {
		if (mCollectionCount != null) {
			try {
				// Adds the delta to the shown number, e.g. "5" with delta -1 becomes "4"; while
				// the placeholder "-" is shown, parsing fails and the text is left unchanged, but
				// the counter is made visible either way.
				final int count = Integer.parseInt(mCollectionCount.getText().toString()) + event.delta;
				mCollectionCount.setText("" + count);
			} catch (final Exception e) {
				// count not known yet (shows "-"), leave the text as it is
			}
			mCollectionCount.setVisibility(View.VISIBLE);
		}
	}

	public void onEventMainThread(final LoggedInEvent event) {
		if (mCollectionCount != null) {
			mCollectionCount.setVisibility(View.VISIBLE);
		}
	}

	public void onEventMainThread(final LoggedOutEvent event) {
		if (mCollectionCount != null) {
			mCollectionCount.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EventBus.getDefault().register(this);
		com.inmobi.adtracker.androidsdk.AdTracker.getInstance().init(getActivity().getApplicationContext(), ADDTRACKID);
		com.inmobi.adtracker.androidsdk.AdTracker.getInstance().reportDownloadGoal();

		if (savedInstanceState != null) {
			mSelectedTag = savedInstanceState.getString("selected");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		EventBus.getDefault().unregister(this);
	}

	/**
	 * App id passed to the ad tracker's init here and in FennovoFragment.onCreate.
	 */
	public final static String ADDTRACKID = "YOUR_INMOBI_APP_ID";

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState) {

		// Later sources override earlier ones: the empty default, then the saved state, then the
		// tag of a row still selected from an earlier view of this fragment.
		mSelectedTag = "";

		if (savedInstanceState != null) {
			mSelectedTag = savedInstanceState.getString("selected");
		}

		if (mSelected != null) {
			mSelectedTag = (String) mSelected.getTag(R.id.selectorTag);
		}

		final ImageCache cache = ImageCache.getInstance(getActivity());
		final SettingManager settings = SettingManager.getInstance(getActivity());

		final ScrollView scrollView = new ScrollView(getActivity());
		scrollView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		final LinearLayout linearLayout = new LinearLayout(getActivity());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setGravity(Gravity.BOTTOM);
		scrollView.addView(linearLayout);
		scrollView.setFillViewport(true);

		final ImageView logo = new ImageView(getActivity());

		// Tries a language-specific header first, e.g. language "de" loads
		// "Images/MainMenu_de.png", and falls back to the generic image when that returns null.
		Bitmap bitmap = cache.loadBitmap("Images/MainMenu_" + settings.language + ".png");

		if (bitmap == null) {
			bitmap = cache.loadBitmap("Images/MainMenu.png");
		}

		logo.setImageBitmap(bitmap);

		// Integer.MIN_VALUE marks that no header background color is configured.
		if (settings.sidebarTableView.backgroundColor != Integer.MIN_VALUE) {
			logo.setBackgroundColor(settings.sidebarTableView.backgroundColor);
		}

		final LinearLayout.LayoutParams heroParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The margin is in dp and scaled by density, e.g. 10 at density 2.0 gives 20 px above and
		// below the logo.
		logo.setPadding(0, (int) (settings.sidebarTableView.headerMargin * settings.density), 0, (int) (settings.sidebarTableView.headerMargin * settings.density));

		heroParams.gravity = Gravity.CENTER;
		linearLayout.addView(logo, heroParams);

		final int footerPadding = (int) (8 * settings.density);
		final int padding = (int) (settings.sidebarTableView.iconBoundOffsetX * settings.density);
		getResources().getDrawable(R.drawable.sidebar_inset);

		boolean firstItem = true;
		// Starting true makes a divider appear before the first sub-point that follows main
		// points, including when the very first kept item is a sub-point; a main point after
		// sub-points gets no divider.
		boolean wasMainPoint = true;
		for (final MenuItem item : (List<MenuItem>) settings.getMenuItems()) {
			// Items with a null or empty target are skipped entirely and do not affect firstItem
			// or the divider logic.
			if (!MapHelper.isNullOrEmpty(item.target)) {
				if (wasMainPoint && !item.isMainPoint) {
					final View divider = new View(getActivity());
					final LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (18 * settings.density));
					linearLayout.addView(divider, dividerParams);
				}

				final Bitmap icon = ImageCache.getExistingInstance().loadBitmap("Sidebar/SidebarIcon" + item.name + ".png");

				if (item.target != null && item.target.equalsIgnoreCase("myRoutes")) {
					final RelativeLayout v = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.sidebar_collection, null);

					v.setOnClickListener(new MenuSelectedHandler(item, mParent, this));
					v.setBackgroundDrawable(settings.sidebarTableView.getBackgroundDrawable());
					// The title is stored as the row's tag so onSaveInstanceState can save which
					// row is selected.
					v.setTag(R.id.selectorTag, item.title);

					final TextView titleView = (TextView) v.findViewById(R.id.title);
					titleView.setText(item.title);

					titleView.setTextColor(settings.sidebarTableView.getFontColorStateList());
					if (item.isMainPoint) {
						titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.pointsFontSize);
						titleView.setTypeface(Typeface.DEFAULT_BOLD);
					} else {
						titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.subPointsFontSize);
					}

					linearLayout.addView(v);

					final ImageView iconView = (ImageView) v.findViewById(R.id.icon);
					if (icon != null) {
						iconView.setVisibility(View.VISIBLE);
						iconView.setImageBitmap(icon);
					}

					mCollectionCount = (TextView) v.findViewById(R.id.count);
					// "-" stays until a CollectionEvent arrives; without a stored "pref_username"
					// preference the counter starts hidden, matching the logout handler.
					mCollectionCount.setText("-");

					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

					if (!prefs.contains("pref_username")) {
						mCollectionCount.setVisibility(View.GONE);
					}

					if (item.title.equalsIgnoreCase(mSelectedTag)) {
						v.setSelected(true);
						mSelected = v;
					}
				} else {
					final View v = item.createMenuItem(getActivity());
					final MenuSelectedHandler handler = new MenuSelectedHandler(item, mParent, this);
					v.setOnClickListener(handler);
					linearLayout.addView(v);

					// A generic row is marked selected only when its title matches and it has no
					// sub-points.
					if (item.title.equalsIgnoreCase(mSelectedTag) && item.points == null) {
						v.setSelected(true);
						mSelected = v;
					}

					// Only the first kept item can be auto-clicked, so if that item is the
					// "myRoutes" row no row is opened automatically.
					if (firstItem && mSelectedTag.length() == 0) {
						handler.onClick(v);
					}
				}

				wasMainPoint = item.isMainPoint;
				firstItem = false;
			}
		}

		final View dummy = new View(getActivity(), null, -1);
		dummy.setBackgroundColor(settings.sidebarTableView.bottomBackgroundColor);
		final LinearLayout.LayoutParams dummyParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Weight 1 lets the filler take the leftover height, and with fillViewport the footer then
		// sits at the bottom when the rows are shorter than the screen.
		dummyParams.weight = 1.0f;
		dummyParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		linearLayout.addView(dummy, dummyParams);

		final ImageView footer = new ImageView(getActivity(), null, -1);
		footer.setImageResource(R.drawable.img_side_logo);
		footer.setScaleType(ImageView.ScaleType.CENTER);
		footer.setBackgroundColor(settings.sidebarTableView.bottomBackgroundColor);

		final LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		footerParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		footer.setPadding(footerPadding, footerPadding, footerPadding, footerPadding);

		linearLayout.addView(footer, footerParams);

		return scrollView;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Prefers the live selected row's tag and otherwise keeps the last known title, so a
		// selection survives even when no row view is selected.
		if (mSelected != null) {
			outState.putString("selected", (String) mSelected.getTag(R.id.selectorTag));
		} else {
			outState.putString("selected", mSelectedTag);
		}
	}

}
