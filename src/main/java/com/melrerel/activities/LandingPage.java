package com.melrerel.activities;

/**
 * Shows the page of a push's URL, given in the "url" extra, the way MoreApps shows its page.
 */
public class LandingPage extends MoreApps {

	@Override
	protected String getPageUrl() {
		// Null when the intent has no "url" extra.
		return getIntent().getStringExtra("url");
	}
}
