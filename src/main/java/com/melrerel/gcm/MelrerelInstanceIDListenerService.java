/*
 * Reacts to instance ID token refreshes by calling Melrerel.OptOut with PUSH and true on a new
 * background thread. The callback therefore returns at once instead of waiting for that call, and
 * the thread is neither joined nor kept.
 */
package com.melrerel.gcm;

import android.util.Log;

import com.melrerel.Melrerel;
import com.google.android.gms.iid.InstanceIDListenerService;

public class MelrerelInstanceIDListenerService extends InstanceIDListenerService
{
    private static final String TAG = "ApxInstanceIDListener";

    @Override
    public void onTokenRefresh() {
        Log.d(TAG, "onTokenRefresh() Called ");

        final Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                Melrerel.OptOut(Melrerel.OptOutValues.PUSH, true);
            }
        };

        thread.start();
    }
}
