/*
 * Hands the data bundle of each received GCM message, with this service as context, to
 * MessageIntentHandler; the sender is ignored.
 */
package com.melrerel.gcm;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

public class MelrerelGcmListenerService extends GcmListenerService
{
    @Override
    public void onMessageReceived(String from, Bundle data) {
        MessageIntentHandler.extractMessageAndHandle(this, data);
    }
}
