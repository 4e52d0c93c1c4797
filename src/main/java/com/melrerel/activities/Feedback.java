package com.melrerel.activities;

import com.melrerel.MelrerelManager;

/**
 * This class is responsible to the "Feedback" button's activity: the feedback page, shown the
 * way MoreApps shows its page.
 */
public class Feedback extends MoreApps {

	@Override
	protected String getPageUrl() {
		// The address comes from MelrerelManager, not from the intent as in LandingPage.
		return MelrerelManager.getFeedbackUrl();
	}
}
