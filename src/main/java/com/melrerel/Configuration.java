package com.melrerel;

import android.content.Context;

import com.melrerel.exceptions.MelrerelClientException;
import com.melrerel.utils.Utils;

import org.json.JSONException;

/**
 * The app's keys and default activity, kept in statics for the whole process, and the fetch of the
 * app configuration from the server. Apps pass an empty anonymous subclass to Setup.
 */
public abstract class Configuration {

	private static String appSDKKey;
	private static String appSecretKey;
	private static String appDefaultActivityClass;

	public static void SetAppSDKKey(String key) {
		appSDKKey = key;
	}

	public static String GetAppSDKKey() {
		return appSDKKey;
	}

	public static void SetAppSecretKey(String key) {
		appSecretKey = key;
	}

	public static String GetAppSecretKey() {
		return appSecretKey;
	}

	public static void SetAppDefaultActivityClass(String activityClass) {
		appDefaultActivityClass = activityClass;
	}

	public static String GetAppDefaultActivityClass() {
		return appDefaultActivityClass;
	}

	// True when the app started the SDK without an inbox, as initAsync stored it.
	public static boolean GetAppNoInbox() {
		// A missing "mInboxEnabled" counts as true, so with nothing stored this returns false. The
		// SDK context must be set before this is called.
		return !MelrerelManager.getmContext().getSharedPreferences("melrerel_pref", Context.MODE_PRIVATE).getBoolean("mInboxEnabled", true);
	}

	// The milliseconds InboxMessage waits for the inbox update, from the server's "timeout"
	// value; the connection timeout when none was stored.
	public static long GetAppInboxMessageTimeout() {
		try {
			// A missing or non-numeric value makes parseLong throw and falls back. For example,
			// "3000" gives 3000 ms, and "" gives the connection timeout.
			return Long.parseLong(MelrerelManager.getSharedPreferences().getString("timeout", ""));
		} catch (Exception e) {
			return MelrerelManager.getConnectionTimeout();
		}
	}

	/**
	 * Fetches the app configuration from the server through the client.
	 * @return true when it came and was stored
	 */
	public boolean getServerConfiguration_V3() throws MelrerelClientException {
		try {
			// A null answer counts as failure. A JSONException also gives false, while
			// MelrerelClientException goes on to the caller.
			return MelrerelManager.getClient().getApplicationConfiguration_V3() != null;
		} catch (JSONException e) {
			Utils.DebugException(e);
			return false;
		}
	}
}
