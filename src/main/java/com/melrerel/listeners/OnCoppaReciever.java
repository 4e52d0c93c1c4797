/*
 * Turns a broadcast into a local notification whose tap is routed through PushOpenIntentService,
 * handing it the activity class name from the coppa_screen extra and the coppa_link value.
 * Exceptions, such as the one from a broadcast with no extras bundle, are caught and printed so
 * they don't escape onReceive.
 */
package com.melrerel.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melrerel.push.PushOpenIntentService;
import com.melrerel.push.notificationbuilder.NotificationBuilder;
import com.melrerel.utils.Utils;

public class OnCoppaReciever extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try
		{
		Utils.Debug("Time zone CoPPA WillShow");
		Bundle bundle = intent.getExtras();
		// Traced through PushOpenIntentService: this intent has no collapse_key, so no open is
		// reported, and with no apx_ extras a missing or unloadable coppa_screen class falls back
		// to the app's launcher activity.
		String coppaActivityName = bundle.getString("coppa_screen");
		// A tap opens the coppa_screen activity through PushOpenIntentService, as a push does.
		Intent coppaIntent = new Intent(context, PushOpenIntentService.class);
		coppaIntent.putExtra(PushOpenIntentService.PUSH_OPEN_CLASS_NAME_EXTRA_KEY, coppaActivityName);
		coppaIntent.putExtra("coppa_link", bundle.getString("coppa_link"));
		NotificationBuilder.SendNotification(context, 0L, "CoPPA Alert", "CoPPA Alert", "Multiple messaging service was requested via the App. Info is collected for it with no other purposes. Device settings allows you to stop it. See privacy link inside the app", null, coppaIntent);
		
		}catch(Exception e){e.printStackTrace();}
	}

}
