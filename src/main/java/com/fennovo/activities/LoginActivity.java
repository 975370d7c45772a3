/*
 * Signs a user in either with a typed name and password or through a Facebook session, and drives
 * the screen with sticky LoginEvents on the default EventBus. An AsyncTask runs the network check.
 * Each attempt posts a Started event and then Successful or Failed. The activity's main-thread
 * handler disables and re-enables the controls, and on success saves the credentials to shared
 * preferences, closes, and starts a route collection request. The Facebook path first fetches the
 * Graph user into mFBUser and then runs the same task, which tries to register that user when the
 * plain check fails.
 */
package com.fennovo.activities;

import de.greenrobot.event.EventBus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.fennovo.R;
import com.fennovo.core.ImageCache;
import com.fennovo.core.MapHelper;
import com.fennovo.core.MessageBanner;
import com.fennovo.core.SettingManager;
import com.fennovo.event.LoggedInEvent;
import com.fennovo.event.LoginEvent;
import com.fennovo.event.LoginEvent.State;
import com.fennovo.requests.RouteCollectionRequest;
import com.fennovo.services.FennovoService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Class LoginActivity.
 */
public class LoginActivity extends AsyncSafeActivity {

	/**
	 * The Class LoginTask.
	 */
	class LoginTask extends AsyncTask<Void, Void, Void> {

		/** The m login event. */
		private LoginEvent mLoginEvent;

		/** The m password. */
		private String mPassword;

		/** The m response. */
		private String mResponse;

		/** The m success. */
		private boolean mSuccess;

		/** The m user. */
		private String mUser;

		/** The fb. */
		private boolean mFacebook;

		/**
		 * Instantiates a new login task.
		 * 
		 * @param user
		 *            the user
		 * @param pw
		 *            the pw
		 */
		public LoginTask(final String user, final String pw) {
			// Inside this task mPassword is the task's own string, which shadows the activity's
			// EditText of the same name.
			mUser = user;
			mPassword = pw;
		}

		/**
		 * Instantiates a new login task.
		 * 
		 * @param user
		 *            the user
		 * @param pw
		 *            the pw
		 * @param facebook
		 *            the facebook
		 */
		public LoginTask(final String user, final String pw, final boolean facebook) {
			// With facebook set, onPreExecute reads mFBUser, so mFBUser must be assigned before
			// this task is executed.
			this(user, pw);
			mFacebook = facebook;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Void doInBackground(final Void... params) {
			// When the login server is disabled in settings, no request is made and the attempt
			// counts as successful.
			if (SettingManager.getExistingInstance().loginSettings.fennovoLoginEnabled) {
				JSONObject jObject;
				HttpResponse httpResponse;
				StatusLine statusLine;
				try {
					// Make Request.
					String url = SettingManager.getExistingInstance().loginSettings.routeCollectionUrl;
					// Replace tags
					url = url.replace("[user]", URLEncoder.encode(mUser, "UTF-8"));
					// mPassword is already the hashed value set in onPreExecute. Both values are
					// URL-encoded before they replace the tags, so for example a user "a b"
					// appears as "a+b" in the URL.
					url = url.replace("[token]", URLEncoder.encode(mPassword, "UTF-8"));
					httpResponse = new DefaultHttpClient().execute(new HttpGet(url));
					// Check status code.
					statusLine = httpResponse.getStatusLine();
					// Read JSON response.
					InputStream responseStream = httpResponse.getEntity().getContent();
					// Lines are joined without separators, since only the JSON text is parsed
					// afterwards.
					BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
					StringBuilder builder = new StringBuilder();
					for (String line = null; (line = reader.readLine()) != null;) {
						builder.append(line);
					}
					// Save JSON reponse.
					mResponse = builder.toString();
					// Now check the reponse; check stays set when the server answered with an error.
					boolean check = true;
					// A JSON object with an "error" key leaves check true and mSuccess false. An
					// object without that key makes getString throw after mSuccess was set true,
					// and text that is not a JSON object throws too; both cases clear check.
					try {
						jObject = new JSONObject(mResponse);
						mSuccess = true;
						String success = jObject.getString("error");
						if (success != null) {
							mSuccess = false;
						} else {
							check = false;
						}
					} catch (final Exception e) {
						check = false;
					}
					// The plain login succeeds only on HTTP 200 with a body that parses as a JSON
					// array. An object without "error" also reaches this test, but the array parse
					// throws into the catch below. Every other case falls through to Facebook
					// registration or to the throw.
					if (statusLine.getStatusCode() == 200 && !check) {
						// Read JSON response.
						new JSONArray(mResponse);
						mSuccess = true;
						return null;
					}
					// Registration is tried only for a Facebook attempt with a fetched Graph user.
					// The nickname "fb"+id and a token hashed the same way onPreExecute hashes the
					// password match what this task sent: for id 123, user "fb123" and the hash of
					// the prefixed "123".
					if (mFacebook && mFBUser != null) {
						// Now, try to register the user.
						String fName = mFBUser.getFirstName();
						String lName = mFBUser.getLastName();
						String country = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
						String user = "fb" + mFBUser.getId();
						String token = MapHelper.md5Hex("SALT_PLACEHOLDER" + mFBUser.getId());
						// Prepare HTTP Request for registration.
						List<NameValuePair> registration = new ArrayList<NameValuePair>(2);
						registration.add(new BasicNameValuePair("token", token));
						registration.add(new BasicNameValuePair("user_nickname", user));
						registration.add(new BasicNameValuePair("user_country", country));
						registration.add(new BasicNameValuePair("user_firstname", fName));
						registration.add(new BasicNameValuePair("user_lastname", lName));
						DefaultHttpClient client = new DefaultHttpClient();
						HttpPost post = new HttpPost(SettingManager.getInstance(LoginActivity.this).loginSettings.registerFacebookUserUrl);
						post.setEntity(new UrlEncodedFormEntity(registration));
						// Make request.
						HttpResponse response = client.execute(post);
						// Read response, same
						StatusLine status = response.getStatusLine();
						BufferedReader registrationReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
						StringBuilder text = new StringBuilder();
						for (String line = null; (line = registrationReader.readLine()) != null;) {
							text.append(line);
						}
						String res = text.toString();
						// The reply must be a JSON object with "status". A missing key or non-JSON
						// text throws into the catch and fails the attempt.
						JSONObject json = new JSONObject(res);
						String code = json.getString("status");
						if (!code.equalsIgnoreCase("OK")) {
							// A status other than OK shows the server's "message" on the banner.
							final String desc = json.getString("message");
							// The banner's views belong to the main thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									MessageBanner.show(desc, "", 3); //$NON-NLS-1$ //$NON-NLS-2$
								}
							});
						}
						// Read.
						if (status.getStatusCode() == 200 && code.equalsIgnoreCase("OK")) {
							// Logged in.
							mSuccess = true;
						}
						// Returns whether or not registration worked. mSuccess is set true only on
						// HTTP 200 with status OK; otherwise it keeps whatever the first check
						// left.
						return null;
					}
					// Throw it.
					throw new Exception();
				} catch (final Exception e) {
					// Any failure ends as a failed attempt, including the deliberate throw when
					// neither path applied.
					e.printStackTrace();
					Log.e(TAG, "" + e); //$NON-NLS-1$
					mSuccess = false;
				}
			} else {
				// Directly say it's okay.
				mSuccess = true;
			}
			return null;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(final Void result) {
			// Runs on the main thread and reuses the event posted by onPreExecute, so subscribers
			// see the same object move from Started to its result.
			if (mSuccess) {
				mLoginEvent.state = LoginEvent.State.Successful;
			} else {
				mLoginEvent.state = LoginEvent.State.Failed;
			}
			EventBus.getDefault().postSticky(mLoginEvent);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			// Hashes the password before the event is built, so both the request URL and the saved
			// preference hold only the hashed form.
			mPassword = MapHelper.md5Hex("SALT_PLACEHOLDER" + mPassword);
			mLoginEvent = new LoginEvent();
			mLoginEvent.username = mUser;
			mLoginEvent.password = mPassword;
			mLoginEvent.state = LoginEvent.State.Started;
			mLoginEvent.usedFacebook = mFacebook;
			if (mFacebook) {
				// Facebook attempts take the display name from the Graph user; plain ones use the
				// typed user name.
				mLoginEvent.displayName = mFBUser.getName();
			} else {
				mLoginEvent.displayName = mUser;
			}
			// For plain logins this carries whatever mFBUser holds, possibly null. It is read back
			// only when usedFacebook is true.
			mLoginEvent.user = mFBUser;
			EventBus.getDefault().postSticky(mLoginEvent);
		}
	}

	/** The Constant TAG. */
	public static final String TAG = "LoginActivity"; //$NON-NLS-1$

	/** The app name. */
	TextView mAppname;

	/** The Facebook Login button. */
	LoginButton mFBLogin;

	/** The facebook user. */
	GraphUser mFBUser;

	/** The header. */
	ImageView mHeader;

	/** The light login activity. */
	RelativeLayout mLogin;

	/** The login button. */
	Button mLoginbutton;

	/** The password. */
	EditText mPassword;

	/** The spice manager. */
	private SpiceManager mSpiceManager;

	/** The username. */
	EditText mUsername;
	private UiLifecycleHelper uiHelper;
	/**
	 * Passes Facebook session changes from UiLifecycleHelper on to onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSpiceManager = new SpiceManager(FennovoService.class);
		// Set content view.
		setContentView(R.layout.activity_login);
		getSupportActionBar().hide();
		mFBLogin = ((LoginButton) findViewById(R.id.loginFacebook));
		// The Facebook button gets the app id from settings before the session helper is created.
		mFBLogin.setApplicationId(SettingManager.getInstance(this).frameworksSettings.facebookAppId);
		this.uiHelper = new UiLifecycleHelper(this, this.callback);
		this.uiHelper.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(new ColorDrawable(SettingManager.getInstance(this).loginTableSettings.backgroundColor));
		mLogin = (RelativeLayout) findViewById(R.id.loginwindow);
		getSupportActionBar().setTitle(R.string.preferences_loggedin_login);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mHeader = (ImageView) findViewById(R.id.header);
		// Username, Password,
		mUsername = (EditText) findViewById(R.id.username);
		mPassword = (EditText) findViewById(R.id.password);
		mLoginbutton = (Button) findViewById(R.id.login);
		// The keyboard's Done action on the password field acts like pressing the login button.
		mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onLoginButtonClicked(mLoginbutton);
					return true;
				}
				return false;
			}
		});
		// Other elements.
		mAppname = (TextView) findViewById(R.id.appname);
		// When only Facebook login is enabled, the name and password fields, the login button and
		// the "or" separator are hidden.
		if (SettingManager.getInstance(this).loginSettings.facebookLoginEnabled && !SettingManager.getExistingInstance().loginSettings.fennovoLoginEnabled) {
			mUsername.setVisibility(View.GONE);
			mPassword.setVisibility(View.GONE);
			mLoginbutton.setVisibility(View.GONE);
			findViewById(R.id.or).setVisibility(View.GONE);
		}
		mAppname.setText(SettingManager.getInstance(this).appName);
		// Restore the saved username.
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mUsername.setText(myPrefs.getString("pref_username", "")); //$NON-NLS-1$ //$NON-NLS-2$
		// Error view
		View errorView = LayoutInflater.from(this).inflate(R.layout.errorview, null);
		new MessageBanner((RelativeLayout) errorView, this);
		FrameLayout background = (FrameLayout) findViewById(R.id.loginbg);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		background.addView(errorView, params);
		mHeader.setImageBitmap(ImageCache.getInstance(this).loadBitmap("login/header.png"));
		// registerSticky delivers the last sticky LoginEvent at once, so a reopened screen picks
		// up the current control state. After a finished attempt that event is Stopped.
		EventBus.getDefault().registerSticky(this);
	}
	
	/**
	 * Handles changes of the Facebook session state.
	 */
	final void onSessionStateChange(final Session session, final SessionState state, final Exception exception) {
		// An opened session posts its own Started event right away, which locks the controls while
		// the Graph user is fetched.
		if (state.isOpened()) {
			Log.i(TAG, "Logged in..."); //$NON-NLS-1$
			final LoginEvent event = new LoginEvent();
			event.username = "";
			event.password = "";
			event.state = State.Started;
			event.usedFacebook = true;
			EventBus.getDefault().postSticky(event);
			Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user, Response response) {
					// The user is used only if this session is still the active one; a callback
					// for an older session starts no login.
					if ((session == Session.getActiveSession()) && (user != null)) {
						mFBUser = user;
						new LoginTask("fb" + user.getId(), user.getId(), true).execute();
					}
					// A Graph error marks this event Failed, which shows the failure banner and
					// then re-enables the controls.
					if (response.getError() != null) {
						event.state = State.Failed;
						EventBus.getDefault().postSticky(event);
					}
				}
			});
		} else if (state.isClosed()) {
			Log.i(TAG, "Logged out..."); //$NON-NLS-1$
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding the result lets the Facebook helper complete the login flow started by the
		// login button.
		this.uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * On event main thread.
	 * 
	 * @param event
	 *            the login event
	 */
	@SuppressWarnings("incomplete-switch")
	public void onEventMainThread(final LoginEvent event) {
		// Started and Stopped only toggle the controls. Successful and Failed each set the same
		// event to Stopped and post it again, so the sticky event always ends as Stopped.
		switch (event.state) {
			case Started :
				mUsername.setEnabled(false);
				mPassword.setEnabled(false);
				mLoginbutton.setEnabled(false);
				mFBLogin.setEnabled(false);
				break;
			case Stopped :
				mUsername.setEnabled(true);
				mPassword.setEnabled(true);
				mLoginbutton.setEnabled(true);
				mFBLogin.setEnabled(true);
				break;
			case Successful :
				MessageBanner.showResources(R.string.login_success, -1, 1);
				event.state = State.Stopped;
				EventBus.getDefault().postSticky(event);
				// Save login credentials.
				SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
				// Save username, password, etc.
				SharedPreferences.Editor editor = myPrefs.edit();
				editor.putString("pref_username", event.username); //$NON-NLS-1$
				editor.putString("pref_password", event.password); //$NON-NLS-1$
				editor.putString("pref_display", event.displayName); //$NON-NLS-1$
				editor.putBoolean("pref_usedFacebook", event.usedFacebook); //$NON-NLS-1$
				// Save Facebook details if any given
				if (event.usedFacebook) {
					// event.user is set from mFBUser for every Facebook attempt that reaches
					// Successful, so it is non-null here.
					editor.putString("pref_fbId", event.user.getId()); //$NON-NLS-1$
					editor.putString("pref_fbLink", event.user.getLink()); //$NON-NLS-1$
					editor.putString("pref_fbFirstname", event.user.getFirstName()); //$NON-NLS-1$
					editor.putString("pref_fbLastname", event.user.getLastName()); //$NON-NLS-1$
				}
				editor.apply();
				// That's all!
				finish();
				EventBus.getDefault().post(new LoggedInEvent());
				// Get entire request.
				RouteCollectionRequest reqRoutes = new RouteCollectionRequest(this);
				mSpiceManager.execute(reqRoutes, new RequestListener<List>() {
					@Override
					public void onRequestFailure(SpiceException spiceException) {
					}

					@Override
					public void onRequestSuccess(List list) {
					}
				});
				break;
			case Failed :
				MessageBanner.showResources(R.string.login_failed, R.string.login_failed_desc, 3);
				event.state = State.Stopped;
				EventBus.getDefault().postSticky(event);
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * On login button clicked. Presses the log in button in the activity.
	 * 
	 * @param view
	 *            the view
	 */
	public void onLoginButtonClicked(final View view) {
		// Only a non-empty password starts an attempt; the username is sent as typed, even when
		// empty.
		if (mPassword.getText().length() > 0) {
			// Small check
			new LoginTask(mUsername.getText().toString(), mPassword.getText().toString()).execute();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home :
				finish();
				return true;
			default :
				return false;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The SpiceManager runs only between onStart and onStop, so requests are handled only
		// while the activity is visible.
		mSpiceManager.start(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mSpiceManager.shouldStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	    Session session = Session.getActiveSession();
		// Each resume with an open session runs onSessionStateChange again, which starts a fresh
		// login attempt; a closed session is only logged.
		if (session!= null && (session.isOpened() || session.isClosed())) 
			onSessionStateChange(session, session.getState(), null);
		this.uiHelper.onResume();
	}
}
