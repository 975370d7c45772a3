/*
 * Reports the outcome of a request that adds a point of interest to a collection or removes it. It
 * shows a banner message and keeps the checkbox and the cached collection's fromDatabase flag in
 * step with the result.
 */
package com.fennovo.core;

import android.widget.CompoundButton;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.fennovo.R;
import com.fennovo.error.NotOwnerException;
import com.fennovo.model.PointOfInterest;

class AddToCollectionCallback implements RequestListener {
	final CollectionCheckedListener listener;
	private final PointOfInterest collection;
	private final CompoundButton checkBox;
	private final boolean checked;

	AddToCollectionCallback(CollectionCheckedListener listener,
			final PointOfInterest collection,
			CompoundButton checkBox, boolean checked) {
		super();
		this.listener = listener;
		this.collection = collection;
		this.checkBox = checkBox;
		this.checked = checked;
	}

	@Override
	public void onRequestSuccess(Object result) {
		showResult((String) result);
	}

	@Override
	public void onRequestFailure(SpiceException spiceException) {
		// A failure caused by NotOwnerException gets its own owner message, and any other failure
		// gets the general add-failed message.
		if (spiceException.getCause() instanceof NotOwnerException)
			MessageBanner.showResources(R.string.collection_add_failed_owner,
					-1, MessageBanner.ERROR);
		else
			MessageBanner.showResources(R.string.collection_add_failed, -1,
					MessageBanner.ERROR);

		// Resetting the box to the cached state undoes the user's toggle. With no cached
		// collection, the box keeps its new state.
		if (collection != null)
			checkBox.setChecked(collection.fromDatabase);
	}

	public void showResult(String result) {
		String name = checkBox.getResources().getString(R.string.PoiName);
		if (collection != null)
			name = collection.title;
		if (checked) {
			MessageBanner.show(String.format(checkBox.getResources()
					.getString(R.string.collection_add), name), "",
					MessageBanner.SUCCESS);
		} else {
			MessageBanner.show(String.format(checkBox.getResources()
					.getString(R.string.collection_remove_s), name), "",
					MessageBanner.SUCCESS);
		}
		// Records the confirmed state, so a later toggle to that same value sends no request.
		if (collection != null)
			collection.fromDatabase = checked;
	}
}
