/*
 * Callback fired by ImageLoadScrollListener whenever the list's last item is in view.
 */
package com.fennovo.fragments.adapters;

public interface OnReachedBottomListener {
	void reachedBottom();

}
