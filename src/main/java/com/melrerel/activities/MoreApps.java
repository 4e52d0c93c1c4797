package com.melrerel.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.melrerel.MelrerelManager;
import com.melrerel.R;
import com.melrerel.utils.Utils;

/**
 * This class is responsible to the "More Apps" button's activity.
 */
@SuppressLint("SetJavaScriptEnabled")
public class MoreApps extends MelrerelBaseActivity {

	WebView webView;
	ProgressBar progressBar;
	RelativeLayout errorMessage;

	/**
	 * Called when the activity is first created. This is where you should do
	 * all of your normal static set up: create views, bind data to lists, and
	 * so on. This method is passed a Bundle object containing the activity's
	 * previous state, if that state was captured. Always followed by onStart().
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Requesting a window feature must come before setContentView; here setContentView runs
		// later, inside the null check, so the order holds.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// Remove title bar

		LayoutInflater mInflater = getLayoutInflater();
		RelativeLayout moreAppsLayout = (RelativeLayout) mInflater
				.inflate(R.layout.melrerel_default_moreapps_layout, null);

		// Views are looked up on the inflated layout, not the activity, because it is not yet the
		// content view.
		webView = (WebView) moreAppsLayout.findViewById(R.id.melrerel_default_moreapps_webview);
		progressBar = (ProgressBar) moreAppsLayout.findViewById(R.id.melrerel_default_moreapps_progress_bar);
		errorMessage = (RelativeLayout) moreAppsLayout.findViewById(R.id.melrerel_default_moreapps_error_message);

		// Without a web view in the layout nothing is ever shown, since setContentView is only
		// called inside this branch.
		if (webView != null) {
			WebSettings webSettings = webView.getSettings();
			// Enable JS in the web view
			webSettings.setJavaScriptEnabled(true);
			// Load page
			webView.loadUrl(getPageUrl());
			// Disable cache (So the user will get updated information every
			// time)
			webView.getSettings().setAppCacheEnabled(false);
			// Show the view
			setContentView(moreAppsLayout);

			// Set a WebView client (overriding shouldOverrideUrlLoading)
			webView.setWebViewClient(new WebViewClient() {
				// Loading the link in the same view keeps every navigation inside this screen.
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return false; // to show the WebView
				}

				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);

					// stop the progress bar
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					Utils.Debug ("MoreApps error, error code:" + errorCode);

					super.onReceivedError(view, errorCode, description, failingUrl);

					// Switches to the error layout; this relies on the progress bar and the error
					// layout both being present.
					showErrorMessage ();
				}
			});
		}
	}

	/**
	 * The page this screen shows
	 */
	protected String getPageUrl() {
		return MelrerelManager.getMoreAppsUrl() + MelrerelManager.getAppId();
	}

	/**
	 * Hide the progress bar and the WebView and show the error message layout
	 */
	private void showErrorMessage() {
		progressBar.setVisibility (View.GONE);
		webView.setVisibility (View.GONE);
		errorMessage.setVisibility (View.VISIBLE);
	}

	/**
	 * Override the on back pressed. If back button is pressed close the view
	 */
	public void onBackPressed() {
		// Back goes through close so both ways out end the activity the same way.
		close(null);
	}

	/**
	 * Called when the close button is pressed
	 * @param v the clicked view
	 */
	public void close(View v) {
		finish();
	}
}
