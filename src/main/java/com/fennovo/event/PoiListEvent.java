/*
 * Wraps a raw list of POIs for the visible area, stored as passed and not copied.
 */
package com.fennovo.event;

import java.util.List;

/**
 * The POIs in the map's view.
 */
public class PoiListEvent {
	public final List pois;

	public PoiListEvent(List pois) {
		this.pois = pois;
	}
}
