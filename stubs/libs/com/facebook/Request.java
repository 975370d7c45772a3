package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

/**
 * Stand-in for the Facebook SDK's Request (a sign-in service, not rebuilt): the "me" request
 * answers with the session's local user on the main thread.
 */
public class Request {
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	/**
	 * Answers locally; the Facebook SDK queries the Graph API.
	 */
	public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(session.isOpened() ? session.user : null, new Response());
			}
		});
	}
}
