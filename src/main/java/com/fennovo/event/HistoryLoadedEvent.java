/*
 * Passes the history to subscribers as the very ArrayList it was built with; the field is final,
 * but the list itself can still change.
 */
package com.fennovo.event;

import com.fennovo.model.PointOfInterest;

import java.util.ArrayList;

/**
 * The POIs of the history, newest first.
 */
public class HistoryLoadedEvent {
	public final ArrayList<PointOfInterest> items;

	public HistoryLoadedEvent(ArrayList<PointOfInterest> items) {
		this.items = items;
	}
}
