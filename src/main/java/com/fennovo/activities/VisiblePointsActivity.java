/*
 * Shows a VisiblePointsFragment in the detail view, with a message banner above it that is moved
 * to the front after the first layout.
 */
package com.fennovo.activities;

import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.fennovo.R;
import com.fennovo.core.MessageBanner;
import com.fennovo.fragments.VisiblePointsFragment;

public class VisiblePointsActivity extends BaseActivity {
	RelativeLayout mErrorView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_detail);
		mErrorView = (RelativeLayout) findViewById(R.id.errorview);
		new MessageBanner(mErrorView, this);
		// One-shot listener that removes itself, then raises the error view over the detail
		// content.
		mErrorView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						mErrorView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						mErrorView.bringToFront();
					}
				});
		
		VisiblePointsFragment fragment = (VisiblePointsFragment) getSupportFragmentManager().findFragmentById(R.id.detailview);
		// Null only on a fresh create; after recreation the fragment manager restores the
		// fragment, so it is not added twice. The intent extras become its arguments.
		if (fragment == null) {
			fragment = new VisiblePointsFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.detailview, fragment).commit();
		}
	}
}
