package com.fennovo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;

import com.actionbarsherlock.view.MenuItem;
import com.octo.android.robospice.SpiceManager;
import com.fennovo.R;
import com.fennovo.core.ImageCache;
import com.fennovo.core.LocationTracker;
import com.fennovo.services.FennovoService;

/**
 * Common base activity. Owns a SpiceManager bound to FennovoService and the shared
 * LocationTracker; both start in onStart and stop in onStop.
 */
public class BaseActivity extends AsyncSafeActivity
{
    protected LocationTracker mGPS;
    protected SpiceManager mSpiceManager;
    private boolean mKillOnDual = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A new manager is created per activity instance. It is started in onStart, not here.
        mSpiceManager = new SpiceManager(FennovoService.class);

        /**
         * Read title from intent argument and set action bar title
         */
        Bundle extras = getIntent().getExtras();
        setTitle(extras);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mGPS = LocationTracker.getInstance(this);

        if (extras != null)
        {
        	// A missing key reads as false. When true, onStart finishes this activity on layouts
        	// where R.bool.dualpane is true.
        	mKillOnDual = extras.getBoolean("killOnDual");
        }
    }

	private void setTitle(Bundle extras) {
		if (extras != null && extras.containsKey("title")) {
		    getSupportActionBar().setTitle(extras.getString("title"));
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retVal = true;
        if (item.getItemId() == android.R.id.home)
        {
            Intent upIntent = new Intent(this, FennovoActivity.class);
            if (NavUtils.shouldUpRecreateTask(this, upIntent))
            {
                // This activity is not part of this app's task, so build a new task
                // when navigating up.
                TaskStackBuilder.create(this)
                        .addNextIntent(upIntent)
                        .startActivities();
                finish();
            }
            else
            {
                // Inside this app's task, finishing returns to whatever activity is beneath, which
                // need not be FennovoActivity.
                finish();
            }
        }
        else
        {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        mSpiceManager.start(this);
        mGPS.startListening(this);

        if(mKillOnDual)
        {
	        // This is checked in onStart, so a configuration change into a dual-pane layout also
	        // finishes the activity.
	        if(this.getResources().getBoolean(R.bool.dualpane))
	        {
	        	this.finish();
	        }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        
        // Paired with start in onStart, as is stopListening with startListening.
        mSpiceManager.shouldStop();
        mGPS.stopListening(this);
    }
    
    @Override
    public void onLowMemory()
    {
    	super.onLowMemory();
    	
    	// ImageCache contents are dropped whenever the system reports low memory.
    	ImageCache.clearCaches();
    }
}
