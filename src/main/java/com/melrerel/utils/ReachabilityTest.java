/*
 * Tries to open a TCP connection to a host and port on a background thread with a 5-second limit.
 * On the main thread it then calls the callback's passed or failed method.
 */
package com.melrerel.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Checks off the main thread whether a host answers on a port, then calls back on the main
 * thread.
 */
public class ReachabilityTest extends AsyncTask<Void, Void, Boolean> {

	public interface Callback {
		/**
		 * onPostExecute ignores both return values.
		 */
		boolean onReachabilityTestPassed();

		boolean onReachabilityTestFailed();
	}

	private static final int CONNECT_TIMEOUT_MILLIS = 5000;

	private final String mHost;
	private final int mPort;
	private final Callback mCallback;

	public ReachabilityTest(Context context, String host, int port, Callback callback) {
		mHost = host;
		mPort = port;
		mCallback = callback;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Socket socket = new Socket();
		try {
			// Returns true as soon as the connection opens; an unknown host, a refusal or the 5000
			// ms timeout all go to the catch and give false.
			socket.connect(new InetSocketAddress(mHost, mPort), CONNECT_TIMEOUT_MILLIS);
			return true;
		} catch (Exception e) {
			Utils.Debug("ReachabilityTest : " + mHost + ":" + mPort + " not reachable, " + e.getMessage());
			return false;
		} finally {
			// The socket is closed on both paths, and an error while closing does not change the
			// result.
			try {
				socket.close();
			} catch (Exception e) {
				Utils.DebugException(e);
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean reachable) {
		if (reachable) {
			mCallback.onReachabilityTestPassed();
		} else {
			mCallback.onReachabilityTestFailed();
		}
	}
}
