/*
 * Describes one login attempt through public mutable fields; state says where the attempt stands,
 * and user is a Facebook SDK GraphUser that goes with usedFacebook.
 */
package com.fennovo.event;

import com.facebook.model.GraphUser;

/**
 * The state of a login attempt and the credentials it uses.
 */
public class LoginEvent {
	public enum State {
		Started, Stopped, Successful, Failed
	}

	public String username;
	public String password;
	public String displayName;
	public boolean usedFacebook;
	public GraphUser user;
	public State state;
}
