/*
 * Hosts a pop-up window opened by a page in UrlViewFragment: the dialog builds a bare WebView and
 * hands it to the opener through the stored window-creation Message, so the opener's WebView loads
 * the new window's content into it. When the page closes the window, the dialog dismisses itself.
 * Cookies go through the shared CookieManager, and their sync runs only while the dialog is
 * resumed.
 */
package com.fennovo.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class WebViewDialog extends DialogFragment {
	/** The opener's window-creation request; null once the dialog is recreated. */
	Message mResultMsg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CookieSyncManager.createInstance(getActivity());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout fullLayout = new FrameLayout( getActivity() );

		WebView webview= new WebView( getActivity() );
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.getSettings().setAppCacheEnabled(true);
		webview.getSettings().setAppCachePath(
				getActivity().getDatabasePath("appcache").getAbsolutePath());
		webview.getSettings().setSupportMultipleWindows(true);
		// Setting any WebViewClient keeps navigation inside this WebView instead of passing links
		// to another app.
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onCloseWindow(WebView window) {
				super.onCloseWindow(window);
				dismiss();
			}
		});
		
		// Hand the new WebView to the window-creation request of the opener
		final Message resultMsg = mResultMsg;
		
        if (resultMsg != null) {
            // The transport in obj receives the new WebView and is sent back to the opener;
            // clearing the field makes sure the message is sent only once, even if the view is
            // created again.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(webview);
            resultMsg.sendToTarget();
            mResultMsg = null;
        }
        
		ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		webview.setLayoutParams(layout);
		
		fullLayout.addView(webview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// The minimum size is the screen less 32 dp, e.g. 1920 px tall at density 3.0 gives 1920 -
		// 96 = 1824 px.
		fullLayout.setMinimumHeight(getResources().getDisplayMetrics().heightPixels
							- (int) (32 * getResources().getDisplayMetrics().density));
		fullLayout.setMinimumWidth(getResources().getDisplayMetrics().widthPixels
				- (int) (32 * getResources().getDisplayMetrics().density));
		
		return fullLayout;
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

}
