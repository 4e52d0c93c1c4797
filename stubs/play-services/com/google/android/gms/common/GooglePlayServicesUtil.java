// Stand-in for Google Play Services: this host always has the services available.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS, unlike Play Services, which reports the device's actual state.
        return ConnectionResult.SUCCESS;
    }
}
