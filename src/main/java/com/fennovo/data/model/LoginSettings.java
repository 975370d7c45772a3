/*
 * Reads which login methods are enabled and the user and collection endpoints, running each URL
 * through settings.resolvePlaceholders. Flags are true only for the value 1, and any missing key
 * throws JSONException.
 */
package com.fennovo.data.model;

import android.content.Context;

import com.fennovo.core.SettingManager;

import org.json.JSONException;

public class LoginSettings {

	public boolean facebookLoginEnabled;
	public boolean fennovoLoginEnabled;
	public String routeCollectionUrl;
	public String registerFacebookUserUrl;
	public boolean registerUserOnLogin;
	public String addToCollectionUrl;
	public String registerUserUrl;

	public LoginSettings(JsonConfig loginSettings, Context context, SettingManager settings) throws JSONException {

		facebookLoginEnabled = loginSettings.getInt("facebookLoginEnabled") == 1;
		fennovoLoginEnabled = loginSettings.getInt("fennovoLoginEnabled") == 1;
		// Every URL passes through resolvePlaceholders at load time; the flags are read raw.
		routeCollectionUrl = settings.resolvePlaceholders(loginSettings.getString("routeCollectionURL"));
		registerFacebookUserUrl = settings.resolvePlaceholders(loginSettings.getString("registerFacebookUserURL"));
		registerUserOnLogin = loginSettings.getInt("registerUserOnLogin") == 1;
		addToCollectionUrl = settings.resolvePlaceholders(loginSettings.getString("addToCollectionURL"));
		registerUserUrl = settings.resolvePlaceholders(loginSettings.getString("registerUserURL"));
	}
}
