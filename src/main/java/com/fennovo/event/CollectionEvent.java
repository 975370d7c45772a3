/*
 * Wraps a raw list of route ids, stored as passed and not copied, so later changes to that list
 * show through.
 */
package com.fennovo.event;

import java.util.List;

/**
 * The remote ids of the routes in the user's collection.
 */
public class CollectionEvent {
	public final List routes;

	public CollectionEvent(List routes) {
		this.routes = routes;
	}
}
