/*
 * Base sidebar fragment that keeps at most one view selected: setSelection clears the previous
 * view before marking the new one.
 */
package com.fennovo.fragments.sidebar;

import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;

public abstract class SelectionFragment extends SherlockFragment {
	protected View mSelected;
	
	public void setSelection(View selection) {
		if (mSelected != null) {
			mSelected.setSelected(false);
		}
		selection.setSelected(true);
		mSelected = selection;
	}
}
