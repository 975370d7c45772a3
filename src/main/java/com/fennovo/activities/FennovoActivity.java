/*
 * Hosts the app's main screen: a sliding side menu beside a content area that holds one fragment
 * at a time, swapped in by setFragment. On create it runs a local data request and, when a
 * username is stored and a route collection URL is configured, a route collection request; neither
 * result is used here. The request manager, event bus registration and location listening are
 * bracketed by start/stop and resume/pause. While the menu is open, the back key is offered to bus
 * subscribers first, and onEvent records whether any of them consumed it.
 */
package com.fennovo.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.MenuItem;
import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;
import com.google.analytics.tracking.android.EasyTracker;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.fennovo.R;
import com.fennovo.core.ImageCache;
import com.fennovo.core.LocationTracker;
import com.fennovo.core.MessageBanner;
import com.fennovo.core.SettingManager;
import com.fennovo.core.VoidAsyncTask;
import com.fennovo.fragments.NGSubFragment;
import com.fennovo.requests.LocalDataRequest;
import com.fennovo.requests.RouteCollectionRequest;
import com.fennovo.services.FennovoService;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class FennovoActivity extends SlidingFragmentActivity {
	private static final String TAG = "FennovoActivity";
	private SpiceManager mSpiceManager;
	/**
	 * Reset to false before each BackPressed post in onKeyUp and OR-ed by onEvent, so true means
	 * some subscriber consumed that key press.
	 */
	private boolean mHandeledBackbutton = false;
	MessageBanner mMessageBanner;
	private RelativeLayout mErrorView;
	/**
	 * Last fragment passed to setFragment; onBackPressed offers the back key to it before the
	 * default handling.
	 */
	private Fragment mFragment;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		new VoidAsyncTask().execute();
		super.onCreate(savedInstanceState);
		// Created here but started in onStart and asked to stop in onStop, so its running period
		// follows the activity's visible period.
		mSpiceManager = new SpiceManager(FennovoService.class);
		setContentView(R.layout.activity_mains);
		mErrorView = (RelativeLayout) findViewById(R.id.errorview);
		mMessageBanner = new MessageBanner(mErrorView, this);

		// set the Behind View
		setBehindContentView(R.layout.activity_listbehind);

		// customize the SlidingMenu
		getSlidingMenu().setBehindWidth(SettingManager.getInstance(this).getSidebarWidth());
		getSlidingMenu().setShadowDrawable(R.drawable.slm_shadow);
		// Converts 2 dp to pixels: density 1.5 gives 3 px, and the int cast truncates, so 1.75
		// also gives 3.
		getSlidingMenu().setShadowWidth((int) (getResources().getDisplayMetrics().density * 2));
		// Any back stack change clears all banners, so messages from the previous screen do not
		// stay over the next one.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				mMessageBanner.dismissAll();
			}
		});
		
		// Both calls execute requests on mSpiceManager, so they must come after it is created
		// above.
		firstTimeSetup();
		initCollection();
		
		/*
		 * Crash reporter
		 */
		JSONObject attr =  new JSONObject();
		// If this put fails, the exception is ignored and the config is built without the logcat
		// flag.
		try {
			attr.put("shouldCollectLogcat", true);
		} catch (JSONException e) {
		}
		SettingManager settings = SettingManager.getInstance(this);
		Crittercism.initialize(
				getApplicationContext(),
				settings.frameworksSettings.crittercismKey, new CrittercismConfig(attr));
		
		// One-shot listener: it removes itself on the first layout pass. The menu is opened
		// without animation only on a fresh start, not when restoring from saved state.
		getSlidingMenu().getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						getSlidingMenu().getViewTreeObserver().removeGlobalOnLayoutListener(this);
						if (savedInstanceState == null) {
							getSlidingMenu().showMenu(false);
						}
					}
				});
		getWindow().setBackgroundDrawable(null);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onBackPressed()
	 * 
	 * forward the onBackPressed to the current fragment if it is an instance of
	 * BackbuttonReceiver and it can handle/consume the back button
	 *       otherwise handle the backbutton as said by the SDK		 
	 */
	@Override
	public void onBackPressed() {
		if (mFragment!=null && mFragment instanceof BackbuttonReceiver) {
			// A true return means the fragment consumed the key; false falls back to the default
			// back behaviour.
			if (!((BackbuttonReceiver)mFragment).onBackPressed()) {
				super.onBackPressed();
			}
		}else {
			super.onBackPressed();
		}
	}

	private void firstTimeSetup() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing key counts as a first start. The flag is cleared and pref_zoombtn is enabled
		// in one commit, so this branch runs once per preference store.
		if (pref.getBoolean("firstStart", true)) {
			Log.v(TAG, "Performing first time setup");
			pref.edit().putBoolean("firstStart", false)
			.putBoolean("pref_zoombtn", true)
			.commit();
		}
		// Runs on every create, not only the first; both callbacks are empty.
		mSpiceManager.execute(new LocalDataRequest(this), new RequestListener<Void>(){
			@Override
			public void onRequestFailure(SpiceException spiceException) {
			}

			@Override
			public void onRequestSuccess(Void v) {
			}
		});
	}
	
	/*
	 * Requests the route collection if the user is logged in.
	 */
	private void initCollection() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Requires both a stored username and a configured route collection URL; otherwise no
		// request is made.
		if(pref.contains("pref_username") && SettingManager.getInstance(this).loginSettings.routeCollectionUrl != null){
			RouteCollectionRequest r = new RouteCollectionRequest(this);
			mSpiceManager.execute(r, new RequestListener<List>(){
				@Override
				public void onRequestFailure(SpiceException spiceException) {
				}
				@Override
				public void onRequestSuccess(List result) {
				}
			});
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// While the menu is showing, any options item only closes it and consumes the selection.
		if(getSlidingMenu().isMenuShowing()) {
			getSlidingMenu().showContent();
			return true;
		}else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// A new banner is built over the same error view on each start.
		mMessageBanner = new MessageBanner(mErrorView, this);
		mSpiceManager.start(this);
		// google analytics
		EasyTracker.getInstance(this).activityStart(this);
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mSpiceManager.shouldStop();
		// google analytics
		EasyTracker.getInstance(this).activityStop(this);
		EventBus.getDefault().unregister(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		LocationTracker.getInstance(this).startListening(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocationTracker.getInstance(this).stopListening(this);
	}
	
	public void setFragment(final Fragment fragment, final String tag, String menuTitle){
		mMessageBanner.dismissAll();
		mFragment = fragment;
		// Animations are given as enter, exit, pop-enter, pop-exit.
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction().
		setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
		getSupportActionBar().setTitle(menuTitle);
		// Empty container: add at once. Otherwise the current fragment is removed now and the new
		// one is added only when the menu closes; if the menu never closes, it is not added.
		if (getSupportFragmentManager().findFragmentById(R.id.content) == null) {
			trans.add(R.id.content, fragment, tag).commit();
		}else {
			trans.remove(getSupportFragmentManager().findFragmentById(R.id.content)).commit();
			/*
			 * The new fragment is only put in place once the SlidingMenu view
			 * is fully closed.
			 */
			getSlidingMenu().setOnClosedListener(new SlidingMenu.OnClosedListener() {
				@Override
				public void onClosed() {
					getSupportFragmentManager().beginTransaction().
					setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out).
					add(R.id.content, fragment, tag).commit();
					// Clears itself so later menu closes do not add the fragment again.
					getSlidingMenu().setOnClosedListener(null);
				}
			});
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		/*
		 * While the SlidingMenu view is showing, the bus provides a way
		 * for a fragment to consume the back key
		 */
		if (keyCode == KeyEvent.KEYCODE_BACK && getSlidingMenu().isMenuShowing()) {
			// EventBus delivers onEvent-style subscribers synchronously on the posting thread by
			// default, so by the check below onEvent has already run for this post.
			mHandeledBackbutton = false;
			EventBus.getDefault().post(new NGSubFragment.BackPressed());
			
			if (mHandeledBackbutton) {
				return mHandeledBackbutton;
			}
		}
		return super.onKeyUp(keyCode, event);
	}
	
	public void onEvent(NGSubFragment.BackPressed event) {
		// The OR keeps the flag true once any delivery reported the key as handled.
		mHandeledBackbutton = event.handeled || mHandeledBackbutton;
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Frees cached images when the system reports low memory.
		ImageCache.clearCaches();
	}
}
