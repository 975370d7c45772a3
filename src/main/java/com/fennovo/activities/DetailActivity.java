/*
 * Hosts a DetailFragment for one point of interest, built from the launching intent's extras, and
 * lays an error banner over it.
 */
package com.fennovo.activities;

import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.fennovo.R;
import com.fennovo.core.MessageBanner;
import com.fennovo.fragments.DetailFragment;
import com.fennovo.model.PointOfInterest;

/**
 * The Class DetailActivity.
 */
public class DetailActivity extends BaseActivity {

	/**
	 * Fills the bundle with the details of a point of interest.
	 * 
	 * @param bundle
	 *            the bundle to fill
	 * @param poi
	 *            the point of interest
	 */
	public static void fillBundle(Bundle bundle, PointOfInterest poi) {
		// Lets the fragment write its own keys first and then adds the title under "title", so one
		// bundle carries both.
		DetailFragment.fillBundle(bundle, poi);
		// POI
		bundle.putString("title", poi.title);
	}

	/** The error view. */
	RelativeLayout mErrorView;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);

		mErrorView = (RelativeLayout) findViewById(R.id.errorview);
		new MessageBanner(mErrorView, this);

		// The banner can only be brought to the front after the first layout pass; the listener
		// then removes itself so this runs once.
		ViewTreeObserver vto = mErrorView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				ViewTreeObserver obs = mErrorView.getViewTreeObserver();
				obs.removeGlobalOnLayoutListener(this);
				mErrorView.bringToFront();
			}
		});

		// On recreation the fragment manager restores the existing fragment, so a new one is added
		// only when detailview holds none; otherwise a duplicate would be stacked.
		if (getSupportFragmentManager().findFragmentById(R.id.detailview) == null) {
			DetailFragment fragment = new DetailFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.detailview, fragment).commit();
		}
	}
}
