package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.model.GraphUser;

/**
 * Stand-in for the Facebook SDK's LoginButton (a sign-in service, not rebuilt): a click opens a
 * session for a local user; with an open session it reads "Log out" and a click closes it.
 */
public class LoginButton extends Button implements View.OnClickListener {
	private String mApplicationId;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
		updateText();
	}

	public void setApplicationId(String applicationId) {
		mApplicationId = applicationId;
	}

	@Override
	public void onClick(View v) {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			session.closeAndClearTokenInformation();
		} else {
			// Opens at once for a fixed user; the Facebook SDK runs its login flow.
			Session.openActiveSession(new GraphUser("100001", "Local", "User"));
		}
		updateText();
	}

	private void updateText() {
		Session session = Session.getActiveSession();
		setText(session != null && session.isOpened() ? "Log out" : "Log in with Facebook");
	}
}
