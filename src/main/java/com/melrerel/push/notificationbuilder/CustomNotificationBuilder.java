package com.melrerel.push.notificationbuilder;

import android.app.Notification;
import android.net.Uri;

/**
 * An app's own notification layout, set with MelrerelManager.setCustomPushBuilder. The app fills
 * in the fields; ids left at -1 are unset, and the layout with its subject and message ids is
 * required.
 */
public class CustomNotificationBuilder {

	public int layout = -1;
	public int layoutSubjectId = -1;
	public int layoutMessageId = -1;
	public int layoutIconId = -1;
	public int layoutIconDrawableId = -1;
	public int statusBarIconDrawableId = -1;
	/**
	 * Left null unless the app sets a sound of its own.
	 */
	public Uri soundUri = null;
	public int pushPriority = Notification.PRIORITY_DEFAULT;
}
