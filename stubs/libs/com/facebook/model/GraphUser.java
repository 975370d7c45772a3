package com.facebook.model;

/**
 * Stand-in for the Facebook SDK's GraphUser (a sign-in service, not rebuilt): a local user.
 */
public class GraphUser {
	private final String mId;
	private final String mFirstName;
	private final String mLastName;

	public GraphUser(String id, String firstName, String lastName) {
		mId = id;
		mFirstName = firstName;
		mLastName = lastName;
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mFirstName + " " + mLastName;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	/**
	 * Local link; the Facebook SDK gives the profile link.
	 */
	public String getLink() {
		return "http://localhost/" + mId;
	}
}
