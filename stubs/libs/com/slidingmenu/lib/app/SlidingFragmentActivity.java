package com.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.slidingmenu.lib.SlidingMenu;

/**
 * Stand-in for the SlidingMenu library's activity (not served by a registry): after onCreate it
 * puts the activity's content above the behind view set by setBehindContentView, both inside one
 * SlidingMenu.
 */
public class SlidingFragmentActivity extends SherlockFragmentActivity {
	private SlidingMenu mSlidingMenu;

	public SlidingMenu getSlidingMenu() {
		if (mSlidingMenu == null) {
			mSlidingMenu = new SlidingMenu(this);
		}
		return mSlidingMenu;
	}

	public void setBehindContentView(int layoutResId) {
		getSlidingMenu().setMenu(getLayoutInflater().inflate(layoutResId, null));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
		if (getSlidingMenu().getParent() == null && content.getChildCount() > 0) {
			View above = content.getChildAt(0);
			content.removeView(above);
			getSlidingMenu().setContent(above);
			content.addView(getSlidingMenu());
		}
	}

	public void showContent() {
		getSlidingMenu().showContent();
	}
}
