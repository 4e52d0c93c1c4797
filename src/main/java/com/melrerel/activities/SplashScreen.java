package com.melrerel.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.melrerel.R;
import com.melrerel.listeners.OnTaskCompleted;
import com.melrerel.utils.Utils;

/**
 * This class is responsible to handle the splash screen.
 */
@SuppressLint("SetJavaScriptEnabled")
public class SplashScreen extends MelrerelBaseActivity implements OnTaskCompleted {

	WebView webView = null;
	ProgressBar progressBar = null;
	ImageView closeButton = null;

	// The id of the message from the inbox
	long messageId = -1;
	// The link shown by the SplashScreen
	String link = "";
	String postDate = "";
	int timeout = -1;
	int location = -1;
	int close = 1;
	RelativeLayout splashLayout;

	/**
	 * Called when the activity is first created. This is where you should do
	 * all of your normal static set up: create views, bind data to lists, and
	 * so on. This method is passed a Bundle object containing the activity's
	 * previous state, if that state was captured. Always followed by onStart().
	 */
	@Override
	public void onCreate (Bundle icicle) {
		// The window feature below must still be requested before setContentView at the end of
		// this method.
		super.onCreate(icicle);

		Utils.Debug ("SplashScreen onCreate");

		requestWindowFeature(Window.FEATURE_NO_TITLE);// Remove title bar

		LayoutInflater mInflater = getLayoutInflater();
		splashLayout = (RelativeLayout)mInflater.inflate(R.layout.melrerel_default_inbox_message, null);

		if (splashLayout != null) {
			Bundle extras = getIntent().getExtras();
			
			// Without extras the defaults stay: the empty link makes onResume finish the screen,
			// and close stays 1 so the close icon shows.
			if (extras != null) {
				messageId = extras.getLong("id");
				// A missing "link" key gives null, which onResume treats the same as an empty
				// link.
				link = extras.getString("link");
				postDate = extras.getString("postDate");
				timeout = extras.getInt("timeout");
				location = extras.getInt("location");
				close = extras.getInt("close");
			}

			webView = (WebView) splashLayout.findViewById(R.id.melrerel_default_inbox_message_webview);
			// Overview mode with a wide viewport fits the page width to the view.
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);

			// progress bar
			progressBar = (ProgressBar) splashLayout.findViewById(R.id.melrerel_default_inbox_message_progress_bar);
			// The progress bar starts hidden; only the error callback touches it again.
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);

			// Close icon
			closeButton = (ImageView) splashLayout.findViewById(R.id.melrerel_default_inbox_message_close_icon);
			if (closeButton != null) {
				// Only the value 1 shows the icon; any other value hides it, and INVISIBLE keeps
				// its space in the layout.
				if (close == 1)
					closeButton.setVisibility(View.VISIBLE);
				else
					closeButton.setVisibility(View.INVISIBLE);
			}

			WebSettings webSettings = webView.getSettings();
			// Enable JS in the web view
			webSettings.setJavaScriptEnabled(true);

			// Set a WebView client (overriding shouldOverrideUrlLoading)
			webView.setWebViewClient(new WebViewClient() {
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return false; // to show the WebView
				}

				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);

					// Uses the field rather than the callback argument; both are the same view
					// here.
					webView.setVisibility(View.VISIBLE);

					Utils.Debug ("SplashScreen onPageFinished");	
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					Utils.Debug ("SplashScreen onReceivedError");

					// stop the progress bar
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
				}
			});

			// Show the view
			setContentView (splashLayout);
		}
	}

	/**
	 * Loads the splash link, or closes the screen when there is none
	 */
	public void onResume () {
		super.onResume();

		// Runs on every resume, so the link is loaded again each time the screen returns to the
		// front.
		if (link != null && ! link.equalsIgnoreCase ("")){
			Display display = getWindowManager().getDefaultDisplay();
			@SuppressWarnings("deprecation")
			int width = display.getWidth();  // deprecated

			// Width comes from the display and height is fixed at 100 pixels; a 1080-wide display
			// gives a 1080x100 view.
			webView.setLayoutParams(new RelativeLayout.LayoutParams(width,100));
			webView.postInvalidate();

			// FrameLayout parameters are used because the layout's parent is the activity's
			// content frame.
			splashLayout.setLayoutParams(new FrameLayout.LayoutParams(width,100));
			splashLayout.postInvalidate();

			webView.loadUrl(link);
		}
		else {
			finish();
		}
	}

	public void close(View v) {
		finish();
	}

	@Override
	public void onTaskCompleted() {
	}
}
