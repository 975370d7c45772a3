/*
 * Wraps a raw list of cluster tiles, stored as passed and not copied.
 */
package com.fennovo.event;

import java.util.List;

/**
 * The cluster tiles to show on the map.
 */
public class TilesEvent {
	public final List tiles;

	public TilesEvent(List tiles) {
		this.tiles = tiles;
	}
}
