/*
 * Base activity that starts a VoidAsyncTask before the superclass onCreate runs, and reports each
 * start and stop to the analytics tracker. BaseActivity builds on it.
 */
package com.fennovo.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.fennovo.core.VoidAsyncTask;

public class AsyncSafeActivity extends SherlockFragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Run the helper task before the activity itself is created
        new VoidAsyncTask().execute();

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Matched by activityStop in onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
}
