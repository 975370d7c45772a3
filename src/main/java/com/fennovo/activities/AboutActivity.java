/*
 * Shows the app's about screen, built from a preference XML, in place of a settings screen. The
 * action bar title combines the about label with the app name, which is looked up at runtime. The
 * licenses entry opens LicenseActivity, and the build entry shows the installed version name. Each
 * start and stop is reported to the analytics tracker.
 */
package com.fennovo.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.fennovo.R;
import com.fennovo.core.SupportLog;

public class AboutActivity extends SherlockPreferenceActivity
{
    private static final String TAG = "AboutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.about);
        // Passing false applies the defaults from the main preferences XML only if they have not
        // been applied before, so saved user values are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String appname;

        // getIdentifier returns 0 when no string named app_name exists, which is why the fallback
        // branch is needed.
        int appNameId = getResources().getIdentifier("app_name", "string", getPackageName());
        if (appNameId != 0)
        {
            appname = getResources().getString(appNameId);
        }
        else
        {
        	SupportLog.logDebug(TAG, "Failed to load appname!");
            appname = ":(";
        }

        getSupportActionBar().setTitle(getResources().getString(R.string.preferences_cat_about) + " " + appname);
        findPreference("pref_osl").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Intent i = new Intent(AboutActivity.this, LicenseActivity.class);
                startActivity(i);

                // Returning true marks the click as handled.
                return true;
            }
        });

        try
        {
            // Flags 0 asks only for basic package data. If the lookup fails, the pref_bv summary
            // keeps its XML value.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            findPreference("pref_bv").setSummary(pInfo.versionName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
        	SupportLog.logDebug(TAG, e.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retVal = true;
        switch (item.getItemId())
        {
            // Up simply finishes this screen. Any other item returns false, so default handling
            // continues.
            case android.R.id.home:
                finish();
                break;
            default:
                retVal = false;
                break;
        }

        return retVal;
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        // Paired with activityStop in onStop, so the tracker sees each visible period once.
        EasyTracker.getInstance(this).activityStart(this);
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
}
