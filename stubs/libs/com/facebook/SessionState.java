package com.facebook;

/**
 * Stand-in for the Facebook SDK's SessionState (a sign-in service, not rebuilt).
 */
public enum SessionState {
	/**
	 * Only two states here; the Facebook SDK also has CREATED, OPENING and failure states.
	 */
	OPENED, CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}
}
