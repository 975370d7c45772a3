package com.facebook;

import com.facebook.model.GraphUser;

/**
 * Stand-in for the Facebook SDK's Session (a sign-in service, not rebuilt): a session opened for
 * a local user by the stand-in LoginButton; its status callback is the one registered by the
 * latest UiLifecycleHelper.
 */
public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session sActiveSession;
	static StatusCallback sCallback;

	final GraphUser user;
	private SessionState mState = SessionState.OPENED;

	Session(GraphUser user) {
		this.user = user;
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	/** Opens a session for the given user, makes it active and tells the registered callback. */
	public static Session openActiveSession(GraphUser user) {
		sActiveSession = new Session(user);
		if (sCallback != null) {
			sCallback.call(sActiveSession, sActiveSession.mState, null);
		}
		return sActiveSession;
	}

	/**
	 * Sets CLOSED and notifies; no cached token is cleared, unlike the Facebook SDK.
	 */
	public void closeAndClearTokenInformation() {
		mState = SessionState.CLOSED;
		if (sActiveSession == this) {
			sActiveSession = null;
		}
		if (sCallback != null) {
			sCallback.call(this, mState, null);
		}
	}

	public boolean isOpened() {
		return mState.isOpened();
	}

	public boolean isClosed() {
		return mState.isClosed();
	}

	public SessionState getState() {
		return mState;
	}
}
