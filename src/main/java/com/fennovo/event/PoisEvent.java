/*
 * Wraps a raw list of POIs to draw, stored as passed and not copied.
 */
package com.fennovo.event;

import java.util.List;

/**
 * The POIs to show on the map.
 */
public class PoisEvent {
	public final List pois;

	public PoisEvent(List pois) {
		this.pois = pois;
	}
}
