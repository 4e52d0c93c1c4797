package com.melrerel.activities;

import android.os.Bundle;

/**
 * Shows the page of a push's URL, given in the "url" extra, the way SplashScreen shows its link.
 */
public class LandingPage extends SplashScreen {

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		link = getIntent().getStringExtra("url");
	}
}
