/*
 * Sends an add or remove request when a collection checkbox is toggled, and
 * AddToCollectionCallback handles the reply.
 */
package com.fennovo.core;

import android.widget.CompoundButton;

import com.octo.android.robospice.SpiceManager;
import com.fennovo.model.PointOfInterest;
import com.fennovo.requests.AddToCollectionRequest;

public class CollectionCheckedListener implements CompoundButton.OnCheckedChangeListener {
	private int collectionId;
	private SpiceManager spiceManager;

	public CollectionCheckedListener(int collectionId, SpiceManager spiceManager) {
		super();
		this.collectionId = collectionId;
		this.spiceManager = spiceManager;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		PointOfInterest collection = ImageCache.markerCache.get(collectionId);
		// Skips the request when the cached collection already has the wanted state, as when the
		// failure callback resets the box. When nothing is cached, a request is always sent.
		if (collection == null || collection.fromDatabase != isChecked) {
			AddToCollectionRequest request = new AddToCollectionRequest(
					collectionId, buttonView.getContext(), isChecked,
					spiceManager);
			spiceManager.execute(request,
					new AddToCollectionCallback(this, collection, buttonView, isChecked));
		}
	}
}
