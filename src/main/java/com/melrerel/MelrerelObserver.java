package com.melrerel;

/**
 * Optional observer an app gives initAsync. Both calls come on the main thread.
 */
public interface MelrerelObserver {

	/** Setup finished; ready is what Melrerel.isReady() answers now. */
	void onRegistrationCompleted(boolean ready);

	/** The inbox finished loading messages from the server. */
	void onMessagesUpdateCompleted();
}
