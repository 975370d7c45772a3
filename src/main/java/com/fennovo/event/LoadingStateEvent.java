/*
 * A one-flag event; a new instance starts with finished false, so it reports loading until the
 * flag is set.
 */
package com.fennovo.event;

/**
 * The visible points are being computed until finished is set.
 */
public class LoadingStateEvent {
	public boolean finished;
}
