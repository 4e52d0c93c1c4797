// Stand-in for Google Play Services: the push service calls onTokenRefresh when tokens change.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class InstanceIDListenerService extends Service {

    /**
     * Nothing calls this in the stub; the real service calls it when tokens must be refreshed.
     */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
