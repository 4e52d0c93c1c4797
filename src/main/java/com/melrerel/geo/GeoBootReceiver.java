/*
 * Ignores broadcasts other than boot-completed; on boot-completed it starts the
 * MelrerelGeofencingManager service with the BOOT_COMPLETE action.
 */
package com.melrerel.geo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * After the device boots, has MelrerelGeofencingManager register the stored regions again.
 */
public class GeoBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The constant is compared against the action, so an intent with a null action is ignored
        // instead of throwing.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Intent bootIntent = new Intent(context, MelrerelGeofencingManager.class);
            bootIntent.setAction(MelrerelGeofencingManager.BOOT_COMPLETE);
            context.startService(bootIntent);
        }
    }
}
