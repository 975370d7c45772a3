/*
 * Shows the app's settings screen from an XML resource, fills each setting's summary with its
 * current value, and wires three entries to actions: about, support, and login or logout. The
 * shared-preference listener is registered in onResume and removed in onPause, so only changes
 * made while the screen is visible refresh summaries. A change to the distance-unit key is also
 * broadcast on the event bus. Entries whose backing configuration is absent (the route collection
 * URL, the support frameworks) are removed before display.
 */
package com.fennovo.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import de.greenrobot.event.EventBus;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.helpshift.Helpshift;
import com.fennovo.R;
import com.fennovo.core.MapHelper;
import com.fennovo.core.SettingManager;
import com.fennovo.event.DataChangedEvent;

public class PreferencesActivity extends SherlockPreferenceActivity implements
		OnSharedPreferenceChangeListener {
	/**
	 * Written back to only in updatePrefSummary, and only after setSharedPreferences has supplied
	 * a value; while it is null, summaries are refreshed without any commit.
	 */
	SharedPreferences mSharedPreferences;
	private static final String TAG = "PreferencesActivity";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// Passing false writes XML defaults only for keys never set before, so existing user
		// choices survive each visit.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		// Only top-level entries are walked here; initSummary recurses into categories itself.
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
			initSummary(getPreferenceScreen().getPreference(i));
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.action_settings);
		Preference about = findPreference("pref_about");
		about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(PreferencesActivity.this,
						AboutActivity.class);
				startActivity(i);
				return true;
			}
		});
		Preference support = findPreference("pref_support");
		support.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Helpshift helpshift = new Helpshift(PreferencesActivity.this);
				SettingManager settings = SettingManager.getInstance(PreferencesActivity.this);
				helpshift.install(PreferencesActivity.this, settings.frameworksSettings.helpshiftApiKey,
						settings.frameworksSettings.helpshiftDomain,
						settings.frameworksSettings.helpshiftAppId);
				helpshift.showSupport(PreferencesActivity.this);
				return true;
			}
		});
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The same preference object is updated inside the listener, so its title flips to the
		// login text right after logout without reopening the screen.
		final Preference login = findPreference("pref_loggedin");
		login.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// A stored username is the only signal of being logged in; onResume uses the same
				// test to pick the title.
				if (prefs.contains("pref_username")) {
					login.setTitle(R.string.preferences_loggedin_login);
					login.setSummary(R.string.preferences_loggedin_login_desc);
					MapHelper.logout(PreferencesActivity.this);
				} else {
					final Intent i = new Intent(PreferencesActivity.this,
							LoginActivity.class);
					startActivity(i);
				}
				return true;
			}
		});
		if (SettingManager.getInstance(PreferencesActivity.this).loginSettings.routeCollectionUrl == null) {
			PreferenceCategory pc = (PreferenceCategory)findPreference("pref_settings");
			pc.removePreference(login);
		}
		// Reads the singleton that getInstance above has already been asked for in this method.
		if (!SettingManager.getExistingInstance()
				.frameworksSettings.isConfigured()) {
			PreferenceScreen ps = (PreferenceScreen) findPreference("pref_screen");
			ps.removePreference(findPreference("pref_faq"));
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    case android.R.id.home:
	        // app icon in action bar clicked; go home
	        finish();
	        return true;
	    default:
	        return false;
		}
	}
	
	public void setSharedPreferences(SharedPreferences sharedPreferences) {
		this.mSharedPreferences = sharedPreferences;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final Preference login = findPreference("pref_loggedin");
		if (login != null) {
			if (prefs.contains("pref_username")) {
				login.setTitle(R.string.preferences_loggedin_logout);
				// The localized logout text is a format string filled with the display name,
				// falling back to User when pref_display is missing.
				login.setSummary(String.format(getResources().getString(R.string.preferences_loggedin_logout_desc), prefs.getString("pref_display", "User")));
			} else {
				login.setTitle(R.string.preferences_loggedin_login);
				login.setSummary(R.string.preferences_loggedin_login_desc);
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Depth-first walk, so settings inside nested categories get summaries too; anything that is
	 * not a category goes to updatePrefSummary.
	 */
	private void initSummary(Preference p) {
		if (p instanceof PreferenceCategory) {
			PreferenceCategory pCat = (PreferenceCategory) p;
			for (int i = 0; i < pCat.getPreferenceCount(); i++) {
				initSummary(pCat.getPreference(i));
			}
		} else {
			updatePrefSummary(p);
		}
	}

	/**
	 * Only list and text entries get a summary; a null preference, such as one found by a key not
	 * on this screen, passes no instanceof test and is ignored.
	 */
	private void updatePrefSummary(Preference p) {
		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			// getEntry returns the human-readable label, not the stored value, e.g. a label like
			// Kilometers rather than its stored code.
			p.setSummary(listPref.getEntry());
			if (mSharedPreferences != null) {
				mSharedPreferences.edit()
						.putString(p.getKey(), listPref.getValue()).commit();
				Log.v(TAG, "Set Preference " + p.getKey() + " to "
						+ listPref.getValue());
			}
		}
		if (p instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) p;
			p.setSummary(editTextPref.getText());
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		// The summary is refreshed for any key, and the unit key additionally notifies listeners
		// elsewhere so distances can be redrawn in the new unit.
		updatePrefSummary(findPreference(key));
		if(key.equalsIgnoreCase("pref_disunit"))
		{
			EventBus.getDefault().post(
					new DataChangedEvent());
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so the analytics tracker sees the visible span of
		// this screen.
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
