package com.facebook;

/**
 * Stand-in for the Facebook SDK's Response (a sign-in service, not rebuilt): never an error.
 */
public class Response {
	/**
	 * Always null here; in the Facebook SDK a failed request gives an error object.
	 */
	public Object getError() {
		return null;
	}
}
