/*
 * Loads each followed link into the same WebView and returns true, marking the load as handled.
 */
package com.obderio.holidayhdwallpapers;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WVC extends WebViewClient
{
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		// keep navigation inside this WebView
		view.loadUrl(url);
		return true;
	}

}
