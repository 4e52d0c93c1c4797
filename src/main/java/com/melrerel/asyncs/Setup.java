package com.melrerel.asyncs;

import android.os.AsyncTask;

import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;
import com.melrerel.MelrerelObserver;
import com.melrerel.utils.Utils;
import com.google.android.gms.iid.InstanceID;

/**
 * The one start of the SDK in a process: app configuration, push token, device registration and
 * the activation report, then the observer is told. Being an AsyncTask, it runs only once.
 */
public class Setup extends AsyncTask<Void, Void, Boolean> {

	/**
	 * One task per process. Since an AsyncTask runs only once, later getInstance calls return the
	 * same task.
	 */
	private static Setup instance;

	private MelrerelObserver mObserver;

	private Setup() {
	}

	public static synchronized Setup getInstance() {
		if (instance == null) {
			instance = new Setup();
		}
		return instance;
	}

	public MelrerelObserver getmObserver() {
		return mObserver;
	}

	public void setmObserver(MelrerelObserver observer) {
		mObserver = observer;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			// A failed configuration fetch is logged, and registration goes ahead anyway.
			if (!MelrerelManager.getServerApplicationConfiguration_V3()) {
				Utils.Error("Setup : No AppConfig from Melrerel Server");
			}

			// The token is got the way OptOut gets one; without it the device registers with no token.
			String token = null;
			try {
				token = InstanceID.getInstance(MelrerelManager.getmContext()).getToken(MelrerelManager.getSenderId(), "GCM", null);
			} catch (Exception e) {
				Utils.Error("Setup : Could not get a push token, Exception = " + e.getMessage());
			}

			// The stored outcome is what Melrerel.isReady() reads.
			boolean registered = MelrerelManager.getClient().registerDevice_V3(token);
			MelrerelManager.setConfiguration(MelrerelManager.REGISTERED_ON_MELREREL, registered);
			if (registered) {
				// Activation is reported only after a successful registration.
				MelrerelManager.reportApplicationActive_V3();
			} else {
				Utils.Error("Setup : Registration to Melrerel Failed");
			}
		} catch (Exception e) {
			Utils.Error("Setup Failed, Reason : " + e.getMessage());
			Utils.DebugException(e);
		}
		// Returned even after an exception, so the observer is always told, with what isReady
		// answers.
		return Melrerel.isReady();
	}

	@Override
	protected void onPostExecute(Boolean ready) {
		// With no observer set, the outcome is only stored.
		if (mObserver != null) {
			mObserver.onRegistrationCompleted(ready);
		}
	}
}
