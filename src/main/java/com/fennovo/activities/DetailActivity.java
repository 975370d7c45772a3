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
	 * @param mBundle
	 *            the bundle to fill
	 * @param mPOI
	 *            the point of interest
	 */
	public static void fillBundle(Bundle mBundle, PointOfInterest mPOI) {
		DetailFragment.fillBundle(mBundle, mPOI);
		// POI
		mBundle.putString("title", mPOI.title);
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

		ViewTreeObserver vto = mErrorView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				ViewTreeObserver obs = mErrorView.getViewTreeObserver();
				obs.removeGlobalOnLayoutListener(this);
				mErrorView.bringToFront();
			}
		});

		if ((DetailFragment) getSupportFragmentManager().findFragmentById(R.id.detailview) == null) {
			DetailFragment mFragment = new DetailFragment();
			mFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.detailview, mFragment).commit();
		}
	}
}
