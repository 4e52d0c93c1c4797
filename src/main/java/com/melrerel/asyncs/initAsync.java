/*
 * Startup runs in two stages: the constructor saves the settings synchronously, and execution only
 * logs warnings about empty keys before calling Melrerel.Setup, so a missing key still reaches
 * Setup. Because the Setup task is started from onPostExecute, it cannot begin before
 * Melrerel.Setup returns. Each new instance also replaces MelrerelManager.mContext for every other
 * user of that field.
 */
package com.melrerel.asyncs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;

import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;
import com.melrerel.MelrerelObserver;
import com.melrerel.Configuration;
import com.melrerel.utils.Utils;

/**
 * Stores the keys in "melrerel_pref" when built and, once run, calls Melrerel.Setup in the
 * background, then starts the Setup task on the main thread.
 */
public class initAsync extends AsyncTask<Void, Void, Void> {

	/**
	 * Filled by setMelrerelParameters and read later in doInBackground; they are not reloaded from
	 * the saved preferences.
	 */
	String mAppSDKKey;
	String mAppSecretKey;
	String mAppDefaultActivityClass;
	boolean mInboxEnabled;
	/**
	 * Stays null for the two constructors without an observer parameter, and that null is passed
	 * to setmObserver.
	 */
	MelrerelObserver mObserver;

	/**
	 * Saves only the four base values; an existing "mPushOpenActivity" entry is left unchanged.
	 */
	public initAsync(Context context, String appSDKKey, String appSecretKey, String appDefaultActivityClass,
			boolean inboxEnabled) {
		setMelrerelParameters(context, appSDKKey, appSecretKey, appDefaultActivityClass, inboxEnabled);

		try {
			// All four constructors write the same keys, so a later task
			// overwrites the values of an earlier one.
			SharedPreferences pref = MelrerelManager.mContext.getSharedPreferences("melrerel_pref", Context.MODE_PRIVATE);

			Editor editor = pref.edit();
			editor.putString("mSetAppSDKKey", mAppSDKKey);
			editor.putString("mSetAppSecretKey", mAppSecretKey);
			editor.putString("mSetAppDefaultActivityClass", mAppDefaultActivityClass);
			editor.putBoolean("mInboxEnabled", mInboxEnabled);

			// commit() writes synchronously on the constructing thread, so the values are saved
			// before the task can run; its boolean result is ignored.
			editor.commit();
		} catch (Exception ex) {
			// Failures here are only logged; the fields were already set, so the task can still
			// run with them.
			Utils.Error("Apppxee Init Method Failed, Reason : " + ex.getMessage());
		}

	}

	/**
	 * Like the base constructor but also keeps the observer for onPostExecute; it is assigned
	 * before the preference write, so it is kept even if that write throws.
	 */
	public initAsync(Context context, String appSDKKey, String appSecretKey, String appDefaultActivityClass,
			boolean inboxEnabled, MelrerelObserver observer) {
		setMelrerelParameters(context, appSDKKey, appSecretKey, appDefaultActivityClass, inboxEnabled);
		try {
			mObserver = observer;

			SharedPreferences pref = MelrerelManager.mContext.getSharedPreferences("melrerel_pref", Context.MODE_PRIVATE);

			Editor editor = pref.edit();
			editor.putString("mSetAppSDKKey", mAppSDKKey);
			editor.putString("mSetAppSecretKey", mAppSecretKey);
			editor.putString("mSetAppDefaultActivityClass", mAppDefaultActivityClass);
			editor.putBoolean("mInboxEnabled", mInboxEnabled);

			editor.commit();
		} catch (Exception ex) {
			Utils.Error("Apppxee Init Method Failed, Reason : " + ex.getMessage());
		}
	}

	/**
	 * The fullest form: saves pushOpenActivity as well and keeps the observer.
	 */
	public initAsync(Context context, String appSDKKey, String appSecretKey, String appDefaultActivityClass,
			boolean inboxEnabled, String pushOpenActivity, MelrerelObserver observer) {
		setMelrerelParameters(context, appSDKKey, appSecretKey, appDefaultActivityClass, inboxEnabled);

		try {
			mObserver = observer;

			SharedPreferences pref = MelrerelManager.mContext.getSharedPreferences("melrerel_pref", Context.MODE_PRIVATE);

			Editor editor = pref.edit();
			editor.putString("mSetAppSDKKey", mAppSDKKey);
			editor.putString("mPushOpenActivity", pushOpenActivity);
			editor.putString("mSetAppSecretKey", mAppSecretKey);
			editor.putString("mSetAppDefaultActivityClass", mAppDefaultActivityClass);
			editor.putBoolean("mInboxEnabled", mInboxEnabled);

			editor.commit();
		} catch (Exception ex) {
			Utils.Error("Apppxee Init Method Failed, Reason : " + ex.getMessage());
		}
	}

	private void setMelrerelParameters(Context context, String appSDKKey, String appSecretKey,
			String appDefaultActivityClass, boolean inboxEnabled) {
		// Every constructor sets this static context first, because the preference write that
		// follows reads MelrerelManager.mContext, not the context argument.
		MelrerelManager.mContext = context;
		mAppSDKKey = appSDKKey;
		mAppSecretKey = appSecretKey;
		mAppDefaultActivityClass = appDefaultActivityClass;
		mInboxEnabled = inboxEnabled;

	}

	/**
	 * Saves pushOpenActivity but leaves mObserver null.
	 */
	public initAsync(Context context, String appSDKKey, String appSecretKey, String appDefaultActivityClass,
			boolean inboxEnabled, String pushOpenActivity) {
		setMelrerelParameters(context, appSDKKey, appSecretKey, appDefaultActivityClass, inboxEnabled);
		try {

			SharedPreferences pref = MelrerelManager.mContext.getSharedPreferences("melrerel_pref", Context.MODE_PRIVATE);

			Editor editor = pref.edit();
			editor.putString("mSetAppSDKKey", mAppSDKKey);
			editor.putString("mPushOpenActivity", pushOpenActivity);
			editor.putString("mSetAppSecretKey", mAppSecretKey);
			editor.putString("mSetAppDefaultActivityClass", mAppDefaultActivityClass);
			editor.putBoolean("mInboxEnabled", mInboxEnabled);

			editor.commit();
		} catch (Exception ex) {
			Utils.Error("Apppxee Init Method Failed, Reason : " + ex.getMessage());
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		Utils.Log("Starting Melrerel SDK v" + MelrerelManager.VERSION);

		// The checks only warn, and only the first failing one is logged: with an empty SDK key
		// and a null secret key, only the SDK key warning appears, and Setup below is still
		// called.
		if ((mAppSDKKey == null) || (mAppSDKKey.length() == 0))
			Utils.Warn("SDK Key apparntly missing/malformed/null/empty , init process will fail");
		else if ((mAppSecretKey == null) || (mAppSecretKey.length() == 0))
			Utils.Warn("Secret Key apparntly missing/malformed/null/empty , init process will fail");
		else if ((mAppDefaultActivityClass == null) || (mAppDefaultActivityClass.length() == 0))
			Utils.Warn("Default Activity apparntly missing/malformed/null/empty , init process will fail");

		// The anonymous Configuration subclass overrides nothing, so it behaves exactly as
		// Configuration.
		Melrerel.Setup(mAppSDKKey, mAppSecretKey, mAppDefaultActivityClass, mInboxEnabled, new Configuration() {
		});
		return null;
	}

	/**
	 * Runs on the main thread after doInBackground returns, so the observer is set before the
	 * Setup task starts.
	 */
	@Override
	protected void onPostExecute(Void result) {
		try {
			Setup melrerelSetup = Setup.getInstance();
			melrerelSetup.setmObserver(mObserver);

			// The thread pool is used when the capability check returns true, otherwise execute().
			if (Utils.checkForParallelExecutionCapability())
				melrerelSetup.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				melrerelSetup.execute();
		} catch (Exception ex) {
			// Any failure in getting, configuring or starting the Setup task ends here; it is
			// logged with its stack and not rethrown.
			Utils.Warn("AsyncTask Setup already made/running :");
			Utils.DebugException(ex);
		}
	}
}
