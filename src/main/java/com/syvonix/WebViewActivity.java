/*
 * Loads the address from the launching intent into the layout's web view.
 */
package com.syvonix;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvonix.utils.Enum;

/**
 * Shows the page at KEY_URL; links open inside the same view.
 */
public class WebViewActivity extends CoreActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);

		WebView webView = (WebView) findViewById(R.id.webview);
		// WebView leaves JavaScript off by default, so it is turned on here for the page's
		// scripts.
		webView.getSettings().setJavaScriptEnabled(true);
		// Without a client set, a tapped link would be handed to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra(Enum.BUNDLE_KEY.KEY_URL.getValue()));
	}
}
