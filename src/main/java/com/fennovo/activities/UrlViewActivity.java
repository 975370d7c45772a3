package com.fennovo.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.octo.android.robospice.SpiceManager;
import com.fennovo.R;
import com.fennovo.core.MapHelper;
import com.fennovo.core.MessageBanner;
import com.fennovo.core.SettingManager;
import com.fennovo.model.PointOfInterest;
import com.fennovo.services.FennovoService;

import java.util.List;

/**
 * Handles an incoming route url and opens the matching route screen.
 */
public class UrlViewActivity extends SherlockFragmentActivity  {

	private static final String TAG = "UrlViewActivity";
	private SpiceManager mSpiceManager;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSpiceManager = new SpiceManager(FennovoService.class);
		// Started here: after finish() below the system calls neither onStart nor onStop, and the
		// history of the opened screen is written through this manager.
		mSpiceManager.start(this);
		setContentView(R.layout.activity_urlview);
		// finish only marks the activity to close. The rest of onCreate still runs and opens the
		// target screen.
		finish();
		Uri data = getIntent().getData();

		if (data != null) {
			List<String> params = data.getPathSegments();
			Log.v(TAG, ""+params.size());
			Bundle bundle = new Bundle();
			bundle.putString("options", SettingManager.getInstance(this).appName);
			PointOfInterest p = new PointOfInterest();
			p.resource = SettingManager.getInstance(this).appName;
			p.href = data.getPath();
			// The number of path segments decides the target: three or two open a route screen,
			// and any other count opens the main screen.
			if (params.size() == 3){
				/*
				 * Start specified route, the third segment is the id,
				 * optionally followed by -title
				 */
				try {
					// "42" parses directly, and "42-alps" gives remoteId 42 and title "alps".
					// "42-big-alps" keeps only "big". "42-" sets 42 but then throws on split[1],
					// so remoteId falls back to -1.
					p.remoteId = Integer.parseInt(params.get(2));
				}catch (NumberFormatException e) {
					// remoteId is set before the retry so a failed parse leaves -1, which is still
					// passed to openRouteScreen.
					p.remoteId = -1;
					try{
						String[] split = params.get(2).split("-");
						p.remoteId = Integer.parseInt(split[0]);
						p.title = split[1];
					}catch (Exception e1) {
						p.remoteId = -1;
						Log.w(TAG, e1.getMessage());
					}
				}
				MapHelper.openRouteScreen(getSupportFragmentManager(), p, bundle, this, mSpiceManager, null, null);
			} else if (params.size() == 2 ){
				try {
					// A non-numeric second segment leaves remoteId at -1, and the route screen is
					// opened regardless.
					p.remoteId = Integer.parseInt(params.get(1));
				}catch (NumberFormatException e) {
					p.remoteId = -1;
					Log.w(TAG, e.getMessage());
				}
				MapHelper.openRouteScreen(getSupportFragmentManager(), p, bundle, this, mSpiceManager, null, null);
			}
			else {
				Intent intent = new Intent(this, FennovoActivity.class);
				startActivity(intent);
			}
		}else {
			/*
			 * No data passed
			 */
			Intent intent = new Intent(this, FennovoActivity.class);
			startActivity(intent);
		}
		
		/*
		 * The message banner is put over the content
		 */
		final View view = LayoutInflater.from(this).inflate(R.layout.errorview, null);
		new MessageBanner((RelativeLayout)view, this);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		final FrameLayout content = (FrameLayout) findViewById(R.id.content);
		content.addView(view, layoutParams);
		/*
		 * Bring the error view to the front once the layout is done.
		 */
		content.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// This runs after layout so the banner sits above views added to the
						// content frame during onCreate. The listener then removes itself.
						view.bringToFront();
						content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// This ID represents the Home or Up button.
			Intent intent = new Intent(this, FennovoActivity.class);
			if (NavUtils.shouldUpRecreateTask(this, intent)) {
				// This activity is NOT part of this app's task, so create a new task
				// when navigating up, with a synthesized back stack.
				TaskStackBuilder.from(this)
				.addNextIntent(intent)
				.startActivities();
				// Call finish() to complete the current activity
				finish();
			}
			else {
				// This activity is part of this app's task, so simply
				// navigate up to the logical parent activity.
				NavUtils.navigateUpTo(this, intent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
		// The SpiceManager is started here and stopped in onStop, so requests run only between the
		// two.
		mSpiceManager.start(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		mSpiceManager.shouldStop();
	}
}
