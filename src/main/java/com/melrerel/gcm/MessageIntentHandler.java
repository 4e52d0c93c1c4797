/*
 * Builds and shows the notification for a received push's data Bundle. It gives the SDK a context
 * if it has none and drops the push when push is opted out. Otherwise it packs the data, a message
 * id and any stored opening activity into an intent for PushOpenIntentService, fills in the title
 * and dynamic text, and hands everything to one of four NotificationBuilder methods.
 */
package com.melrerel.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melrerel.MelrerelManager;
import com.melrerel.push.PushOpenIntentService;
import com.melrerel.push.actions.PushActions;
import com.melrerel.push.notificationbuilder.NotificationBuilder;
import com.melrerel.utils.Utils;

/**
 * Turns a received push into a notification whose tap runs PushOpenIntentService. The push's
 * title, text and sound come in the "title", "message" and "sound" keys.
 */
public class MessageIntentHandler {

    private static final String TITLE_KEY = "title";
    private static final String MESSAGE_KEY = "message";
    private static final String SOUND_KEY = "sound";
    private static final String RICH_PUSH_KEY = "apx_rp";

    public static void extractMessageAndHandle(Context context, Bundle data) {
        // A push can start a fresh process, where the SDK has no context yet.
        if (MelrerelManager.getmContext() == null) {
            MelrerelManager.setmContext(context.getApplicationContext());
        }

        // When push is off the method returns here, so no intent is built and nothing is shown.
        if (!MelrerelManager.isPushEnabled()) {
            Utils.Log("Push is opted out, notification not shown");
            return;
        }

        Intent intent = new Intent(context, PushOpenIntentService.class);
        // All push keys are copied into the intent, so PushOpenIntentService sees the same data
        // when the notification is tapped.
        intent.putExtras(data);

        // A push whose id cannot be read still gets a notification, under id 0.
        long messageId = 0;
        try {
            messageId = PushOpenIntentService.getMessageId(intent);
        } catch (Exception e) {
            Utils.Warn("Push without a message id : " + e.getMessage());
        }
        // The id is stored back as a long under "messageId", so it is there in the intent whether
        // it was read or defaulted.
        intent.putExtra("messageId", messageId);

        String pushOpenActivity = context.getSharedPreferences("melrerel_pref", Context.MODE_PRIVATE).getString("mPushOpenActivity", null);
        // The extra is added only when an opening activity was stored; otherwise the intent
        // carries none.
        if (pushOpenActivity != null) {
            intent.putExtra(PushOpenIntentService.PUSH_OPEN_CLASS_NAME_EXTRA_KEY, pushOpenActivity);
        }

        PushActions.checkActionsInIntentExtras(intent);

        String title = data.getString(TITLE_KEY);
        if (title == null) {
            // A push without "title" uses the app's name, so the notification never has a null
            // title.
            title = MelrerelManager.getAppName();
        }
        // Dynamic text is filled here once, so every builder shows it resolved.
        String message = Utils.checkForDynamicText(data.getString(MESSAGE_KEY));
        // Sound and rich push may be null; the sound is passed on unchanged.
        String sound = data.getString(SOUND_KEY);
        String richPush = data.getString(RICH_PUSH_KEY);
        NotificationBuilder.PushStyle style = MelrerelManager.getPushStyle();

        // The first match wins: a custom builder beats everything, a non-empty "apx_rp" comes
        // next, then any style other than NONE, else the plain notification. For example, with no
        // custom builder, a push with "apx_rp" set goes to SendCustomNotification even when a
        // style is set.
        if (MelrerelManager.getCustomPushBuilder() != null) {
            NotificationBuilder.BuildAndSendFullCustomNotification(context, messageId, title, null, message, sound, intent);
        } else if (richPush != null && richPush.length() > 0) {
            NotificationBuilder.SendCustomNotification(context, messageId, title, null, message, sound, intent);
        } else if (style != NotificationBuilder.PushStyle.NONE) {
            NotificationBuilder.SendStyledNotification(context, messageId, title, null, message, sound, intent, style);
        } else {
            NotificationBuilder.SendNotification(context, messageId, title, null, message, sound, intent);
        }
    }
}
