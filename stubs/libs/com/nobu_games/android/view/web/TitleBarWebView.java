package com.nobu_games.android.view.web;

import android.content.Context;
import android.webkit.WebView;

/**
 * Stand-in for the TitleBarWebView library (a WebView with an embedded title bar): hands out a
 * plain WebView.
 */
public class TitleBarWebView {
	public static WebView getInstance(Context context) {
		return new WebView(context);
	}
}
