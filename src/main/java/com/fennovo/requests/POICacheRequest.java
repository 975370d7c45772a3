/*
 * Collects the cached points behind a set of map clusters into one list, updating each point's
 * distance from the last known location and its fromNetwork flag. The constructor copies the
 * cluster list while holding that list's lock, and items whose id is not in the marker cache are
 * skipped.
 */
package com.fennovo.requests;

import android.location.Location;

import com.octo.android.robospice.request.SpiceRequest;
import com.fennovo.core.ImageCache;
import com.fennovo.core.LocationTracker;
import com.fennovo.core.SettingManager;
import com.fennovo.model.ClusterItem;
import com.fennovo.model.PoiCluster;
import com.fennovo.model.PointOfInterest;

import java.util.ArrayList;
import java.util.List;

public class POICacheRequest extends SpiceRequest {
	private List results = new ArrayList();
	private List sources;
	private Location location;
	private boolean cancelled;

	@Override
	public Object loadDataFromNetwork() {
		return collectPois();
	}

	public POICacheRequest() {
		super(List.class);
	}

	public POICacheRequest(List pois) {
		super(List.class);
		synchronized (pois) {
			this.sources = new ArrayList();
			this.sources.addAll(pois);
		}		
		this.location = LocationTracker.getInstance().getLastLocation();
	}

	public List collectPois() {
		int maxCount = SettingManager.getExistingInstance().getZoomStep();
		
		final Location tempLocation = new Location(location);
		
		for (PoiCluster cluster : (List<PoiCluster>)sources) {
			for (ClusterItem item : (List<ClusterItem>)cluster.items) {

				PointOfInterest p = ImageCache.markerCache.get(item.id);
				if (p == null){
					continue;
				}
				// fromNetwork is true only when the cluster holds no more points than the current
				// zoom step, so with a step of 10 a cluster of 12 gives false.
				p.fromNetwork = cluster.count <= maxCount;				

				tempLocation.setLatitude(p.latitude);
				tempLocation.setLongitude(p.longitude);
				p.distance = tempLocation.distanceTo(location);

				results.add(p);

				// Cancellation is checked after each point, so a cancelled run returns the points
				// gathered so far.
				if (isCancelled()){
					break;
				}
			}
			
			if (isCancelled()){
				break;
			}
		}
		return results;
	}

	@Override
	public void cancel(){
		cancelled = true;
	}

	@Override
	public boolean isCancelled(){
		return cancelled;
	}
}
