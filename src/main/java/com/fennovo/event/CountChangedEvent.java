/*
 * Carries one immutable int, set once in the constructor; as an int it can also carry a negative
 * change.
 */
package com.fennovo.event;

/**
 * The collection count changed by delta.
 */
public class CountChangedEvent {
	public final int delta;

	public CountChangedEvent(int delta) {
		this.delta = delta;
	}
}
