/*
 * Carries the remote id of the tapped POI as one immutable int.
 */
package com.fennovo.event;

/**
 * A POI was selected on the map.
 */
public class RemoteSelectedEvent {
	public final int remoteId;

	public RemoteSelectedEvent(int remoteId) {
		this.remoteId = remoteId;
	}
}
