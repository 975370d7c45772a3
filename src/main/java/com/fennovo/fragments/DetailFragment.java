/*
 * Shows the details of one point of interest in a web view, optionally under a small map. Content
 * comes from the fragment arguments or saved state. If it is missing, onCreate asks the local
 * database and then the network. Fetched values are written back into the arguments bundle so a
 * recreated fragment finds them. Once content exists, generateSite fills an HTML asset template on
 * a background thread and loads it on the UI thread. The web view stays hidden behind a loading
 * indicator until the page finishes, and MapManager switches the map between its collapsed strip
 * and a full-height mode.
 */
package com.fennovo.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.app.ShareCompat;
import android.text.TextUtils;
import android.support.v4.app.ShareCompat.IntentBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.actionbarsherlock.internal.nineoldandroids.animation.Animator;
import com.actionbarsherlock.internal.nineoldandroids.animation.ValueAnimator;
import com.actionbarsherlock.internal.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.crittercism.app.Crittercism;
import com.sybevo.polaris.PolarisMapView;
import com.nobu_games.android.view.web.TitleBarWebView;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.fennovo.R;
import com.fennovo.activities.CreatePOIActivity;
import com.fennovo.activities.LoginActivity;
import com.fennovo.activities.map.SearchOverlay;
import com.fennovo.core.CollectionCheckedListener;
import com.fennovo.core.ImageCache;
import com.fennovo.core.MapHelper;
import com.fennovo.core.MessageBanner;
import com.fennovo.core.SettingManager;
import com.fennovo.core.ZoomControlBinder;
import com.fennovo.data.model.PoiSettings.PoiFilter;
import com.fennovo.fragments.urlview.NativeMapper;
import com.fennovo.model.PointOfInterest;
import com.fennovo.requests.POIDatabaseRequest;
import com.fennovo.requests.POINetworkRequest;
import com.fennovo.requests.results.POIResultDatabase;
import com.fennovo.requests.results.POIResultNetwork;
import com.fennovo.views.ControlableScrollView;
import com.fennovo.views.LoadingIndicator;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DetailFragment extends FennovoFragment {

	/**
	 * These keys are shared by fillBundle, onCreate and onSaveInstanceState. Other argument keys
	 * ("remoteID", "name", "options", "category", "showmap") are read as plain literals, and the
	 * database request's category comes from "category", not from CATEGORY.
	 */
	private static final String MAPMODE = "dfMapMode";
	private static final String CONTENT = "dfContent";
	private static final String TITLE = "dfTitle";
	private static final String LATITUDE = "dfLatitude";
	private static final String LONGITUDE = "dfLongitude";
	private static final String CATEGORY = "dfCategory";
	private static final String HREF = "dfHref";
	public static final String TAG = "DetailFragment";

	/**
	 * Holds either a JSON object of template values or plain markup. generateSite tries JSON first
	 * and falls back to inserting the text as-is. Null or empty makes onCreate start a load.
	 */
	String mContent;
	double mLatitude;
	double mLongitude;
	String mTitle;
	int mRemoteID;
	String mCategory;
	/**
	 * Taken from the "options" argument. It chooses the template asset
	 * "templates/<resource>Template.html", the marker icon and the category filter set.
	 */
	String mResource;
	String mHref;

	PolarisMapView mMap;
	LoadingIndicator mLoading;
	WebView mWebView;

	private CheckBox mCollected;
	FrameLayout mRootContent;

	ControlableScrollView mScrollView;

	private MapManager mMapManager;

	private ShareActionProvider mShareActionProvider;

	/**
	 * Set by onPageFinished; onAttach uses it to show an already loaded page without waiting for
	 * another fade.
	 */
	private boolean mFinished = false;

	/**
	 * Saved in onSaveInstanceState so onCreateView can restore the expanded map after recreation.
	 */
	private boolean mMapMode = false;

	/**
	 * When present, chooses the marker icon instead of mCategory.
	 */
	private String mName;

	public DetailFragment() {
	}

	/**
	 * Writes the same keys onCreate reads back, with the remote ID under "remoteID". It does not
	 * set "options", "name" or "showmap", which callers must add separately.
	 */
	public static void fillBundle(Bundle bundle, PointOfInterest poi) {
		bundle.putString(CONTENT, poi.content);
		bundle.putInt("remoteID", poi.remoteId);
		bundle.putString(CATEGORY, poi.category);
		bundle.putString(TITLE, poi.title);
		bundle.putDouble(LATITUDE, poi.latitude);
		bundle.putDouble(LONGITUDE, poi.longitude);
		bundle.putString(HREF, poi.href);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		mContent = args.getString(CONTENT);
		mTitle = args.getString(TITLE);
		mRemoteID = args.getInt("remoteID");
		mCategory = args.getString(CATEGORY);
		mLatitude = args.getDouble(LATITUDE);
		mLongitude = args.getDouble(LONGITUDE);
		mHref = args.getString(HREF);
		mName = args.getString("name");
		mResource = args.getString("options");

		// Saved content replaces the argument value, so a recreation after a successful load skips
		// both requests.
		if (savedInstanceState != null) {
			mContent = savedInstanceState.getString(CONTENT);
		}
		// Also after a recreation that came before the content had loaded.
		if (mContent == null || mContent.length() == 0) {
			// Looks up the POI locally by resource, category and remote ID. A failed request, an
			// empty result or an item with empty content all fall through to loadNetworkContent.
			POIDatabaseRequest req = new POIDatabaseRequest(mResource);
			req.setCategory(args.getString("category"));
			req.setID(mRemoteID);
			mSpiceManager.execute(req, new RequestListener<POIResultDatabase>() {

				@Override
				public void onRequestFailure(SpiceException spiceException) {
					loadNetworkContent();
				}

				@Override
				public void onRequestSuccess(POIResultDatabase result) {
					if (result.items.size() == 0) {
						loadNetworkContent();
					} else {
						PointOfInterest current = result.items.get(0);
						if (current.content != null
								&& current.content.length() > 0) {
							mContent = current.content;
							// Each fetched value is also stored in the arguments, because onCreate
							// reads the arguments first after recreation.
							getArguments().putString(CONTENT, mContent);
							mHref = current.href;
							getArguments().putString(HREF, mHref);
							mTitle = current.title;
							getArguments().putString(TITLE, mTitle);
							mLatitude = current.latitude;
							getArguments().putDouble(LATITUDE, mLatitude);
							mLongitude = current.longitude;
							getArguments().putDouble(LONGITUDE, mLongitude);
							mCategory = current.category;
							getArguments().putString(CATEGORY, mCategory);

							// The title and the page are only updated while attached. Otherwise
							// the stored content is rendered later by the layout listener in
							// onCreateView.
							if (getSherlockActivity() != null) {
								getSherlockActivity().getSupportActionBar()
										.setTitle(current.title);
								try {
									generateSite();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						} else {
							loadNetworkContent();
						}
					}
				}

				// Fetches the POI by remote ID and resource. A failed request or an empty result
				// shows the detail error banner, and the page stays on the loading indicator.
				private void loadNetworkContent() {
					POINetworkRequest req = new POINetworkRequest(mRemoteID,
							getArguments().getString("options"), getActivity());
					mSpiceManager.execute(req,
							new RequestListener<POIResultNetwork>() {

								@Override
								public void onRequestFailure(
										SpiceException spiceException) {
									MessageBanner.showResources(
											R.string.error,
											R.string.detail_error,
											3);
								}

								@Override
								public void onRequestSuccess(
										POIResultNetwork result) {
									if (result.items.size() > 0) {
										PointOfInterest current = result.items.get(0);
										mContent = current.content;
										getArguments().putString(CONTENT, mContent);
										mHref = current.href;
										getArguments().putString(HREF, mHref);
										mTitle = current.title;
										getArguments().putString(TITLE, mTitle);
										// The coordinates and category always go into the
										// arguments here, but the fields are only updated when an
										// activity is attached.
										getArguments().putDouble(LATITUDE, current.latitude);
										getArguments().putDouble(LONGITUDE, current.longitude);
										getArguments().putString(CATEGORY, current.category);
										if (getSherlockActivity() != null) {
											getSherlockActivity()
													.getSupportActionBar()
													.setTitle(current.title);
											mLatitude = current.latitude;
											mLongitude = current.longitude;
											mCategory = current.category;
											try {
												generateSite();
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									} else {
										MessageBanner.showResources(
												R.string.error,
												R.string.detail_error,
												3);
									}
								}
							});
				}

			});
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment

		View rootView = inflater.inflate(R.layout.fragment_onlyload, null);

		RelativeLayout errorlayout = (RelativeLayout) rootView
				.findViewById(R.id.errorview);

		// The instance is not kept; it is built only for what its constructor does with the error
		// layout.
		new MessageBanner(errorlayout, getActivity());

		mRootContent = (FrameLayout) rootView.findViewById(R.id.rootControl);
		WebView w = TitleBarWebView.getInstance(getActivity());

		mLoading = (LoadingIndicator) rootView.findViewById(android.R.id.empty);
		// JavaScript is enabled for the filled template; links are routed through MyWebViewClient.
		w.getSettings().setJavaScriptEnabled(true);
		w.setWebChromeClient(new MyChromeClient());
		w.setWebViewClient(new MyWebViewClient());

		mWebView = w;

		// "showmap" defaults to true. The map and the web view are then stacked in a scroll view;
		// otherwise only the web view is added. Either way the view goes in at index 0, below the
		// views inflated from the layout.
		if (getArguments().getBoolean("showmap", true)) {

			mScrollView = new ControlableScrollView(getActivity());
			FrameLayout map = getMap();
			// Restores map mode. The full height is only known after layout, so a one-shot layout
			// listener sets the map height to the root's height and unregisters itself on its
			// first call.
			if (savedInstanceState != null
					&& savedInstanceState.getBoolean(MAPMODE, false)) {

				mMapManager.setMapMode(true);
				mMap.getViewTreeObserver().addOnGlobalLayoutListener(
						new OnGlobalLayoutListener() {

							@Override
							public void onGlobalLayout() {
								ViewTreeObserver observer = mMap
										.getViewTreeObserver();
								observer.removeGlobalOnLayoutListener(this);
								mMap.getLayoutParams().height = mRootContent
										.getHeight();
								mRootContent.requestLayout();
							}
						});
			}
			LinearLayout content = new LinearLayout(getActivity());
			content.setOrientation(LinearLayout.VERTICAL);
			content.addView(map, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			content.addView(w);
			mScrollView.addView(content);
			mScrollView.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			((FrameLayout) rootView).addView(mScrollView, 0);
		} else {
			((FrameLayout) rootView).addView(w, 0);
		}
		// The page stays hidden until onPageFinished fades it in over the loading indicator.
		mWebView.setVisibility(View.INVISIBLE);
		mLoading.setVisibility(View.VISIBLE);
		// Rendering waits for the first layout because generateSite reads mWebView.getWidth() for
		// the [{size}] placeholder, and that width is 0 before layout.
		if (mContent != null && mContent.length() > 0) {
			// not loading from web, so we can just open it
			OnGlobalLayoutListener listener = new OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					ViewTreeObserver observer = mWebView.getViewTreeObserver();
					observer.removeGlobalOnLayoutListener(this);
					try {
						generateSite();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			mWebView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
		}
		// Keeps the error banner above the web view and map, which were inserted at index 0.
		errorlayout.bringToFront();

		return rootView;
	}

	/**
	 * Builds the collapsed map container. Its height is mapHeight times density, for example 150 ×
	 * 2.0 = 300 px, and both the container and the map get that height. The map is disabled and
	 * unfocusable, so touches scroll the page until map mode. It is centred on the coordinates
	 * known at view creation.
	 */
	private FrameLayout getMap() {
		FrameLayout layout = (FrameLayout) LayoutInflater.from(getActivity())
				.inflate(R.layout.detail_map, null);
		mMap = MapHelper.createMapView(getActivity());
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				(int) (SettingManager.getInstance(getActivity()).poiSettings.mapHeight * SettingManager
						.getExistingInstance().density)));
		mMap.setEnabled(false);
		mMap.setFocusable(false);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				(int) (SettingManager.getInstance(getActivity()).poiSettings.mapHeight * SettingManager
						.getExistingInstance().density));
		layout.addView(mMap, 0, params);
		mMap.setVisibility(View.VISIBLE);
		mMap.getController().setZoom(
				SettingManager.getInstance(getActivity()).informationSettings.zoomLevelInPoiDetails);
		mMap.getController().setCenter(new GeoPoint(mLatitude, mLongitude));

		// The marker icon is chosen by mName when given, else by mCategory, within mResource.
		String cat = mName != null ? mName : mCategory;
		Drawable icon = new BitmapDrawable(getResources(), ImageCache
				.getInstance(getActivity()).loadMarker(mResource, cat));
		SearchOverlay overlay = new SearchOverlay(SearchOverlay.setBounds(icon,
				getActivity()), mMap, getActivity());
		overlay.addSearch(new GeoPoint(mLatitude, mLongitude), "");
		mMap.getOverlays().add(overlay);
		// MapManager must be created last: it looks up buttons in this layout and binds the zoom
		// controls to mMap.
		mMapManager = new MapManager(layout);
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the collected checkbox from the marker cache by remote ID. If the POI is not
		// cached, the checkbox keeps its state.
		if (mCollected != null) {
			PointOfInterest poi = ImageCache.markerCache.get(getArguments().getInt(
					"remoteID"));
			if (poi != null)
				mCollected.setChecked(poi.fromDatabase);
		}
		// The map's onStart here is paired with its onStop in onStop.
		if (mMap != null)
			mMap.onStart();

	}

	@Override
	public void onPause() {
		super.onPause();
		
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mMap != null)
			mMap.onStop();
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the content avoids repeating the database and network requests after recreation.
		outState.putString(CONTENT, mContent);
		outState.putBoolean(MAPMODE, mMapMode);
	}

	// Fills the HTML template on a background thread and loads it into the web view
	final void generateSite() throws JSONException {

		// Each call starts a new thread named "SiteGenerator" at background priority. Only the
		// final loadDataWithBaseURL is posted to the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				// If the fragment is detached, the thread ends without loading anything.
				if (getActivity() != null) {
					InputStream is = null;
					try {
						is = getActivity().getAssets().open("templates/" + mResource + "Template.html");
					} catch (IOException e) {
						e.printStackTrace();
					}
					BufferedReader rd = new BufferedReader(
							new InputStreamReader(is));
					StringBuilder sb = new StringBuilder();
					String line;
					try {
						// readLine drops line terminators, so the template lines are joined
						// without newlines.
						while ((line = rd.readLine()) != null) {
							sb.append(line);
						}
						rd.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// The title is HTML-encoded. The coordinates use Java's default double text,
					// so 48.1 becomes "48.1".
					String content = sb.toString().replace("[{title}]", TextUtils.htmlEncode(mTitle))
							.replace("[{lat}]", mLatitude + "")
							.replace("[{lng}]", mLongitude + "");

					// now go through the categories
					String finalContent = content;
					try {
						// mCategory is read as a decimal bit mask, and each filter id is a number;
						// a filter is listed when their bits overlap. For example, category "5"
						// (binary 101) with filter ids 1, 2 and 4 lists filters 1 and 4. Any
						// exception, such as a non-numeric category or a missing "category" filter
						// map, just removes the placeholder.
						int poiCategories = Integer.parseInt(mCategory);
						List<PoiFilter> filters = new ArrayList<PoiFilter>();
						HashMap<String,PoiFilter> cats = SettingManager.getInstance(getActivity()).poiSettings.resources.get(mResource).filters.get("category");
						// The list order follows HashMap iteration order, not filter id order.
						for (String s : cats.keySet())
						{
							PoiFilter f = cats.get(s);
							int filterCategory = Integer.parseInt(f.id);
							if ((filterCategory & poiCategories) != 0) {
								filters.add(f);
							} 
						}
						if (filters.size()>0)
						{
							String s = "<ul>";
							for (PoiFilter f : filters)
							{
								// Each entry shows the asset icon "category<id>.png" next to the
								// filter title. The title is inserted without HTML encoding.
								s += "<li><img src='file:///android_asset/templates/category"+f.id+".png' />"+f.title+"</li>";
							}
							s += "</ul>";
							finalContent = content.replace("[{category}]", s);
						}
						else
						{
							finalContent = content.replace("[{category}]", "");
						}
					} catch (Exception e) {
						finalContent = content.replace("[{category}]", "");
					}

					// [{previewImageHeight}] gets the raw mapHeight, while [{size}] gets pixels:
					// web view width × mapHeight × density. For example, 720, 150 and 2.0 give
					// "720x300".
					int height = SettingManager.getInstance(getActivity()).poiSettings.mapHeight;
					int width = mWebView.getWidth();
					float density = SettingManager.getInstance(getActivity()).density;

					finalContent = finalContent.replace(
							"[{previewImageHeight}]",
							"" + height);

					finalContent = finalContent.replace("[{size}]", width+"x"+(int)(height*density));
					try {
						JSONObject jo = new JSONObject(mContent.trim());
						Iterator<?> it = jo.keys();
						while (it.hasNext()) {
							String s = it.next().toString();
							String value = jo.getString(s).trim();
							if (s.equalsIgnoreCase("url") && value.length()>0 && !value.startsWith("http://") && !value.startsWith("https://"))
							{
								value = "http://"+value;
							}
							if (s.equalsIgnoreCase("content")
									&& value.length() == 0)
								value = getResources().getString(
										R.string.fragment_detail_nocontent);
							finalContent = finalContent.replace("[{" + s + "}]",
									value.trim());
						}
						if (getActivity() != null) {
							final String site = finalContent;
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									mWebView.loadDataWithBaseURL(null, site,
											"text/html", "UTF-8", null);
								}
							});
						}
					} catch (JSONException e) {
						if (getActivity() != null) {
							final String site = finalContent;
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									mWebView.loadDataWithBaseURL(null, site
											.replace("[{content}]", mContent)
											.replace("[{title}]", TextUtils.htmlEncode(mTitle)),
											"text/html", "UTF-8", null);
								}
							});
						}

					} catch (Exception ex) {
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									mWebView.loadDataWithBaseURL(null, mContent, "text/html", "UTF-8", null);
								}
							});
						}
					}

				}

			}

		}, "SiteGenerator").start();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_detail, menu);
		// The navigate item is shown only when the POI settings allow it.
		menu.findItem(R.id.navigate)
				.setVisible(
						SettingManager.getInstance(getActivity()).poiSettings.showNavigateButton);

		// Locate MenuItem with ShareActionProvider
		MenuItem item = menu.findItem(R.id.share);

		// Fetch reference to the share action provider
		mShareActionProvider = (ShareActionProvider) item.getActionProvider();
		// Sharing needs social settings and a non-empty detail link; otherwise the share item is
		// hidden.
		if (SettingManager.getExistingInstance().socialSettings != null
				&& mHref != null && mHref.length() > 0) {
			Intent shareIntent = getDefaultShareIntent();
			mShareActionProvider.setShareIntent(shareIntent);
		} else {
			menu.findItem(R.id.share).setVisible(false);
		}
		// The star checkbox needs a visible resource, a route collection URL and a stored
		// username. It is shown checked when the cached POI came from the database, and toggling
		// it updates the collection by remote ID.
		if (SettingManager.getExistingInstance().poiSettings
				.isResourceVisible(getArguments().getString("options"))
				&& SettingManager.getExistingInstance().loginSettings.routeCollectionUrl != null) {

			// Kept in a field so onResume can refresh its checked state.
			mCollected = (CheckBox) menu.findItem(R.id.star).getActionView();
			if (PreferenceManager.getDefaultSharedPreferences(getActivity())
					.contains("pref_username")) {
				PointOfInterest poi = ImageCache.markerCache.get(getArguments().getInt(
						"remoteID"));
				if (poi != null)
					mCollected.setChecked(poi.fromDatabase);
				mCollected.setOnCheckedChangeListener(new CollectionCheckedListener(
						getArguments().getInt("remoteID"), mSpiceManager));
			} else {
				menu.findItem(R.id.star).setVisible(false);
				mCollected.setVisibility(View.GONE);
			}
		} else {
			menu.findItem(R.id.star).setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Opens a navigation URI with "q=lat,lng" through ACTION_VIEW. Any exception, including a
		// missing handler, shows the navigation error banner. The call always falls through to
		// super.
		if (id == R.id.navigate) {
			try {
				String url = "google.navigation:q=" + mLatitude + ","
						+ mLongitude + "";
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse(url));
				startActivity(intent);
			} catch (Exception e) {
				MessageBanner.showResources(R.string.action_navigate_error,
						-1, 3);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/** Returns a share intent */
	private Intent getDefaultShareIntent() {
		// Fills the share text from the settings template by replacing [detailLink] with mHref. It
		// is only called when mHref is non-empty.
		IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity());
		builder.setText(SettingManager
				.getInstance(getActivity()).socialSettings.shareText.replace("[detailLink]", mHref
				+ ""));
		builder.setType("text/plain");
		return builder.getIntent();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		getSherlockActivity().getSupportActionBar().setTitle(mTitle);
		// mFinished is only true after a page has loaded, so mWebView and mLoading already exist
		// here. A re-attached fragment shows its page without the fade.
		if (mFinished) {
			mWebView.setVisibility(View.VISIBLE);
			mLoading.setVisibility(View.GONE);

		}
	}

	

	/**
	 * Adds nothing to the default WebChromeClient.
	 */
	private class MyChromeClient extends WebChromeClient {
	}

	class MyWebViewClient extends WebViewClient {
		private MyWebViewClient() {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (!url.startsWith("native:")
					|| !NativeMapper.nativeUrl(url, DetailFragment.this)) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));

				if (url.equalsIgnoreCase("native:createPOI")) {
					// A clone is used so the extra title does not change this fragment's own
					// arguments.
					Bundle b = (Bundle) getArguments().clone();
					b.putString("title", "Add free-access Wi-Fi Spot");
					if (MapHelper.isLoggedIn(getActivity()))
					{
						Intent createPoi = new Intent(getActivity(),
								CreatePOIActivity.class);
						createPoi.putExtras(b);
						startActivity(createPoi);
					}
					else
					{
						// When the user is not logged in, the login screen is started right after
						// the create screen, so it opens above it.
						Intent createPoi = new Intent(getActivity(),
								CreatePOIActivity.class);
						createPoi.putExtras(b);
						startActivity(createPoi);
						
						Intent login = new Intent(getActivity(),
								LoginActivity.class);
						login.putExtras(b);
						startActivity(login);
					}
						
				} else {
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Crittercism.logHandledException(e);
					}
				}

			}
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			mFinished = true;
			// fade out the loading indicator, then fade in the page
			if (getActivity() != null) {
				final Animation fadeIn = AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_in);
				final Animation fadeOut = AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_out);
				fadeIn.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						mWebView.scrollTo(0, 0);

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {

					}
				});

				fadeOut.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						mWebView.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mLoading.setVisibility(View.GONE);
						mWebView.setVisibility(View.VISIBLE);
						mWebView.startAnimation(fadeIn);
					}
				});
				mLoading.startAnimation(fadeOut);

			}

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	class MapManager {
		ImageButton mLocateMe;
		LinearLayout mZoomButtons;
		FrameLayout mRoot;
		ImageButton mZoomIn, mZoomOut, mClose;
		View stub;

		Animation mFadeIn, mFadeOut;

		/**
		 * The collapsed height uses the same formula as getMap. The close button leaves map mode,
		 * re-centres on the POI and shrinks the map to that height over 150 ms.
		 */
		public MapManager(FrameLayout map) {
			final int height = (int) (SettingManager.getInstance(getActivity()).poiSettings.mapHeight * SettingManager
					.getExistingInstance().density);
			mRoot = map;

			mLocateMe = (ImageButton) map.findViewById(R.id.locateme);
			mZoomButtons = (LinearLayout) map.findViewById(R.id.zoomButtons);
			mZoomIn = (ImageButton) map.findViewById(R.id.zoomIn);
			mZoomOut = (ImageButton) map.findViewById(R.id.zoomOut);
			mClose = (ImageButton) map.findViewById(R.id.close);

			mClose.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// shrink map
					setMapMode(false);

					mMap.getController().animateTo(
							new GeoPoint(mLatitude, mLongitude));

					// scale
					ValueAnimator animator = ValueAnimator.ofInt(
							mMap.getHeight(), height);
					animator.setDuration(150);
					animator.addUpdateListener(new AnimatorUpdateListener() {

						@Override
						public void onAnimationUpdate(
								com.actionbarsherlock.internal.nineoldandroids.animation.ValueAnimator animation) {
							mMap.getLayoutParams().height = (Integer) animation
									.getAnimatedValue();
							mRoot.requestLayout();
						}
					});
					animator.start();

				}
			});

			// The zoom controls and the locate-me button act on mMap, so mMap must exist before
			// this constructor runs.
			ZoomControlBinder.bindZoomButtons(mMap, mZoomButtons);
			ZoomControlBinder.bindZoomButton(mMap, mLocateMe);

			mFadeIn = AnimationUtils.loadAnimation(getActivity(),
					android.R.anim.fade_in);
			mFadeOut = AnimationUtils.loadAnimation(getActivity(),
					android.R.anim.fade_out);
			// When fading out, the zoom buttons, locate-me and close buttons are hidden at the
			// end, whatever the zoom button preference says.
			mFadeOut.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mZoomButtons.setVisibility(View.GONE);
					mLocateMe.setVisibility(View.GONE);
					mClose.setVisibility(View.GONE);
				}
			});

			// This plain view is added last, so it lies over the collapsed map and buttons and
			// takes the taps. A tap scrolls to the top, grows the map to the root's height over
			// 150 ms, and enters map mode only when the animation ends.
			stub = new View(getActivity());
			mRoot.addView(stub, mRoot.getChildCount(),
					new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT, height));
			stub.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// expand map,scroll top
					mScrollView.scrollTo(0, 0);
					ValueAnimator animator = ValueAnimator.ofInt(
							mMap.getHeight(), mRootContent.getHeight());
					animator.setDuration(150);
					animator.addUpdateListener(new AnimatorUpdateListener() {

						@Override
						public void onAnimationUpdate(
								com.actionbarsherlock.internal.nineoldandroids.animation.ValueAnimator animation) {
							mMap.getLayoutParams().height = (Integer) animation
									.getAnimatedValue();
							mRoot.requestLayout();
						}

					});
					animator.addListener(new Animator.AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animation) {

						}

						@Override
						public void onAnimationRepeat(Animator animation) {

						}

						@Override
						public void onAnimationEnd(Animator animation) {
							setMapMode(true);
						}

						@Override
						public void onAnimationCancel(Animator animation) {

						}
					});
					animator.start();

				}
			});
		}

		/**
		 * Map mode disables the scroll view and enables the map. Zoom button visibility follows
		 * "pref_zoombtn", which defaults to true. Entering removes the tap stub and leaving adds
		 * it back, so calls must alternate between true and false.
		 */
		public void setMapMode(boolean mapMode) {
			// disable the scrollview
			if (mScrollView != null)
				mScrollView.setEnabled(!mapMode);
			mMapMode = mapMode;
			mMap.setEnabled(mMapMode);
			if (PreferenceManager.getDefaultSharedPreferences(getActivity())
					.getBoolean("pref_zoombtn", true)) {
				mZoomButtons.setVisibility(View.VISIBLE);
			} else {
				mZoomButtons.setVisibility(View.GONE);
			}

			if (mapMode) {
				mLocateMe.setVisibility(View.VISIBLE);
				mClose.setVisibility(View.VISIBLE);
				mZoomButtons.startAnimation(mFadeIn);
				mLocateMe.startAnimation(mFadeIn);
				mClose.startAnimation(mFadeIn);
				mRoot.removeView(stub);
			} else {
				mZoomButtons.startAnimation(mFadeOut);
				mLocateMe.startAnimation(mFadeOut);
				mClose.startAnimation(mFadeOut);
				mRoot.addView(stub);
			}

		}
	}
}
