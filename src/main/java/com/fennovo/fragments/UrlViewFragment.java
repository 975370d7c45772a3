/*
 * Shows one sidebar entry's web page in a WebView, starting at the URL in mOptions, with a loading
 * indicator covering each page until it finishes and is cross-faded in. The chrome client sends
 * script-opened windows to a WebViewDialog. The web view client routes "native:" links to
 * NativeMapper, opens other-site links externally unless the entry keeps them in the view, and
 * falls back to bundled asset pages when a load fails. onCreate must run before onCreateView
 * because the view settings read the MenuItem it unpacks.
 */
package com.fennovo.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crittercism.app.Crittercism;
import com.fennovo.R;
import com.fennovo.activities.BackbuttonReceiver;
import com.fennovo.core.MapHelper;
import com.fennovo.core.MessageBanner;
import com.fennovo.core.SettingManager;
import com.fennovo.fragments.sidebar.MenuItem;
import com.fennovo.fragments.urlview.NativeMapper;
import com.fennovo.views.LoadingIndicator;

import java.io.IOException;

public class UrlViewFragment extends FennovoFragment implements BackbuttonReceiver {

	public static final String TAG = "UrlViewFragment";
	WebView mWebView;
	private boolean mSaved = false;
	/**
	 * True between onPageFinished and the next onPageStarted; onAttach reads it to show an already
	 * finished page instead of the spinner.
	 */
	private boolean mFinished = false;
	private MenuItem mMenuItem;
	LoadingIndicator mLoading;

	public UrlViewFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (mFinished) {
			mWebView.setVisibility(View.VISIBLE);
			mLoading.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments must carry a MenuItem under "Point"; its requiresInternet and
		// openLinksInWebView flags drive caching, link routing, error pages and back handling
		// below.
		mMenuItem = getArguments().getParcelable("Point");
		// Created here because onResume and onPause call CookieSyncManager.getInstance, which
		// fails unless createInstance ran first.
		CookieSyncManager.createInstance(getActivity());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("dummy", "5 Rows");
		if (mWebView != null) {
			mWebView.saveState(outState);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_web, null);
		WebView webView = (WebView) view.findViewById(android.R.id.content);
		mLoading = (LoadingIndicator) view.findViewById(android.R.id.empty);
		webView.getSettings().setJavaScriptEnabled(true);
		if (mMenuItem.requiresInternet) {
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		}
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setAppCachePath(
				getActivity().getDatabasePath("appcache").getAbsolutePath());
		webView.setWebChromeClient(new MyChromeClient());
		webView.setWebViewClient(new MyWebViewClient());

		// Together with JavaScriptCanOpenWindowsAutomatically, this lets window.open reach
		// MyChromeClient.onCreateWindow instead of replacing the current page.
		webView.getSettings().setSupportMultipleWindows(true);

		mWebView = webView;

		// A restored history is shown at once; a fresh load keeps the page invisible behind the
		// spinner until onPageFinished fades it in.
		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
			mWebView.setVisibility(View.VISIBLE);
			mLoading.setVisibility(View.GONE);
		} else {
			webView.loadUrl(mOptions );
			mWebView.setVisibility(View.INVISIBLE);
			mLoading.setVisibility(View.VISIBLE);
		}

		return view;
	}

	/**
	 * Only the latest dialog is kept, so onCloseWindow dismisses that one.
	 */
	private class MyChromeClient extends WebChromeClient {
		private WebViewDialog mDialog;
		@Override
		public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, final Message resultMsg) {
			mDialog = new WebViewDialog();
			// Handed over as a field: a Message that carries a WebView can't be saved with arguments.
			mDialog.mResultMsg = resultMsg;
			mDialog.show(getFragmentManager(), "webviewDialog");
			// Returning true promises the WebView that resultMsg will be sent with a new WebView,
			// which WebViewDialog does when its view is created.
			return true;
		}
		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
			if (mDialog != null) {
				mDialog.dismiss();
			}
		}
	}

	class MyWebViewClient extends WebViewClient {

		private MyWebViewClient() {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean handled = false;
			if (url.startsWith("native:" )) {
				handled = NativeMapper.nativeUrl(url, UrlViewFragment.this);
			}
			else if( !url.startsWith( mOptions ) && !mMenuItem.openLinksInWebView) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Crittercism.logHandledException( e );
				}
				// Still marked handled when no app can open the link, so the WebView does not load
				// it either; the failure is only logged.
				handled = true;
			}
			return handled;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			String content;
			// Fall back to a bundled copy of the page, then to a localized 404 page
			try {
				content = MapHelper.readStream( getActivity().getAssets().open(
						"Web/" + failingUrl.replace( ":", "" ).replace("/", "" ) ));
				mWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
			} catch (IOException e) {
				// Only entries that need the network get the 404 page in the user's language;
				// otherwise, or if that asset is missing, a banner shows the description and error
				// code.
				if (mMenuItem.requiresInternet) {
					try {
						content = MapHelper.readStream( getActivity().getAssets().open(
								"Web/404_" + SettingManager.getInstance( getActivity()).language + ".html" ));
						mWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
					} catch (IOException e1) {
						MessageBanner.show(description, errorCode+"", 3);
					}
				} else {
					MessageBanner.show(description, errorCode+"", 3);
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			
			mWebView.setVisibility(View.GONE);
			mLoading.setVisibility(View.VISIBLE);
			mFinished = false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mFinished = true;
			// Animations need the activity, so a detached fragment skips the fade; the page then
			// stays hidden until onAttach sees mFinished.
			if (getActivity() != null && !mSaved) {
				final Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
				final Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
				
				fadeIn.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						mWebView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						
					}
				});
				
				
				// The spinner's fade-out drives the sequence: its start hides the page, and its
				// end hides the spinner and starts the page's fade-in, whose start makes the page
				// visible.
				fadeOut.setAnimationListener(new Animation.AnimationListener() {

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
						mWebView.startAnimation(fadeIn);
					}
				});
				 
				 mLoading.startAnimation(fadeOut);
			}
			
			// After the Facebook dialog returns, sync cookies and continue to the post form
			if (url.startsWith( "https://www.facebook.com/dialog/return/" ) ) {
				// After 16 ms on the view's thread, cookies are synced and the post form is loaded
				// in the same view.
				view.postDelayed( new Runnable() {
					
					@Override
					public void run() {
						CookieSyncManager.createInstance(getActivity()).sync();
						mWebView.loadUrl("http://www.portal.example/youth-mobile/post/create");
					}
				}, 16);
				super.onPageFinished( view, url );
			}
			super.onPageFinished(view, url);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().stopSync();
	}
	@Override
	public void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
	}

	/**
	 * Returns true only when the entry keeps links in the view and there is history to go back to;
	 * false leaves the back press to the caller.
	 */
	public boolean onBackPressed() {
		boolean handled = false;
		if( mMenuItem.openLinksInWebView ) {
    		if( mWebView.canGoBack()) {
    			mWebView.goBack();
        		handled = true;
        	} 
		}
		return handled;
	}
}
