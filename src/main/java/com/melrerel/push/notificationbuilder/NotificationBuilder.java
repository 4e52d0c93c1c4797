package com.melrerel.push.notificationbuilder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;

import com.melrerel.MelrerelManager;
import com.melrerel.R;
import com.melrerel.push.notificationqueue.NotificationPriorityQueue;
import com.melrerel.utils.Utils;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class NotificationBuilder {
	
	/**
	 * Selects how SendStyledNotification expands the notification. NONE falls to the default
	 * switch branch, which leaves a plain notification.
	 */
	public enum PushStyle{
		NONE,
		BIG_PICTURE_STYLE,
		BIG_TEXT_STYLE
	}
	
	public static PushStyle getStyleNone() {
		return PushStyle.NONE;
	}

	public static PushStyle getStyleBigText() {
		return PushStyle.BIG_TEXT_STYLE;
	}

	public static PushStyle getStyleBigPicture() {
		return PushStyle.BIG_PICTURE_STYLE;
	}

	/**
	 * First link of a fallback chain. A missing or incomplete custom builder, or any exception
	 * here, hands off to SendCustomNotification, which in turn falls back to SendNotification.
	 */
	@SuppressLint("NewApi")
	public static void BuildAndSendFullCustomNotification(Context ctx,long id,String title,
			String tickerText,String description,String soundResource,Intent intent){

		try {
			Utils.Log("BuildAndSendFullCustomNotification() Called");
			
			// The layout and its subject and message view IDs use -1 to mean "not set". Any of
			// them unset means no usable custom view.
			CustomNotificationBuilder customBuilder = MelrerelManager.getCustomPushBuilder();
			
			//No Builder Object OR Any Of The parameters are missing
			if (customBuilder == null || customBuilder.layout == -1 || customBuilder.layoutSubjectId==-1 || customBuilder.layoutMessageId==-1){


				if(customBuilder==null){
					Utils.Error("BuildAndSendFullCustomNotification() : No CustomPushBuilder Object");
				}

				if (customBuilder!= null && customBuilder.layout == -1){
					Utils.Error("BuildAndSendFullCustomNotification() : No XML Layout supplied for Custom Push set by User");
				}
				if (customBuilder!= null && customBuilder.layoutSubjectId==-1){
					Utils.Error("BuildAndSendFullCustomNotification() : No Subject Layout ID supplied for Custom Push set by User");
				}
				if (customBuilder!= null && customBuilder.layoutMessageId==-1){
					Utils.Error("BuildAndSendFullCustomNotification() : No Layout Message ID  supplied for Custom Push set by User");
				}

				Utils.Warn("BuildAndSendFullCustomNotification() : Missing/Malformed Custom Push Builder Supplied, Using SDK");

				// The long id is narrowed to int here and in every notify and PendingIntent call.
				// For example, 4294967297L becomes 1, so ids that differ only above 32 bits
				// collide.
				SendCustomNotification(ctx, (int)id, title, tickerText, description, soundResource, intent);

				return; //terminate method, jump out
			}
			
			String pkgName = "";
			if(ctx!=null){
			 pkgName = ctx.getPackageName();
			}
			RemoteViews remoteViews = new RemoteViews(pkgName, customBuilder.layout);
	        
	        // Request code (int)id with FLAG_UPDATE_CURRENT reuses the PendingIntent of an earlier
	        // notification with the same id and intent. Its extras are overwritten with this
	        // intent's extras.
	        intent.putExtra("OPENED_FROM_NOTIFICATION", true);
			PendingIntent contentIntent = PendingIntent.getService(ctx, (int)id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        remoteViews.setTextViewText(customBuilder.layoutSubjectId, title); //set the subject with the desired text
	        remoteViews.setTextViewText(customBuilder.layoutMessageId, description); //set the message content
	        
	        //Icon & Icon Layout must be supplied
	        if (customBuilder.layoutIconId != -1 && customBuilder.layoutIconDrawableId != -1){
	        	// The icon is set only when both the view ID and the drawable are given; otherwise
	        	// the layout's own content stays.
	        	remoteViews.setImageViewResource(customBuilder.layoutIconId, customBuilder.layoutIconDrawableId);
	        }else{
	        	Utils.Warn("BuildAndSendFullCustomNotification() : Missing Icon & Icon Layout");
	        }
	        
	        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
	        View customView = inflater.inflate(customBuilder.layout,null);
	        customView.getLayoutParams();
	        
	        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)//create a builder for the notification
			.setWhen(System.currentTimeMillis())
			.setContentText(description)
			.setTicker(tickerText)
			.setAutoCancel(true)
			.setContentIntent(contentIntent)
			.setContent(remoteViews);
	        
	        // With -1 no small icon is set. The build can then fail, and the catch below falls
	        // back to the SDK layout.
	        if (customBuilder.statusBarIconDrawableId != -1){
	        	builder.setSmallIcon(customBuilder.statusBarIconDrawableId);
	        }else{
	        	//mandatory param missing
	        	Utils.Warn("BuildAndSendFullCustomNotification() : Missing Icon For Status Bar");
	        }
	        
	        //Do we have a sound ? 
	        Uri path = null;
	    	//check if a custom notification sound was set to play
	    	if(customBuilder.soundUri != null && MelrerelManager.isSoundEnabled()){
		        // A sound URI on the custom builder wins over the payload's sound resource. With
		        // sound disabled, neither is used.
		        builder.setSound(customBuilder.soundUri);
	    	} else if(customBuilder.soundUri == null && MelrerelManager.isSoundEnabled()){
	    		Utils.Debug("BuildAndSendFullCustomNotification() : No Sound URI in object");
				if(soundResource != null){
					soundResource = soundResource.toLowerCase();
					if(soundResource.contains(".")){
						soundResource = soundResource.substring(0, soundResource.lastIndexOf('.')).toLowerCase();
					}
					path = Uri.parse("android.resource://"+ctx.getPackageName()+"/raw/"+soundResource);
					builder.setSound(path);
				}
	    	}
	    	
	    	NotificationManager notificationmanager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification ntf = builder.build(); //make a notification out of the builder
	    	Utils.Log("BuildAndSendFullCustomNotification() Created Notification");
	    	if(MelrerelManager.isVibrateEnabled()){
				// Vibration is OR'd into the defaults after build, so it is added to whatever
				// defaults the builder produced.
				ntf.defaults |= Notification.DEFAULT_VIBRATE; //set notification to vibrate default
	    	}
	   
	    	//Use the custom view for the expanded notification as well
	        ntf.bigContentView = remoteViews;
	        // The builder's value is copied as is, with no range check against the Notification
	        // priority constants.
	        ntf.priority = customBuilder.pushPriority;
	        
	        fireNotification((int)id, notificationmanager, ntf);
	        Utils.Log("BuildAndSendFullCustomNotification() Fired Notification,ID:" + id);

		}
		catch (Exception ex){
			//something bad has occurred, fall back to the SDK custom push
			Utils.Error("Error in Building BuildAndSendFullCustomNotification , exception : ");
			Utils.DebugException(ex);
			// Any failure above, including a null context or intent, ends up here.
			SendCustomNotification(ctx, (int)id, title, tickerText, description, soundResource, intent);
		}
		
	}
	
	/**
	 * Renders the SDK's default custom layout, then applies what the optional rich push JSON in
	 * the "apx_rp" extra asks for. Any uncaught failure falls back to SendNotification.
	 */
	@SuppressLint("DefaultLocale")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void SendCustomNotification(Context ctx,long id,String title,String tickerText,String description,String soundResource,Intent intent){

		try {


			String pkgName = ctx.getPackageName();



			// Defaults kept when the payload has no "height" or "noLines".
			int height = 100;
			int lines = 1;
			String background = "";
			String iconLink = "";
			String subject = "";
			String desc = "";
			String subjectColor = "";
			String descColor = "";

			Bundle extras;
			extras= intent.getExtras();

			Utils.Debug("SendCustomNotification : id=" + id);
			Utils.Debug("SendCustomNotification : title=" + title);
			Utils.Debug("SendCustomNotification : tickerText=" + tickerText);
			Utils.Debug("SendCustomNotification : description=" + description);
			// A null extras bundle throws here. The outer catch then sends a regular push.
			Utils.Debug("SendCustomNotification : extras=" + extras.toString());


			// The subject and message are first set from the arguments, so they stay if the rich
			// payload is missing or broken.
			RemoteViews remoteViews = new RemoteViews(pkgName, R.layout.melrerel_default_custom_push);


			//create a pending intent using the notifications intent
	        intent.putExtra("OPENED_FROM_NOTIFICATION", true);
	        PendingIntent contentIntent = PendingIntent.getService(ctx, (int)id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

	        remoteViews.setTextViewText(R.id.melrerel_default_push_subject, title); //set the subject with the desired text
	        remoteViews.setTextViewText(R.id.melrerel_default_push_message, description); //set the message content
	        
	        // The hour shown is the device's time at build, in the user's 12/24-hour format.
	        Date deviceNow = new Date();

	        DateFormat df = android.text.format.DateFormat.getTimeFormat(ctx);
	        remoteViews.setTextViewText(R.id.melrerel_default_push_hour, df.format(deviceNow));
	        
	        if (ctx != null) {
	        
	        String richPushJSONPayload = extras.getString("apx_rp");
	        
	        // Bundle.getLong returns 0 when "messageId" is absent, so that is stored as the
	        // payload id.
	        MelrerelManager.setIdFromPayload(extras.getLong("messageId"));
	        Utils.Log("SendCustomNotification : idFromPayload=" + MelrerelManager.getIdFromPayload());
			Utils.Log("richPushJSONPayload : " + richPushJSONPayload);
			
			// This only logs. Parsing is still attempted, and a missing or empty payload makes
			// JSONObject throw JSONException, caught below, leaving the default layout.
			if (richPushJSONPayload == null || richPushJSONPayload.equalsIgnoreCase("")){
				Utils.Log("Payload does not contain RichPush payload");
				
			}
			
			try {
				
				JSONObject richPushPayload = new JSONObject(richPushJSONPayload == null ? "" : richPushJSONPayload);
				
				
				
				// Each payload field sits in its own try, so a missing or malformed key skips only
				// that field, never the ones after it.
				try {
					background = richPushPayload.getString("background");
					Utils.Log("Push Background Set : " + background);
					
					//In case the background is set to a color instead of an image
			        try {
			        	// Color.parseColor throws IllegalArgumentException for anything that is
			        	// not a color. The catch then treats the value as an image link.
			        	int color = Color.parseColor(background.toUpperCase());
			        	remoteViews.setInt(R.id.melrerel_default_push_image, "setBackgroundColor", color);
			        }
			        catch(Exception eColorBackground){
			        	Utils.Log("Push Background Exception : " + eColorBackground.toString());
			        	//In case the background set is an image and not a color
						if(background.contains("http://") || background.contains("www")){
							remoteViews.setImageViewUri(R.id.melrerel_default_push_image, Uri.parse(""));
							remoteViews.setImageViewBitmap(R.id.melrerel_default_push_image,  Utils.getImageBitmap(background));
						}
			        }
				}
				catch(Exception eBackground){
					Utils.Warn("Push Background Exception (Missing/Invalid) : " + eBackground.toString());
					Utils.DebugException(eBackground);
				}
				
				try{
					iconLink = richPushPayload.getString("icon");
					Utils.Log("Push Icon Set : " + iconLink);
					
					//In case the parameter exists but is empty
					if(iconLink.length()==0){
						// An empty "icon" keeps the layout's default icon; only a missing or
						// failing one switches to the app icon.
						Utils.Log("Push Icon Link came empty : ");

					}else{


						MelrerelManager.createIconImageForNotification(remoteViews,iconLink);

					}
				}catch (Exception eIcon){
					Utils.Warn("Push Icon Exception (Missing/Invalid) : " + eIcon.toString());
					Utils.DebugException(eIcon);

					//If the icon is missing or invalid, use the app Icon
					Drawable icon = ctx.getPackageManager().getApplicationIcon(ctx.getPackageName());
					remoteViews.setImageViewBitmap(R.id.melrerel_default_push_icon, Utils.drawableToBitmap(icon));


				}
				
				try{
					
					subject = richPushPayload.getJSONObject("Subject").getString("text");
					subject = Utils.checkForDynamicText(subject);
					Utils.Log("Push Subject JSON Set : " + subject);
					
					//In case the parameter exists but is empty
					if(subject.length()==0){
						// An empty subject text falls back to the title argument.
						remoteViews.setTextViewText(R.id.melrerel_default_push_subject,title);
					}else{
						remoteViews.setTextViewText(R.id.melrerel_default_push_subject, subject);
					}
				}catch(Exception eSubject){
					Utils.Warn("Push Subject JSON Exception (Missing/Currpot) : " + eSubject.toString());
					Utils.DebugException(eSubject);
				}
				try{
					
					// "size" is a string in the payload, such as "14.5". setTextSize takes it in
					// scaled pixels.
					float size = Float.parseFloat(richPushPayload.getJSONObject("Subject").getString("size"));
					remoteViews.setFloat(R.id.melrerel_default_push_subject, "setTextSize", size);
				}catch(Exception exSub){
					Utils.Warn("textView Subject Size Exception (Missing/Invalid)  : " + exSub.toString());
				}
				try{
					
					float size = Float.parseFloat(richPushPayload.getJSONObject("Desc").getString("size"));
					remoteViews.setFloat(R.id.melrerel_default_push_message, "setTextSize", size);
				}catch(Exception exDescSize){
					Utils.Warn("textView Body Size Exception (Missing/Currpot) : " + exDescSize.toString());
				}
				try{
					// Replaces the description argument only when "Desc.text" is present. Unlike
					// the subject, an empty value is applied as is.
					desc = richPushPayload.getJSONObject("Desc").getString("text");
					desc = Utils.checkForDynamicText(desc);
					Utils.Log("Push Description JSON Set : " + desc);
			        remoteViews.setTextViewText(R.id.melrerel_default_push_message, desc); //set the message content

					
				}catch (Exception eDesc){
					Utils.Warn("Push Description JSON Exception (Missing/Currpot) : " + eDesc.toString());
					Utils.DebugException(eDesc);
				}
				
				try{
					
					subjectColor = richPushPayload.getJSONObject("Subject").getString("color");
					Utils.Log("Push Subject Color JSON Set : " + subjectColor);
					// Color strings follow Color.parseColor, e.g. "#FF0000" or "#80FF0000" with
					// alpha.
					remoteViews.setTextColor(R.id.melrerel_default_push_subject,Color.parseColor(subjectColor));
				}catch (Exception eSubColor){
					Utils.Warn("Push Subject Color JSON Exception (Missing/Invalid) : " + eSubColor.toString());
					Utils.DebugException(eSubColor);
				}
				try{
					
					descColor = richPushPayload.getJSONObject("Desc").getString("color");
					Utils.Log("Push Description Color JSON Set : " + descColor);
			        remoteViews.setTextColor(R.id.melrerel_default_push_message,Color.parseColor(descColor)); //set the message color
				}catch (Exception eDescColor){
					Utils.Warn("Push Description Color JSON Exception (Missing/Invalid) : " + eDescColor.toString());
					Utils.DebugException(eDescColor);
				}
				try{
					
					lines = richPushPayload.getInt("noLines");
					Utils.Log("Push Lines JSON Set : " + lines);
					
					
				}catch (Exception eLines){
					Utils.Warn("Push Lines JSON Exception (Missing/Invalid): " + eLines.toString());
					Utils.DebugException(eLines);
				}
				try{
					

					height = richPushPayload.getInt("height");
					Utils.Log("Push Height Set : " + height);
					
				}catch (Exception eHeight){
					Utils.Warn("Push Height Exception (Missing/Invalid): " + eHeight.toString());
					Utils.DebugException(eHeight);
				}

				Utils.Log("show CustomPush Success");

			}catch (JSONException je){
				Utils.Log("show CustomPush Failed (Missing/Invalid)");
				Utils.Debug(je.toString());
				Utils.DebugException(je);
			}
	        
	        }
	         
			// Same sound name rule as in BuildAndSendFullCustomNotification. The path stays null
			// when sound is disabled or no resource was given.
			Uri path = null;

			//check if a custom notification sound was set to play
			if(MelrerelManager.isSoundEnabled())
			{
				if(soundResource != null){
					soundResource = soundResource.toLowerCase();
					if(soundResource.contains(".")){
						soundResource = soundResource.substring(0, soundResource.lastIndexOf('.')).toLowerCase();
					}
					path = Uri.parse("android.resource://"+ctx.getPackageName()+"/raw/"+soundResource);
				}
			}
			
			try{
			
				
				NotificationCompat.Builder builder=null;
				Notification ntf=null;
				
				// The custom small icon, else the app icon.
				int notificationIconId = getNotificationIcon(ctx);
				
				
				builder = new NotificationCompat.Builder(ctx)//create a builder for the notification
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(notificationIconId)
				.setContentText(description)
				.setTicker(tickerText)
				.setAutoCancel(true)
				.setContentIntent(contentIntent)
				.setContent(remoteViews);//set the builders view to be the remoteviews item we created
					
					
					if(path!=null){
						builder.setSound(path);
					}
					
					NotificationManager notificationmanager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
					ntf = builder.build();
					
					if(MelrerelManager.isVibrateEnabled()){
						ntf.defaults |= Notification.DEFAULT_VIBRATE; //set notification to vibrate default
					}
				
			
				// On API 16 and later the custom view is also used as the expanded view, with top
				// priority. Older releases get it as the collapsed content only.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
					
					ntf.bigContentView = remoteViews;
					builder.setStyle(new NotificationCompat.BigTextStyle()
				    .setSummaryText(description));
					ntf.priority = Notification.PRIORITY_MAX;
				}else{
					ntf.contentView = remoteViews;
				}
				Utils.Log("SendCustomNotification : About to show Push Notification with ID = " + id);
				fireNotification((int)id, notificationmanager, ntf);
				}catch(Exception ePostFail){
					//If posting was a failure , call the normal one instead
					Utils.Error("Failed Custom Push Posting (Failed in Building Notification): " + ePostFail.toString());
					Utils.Log("Switching to Regular Push");
					
					// A failure while building or posting falls back to a regular push with the
					// same id, so only one notification ends up shown.
					SendNotification(ctx, (int)id, title, tickerText, description, soundResource, intent);
				}
			}
			catch (Exception e){
				//If posting was a failure , call the normal one instead
				Utils.Error("Failed Custom Push Posting (Failed in Payload Reading) : " + e.toString());
				Utils.Log("Switching to Regular Push");
				SendNotification(ctx, (int)id, title, tickerText, description, soundResource, intent);
			}

	}

		/**
		 * -1 from getSmallIconResourceId means no custom icon was set.
		 */
		private static int getNotificationIcon(Context ctx) {
		    
			//Set the app's Icon as the default one
			int appIconId = ctx.getApplicationInfo().icon;
			
			
			//If a custom Icon was set, then use it
			int customIcon= MelrerelManager.getSmallIconResourceId();
			int notificationIconId; 
			if(customIcon!=-1){
				notificationIconId = customIcon;
			}else{
				notificationIconId = appIconId;
			}
		    
			return notificationIconId;
		}
	
	
	/**
	 * Posts the notification. When a display limit is set, it first evicts the lowest entry of the
	 * priority queue so the number shown stays within the limit.
	 */
	private static void fireNotification(long id, NotificationManager notificationmanager, Notification ntf) {
		// Fire notification, check if you display only so many push msgs back
		Long numOfPushMsgsToDisplay = MelrerelManager.getNumOfPushNotificationsToDisplay();
		Utils.Log("About to fire notification " + id + " to the Notification Manager");
		//If the number of push msgs to display is not limited, then post regularly
		if (numOfPushMsgsToDisplay.toString().equalsIgnoreCase("-1")){
			// The limit -1 means unlimited. It is compared as a string, so an unboxed null limit
			// would throw. notify replaces any shown notification with the same int id.
			notificationmanager.notify((int)id, ntf); //send the notification to the notification manager with the int id,will replace old notification if exists
			Utils.Log("Finished firing notification " + id + " to the Notification Manager , no limit mode");
		}else{
			//Otherwise manage the Queue
			NotificationPriorityQueue queueManager = NotificationPriorityQueue.getInstance();
			// Whether full or not, the id is queued before notify. When full, the bottom entry is
			// cancelled first so the queue never grows past its limit.
			if (!queueManager.isNotificationQueueFull()){
				queueManager.addNotificationToQueue(id);
				notificationmanager.notify((int)id, ntf); //send the notification to the notification manager with the int id,will replace old notification if exists
			}else{
				//Queue is full, remove the bottom notification before adding the new one
				queueManager.removeBottomOfQueue(notificationmanager);
				queueManager.addNotificationToQueue(id);
				notificationmanager.notify((int)id, ntf); //send the notification to the notification manager with the int id,will replace old notification if exists
			}
			Utils.Log("Finished firing notification " + id + " to the Notification Manager under last X msgs");
		}
	}
	
	//Return a push notification using the right style parameter selected by user/developer
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void SendStyledNotification(Context ctx,long id,String title,String tickerText,String description,String soundResource,Intent intent,PushStyle style){
		
		// Any failure, including a null intent or extras, falls back to SendNotification at the
		// bottom.
		try{

			Utils.Debug("SendStyledNotification() Called");
			
			if(ctx!=null){
			Bundle extras;

			extras= intent.getExtras();

			Utils.Debug("SendStyledNotification : id=" + id);
			Utils.Debug("SendStyledNotification : title=" + title);
			Utils.Debug("SendStyledNotification : tickerText=" + tickerText);
			Utils.Debug("SendStyledNotification : description=" + description);
			Utils.Debug("SendStyledNotification : extras=" + extras.toString());

			//create a pending intent using the notifications intent
	        intent.putExtra("OPENED_FROM_NOTIFICATION", true);
	        // Same PendingIntent rule as the other builders: one per (int)id, extras updated in
	        // place.
	        PendingIntent contentIntent = PendingIntent.getService(ctx, (int)id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

	        //Keep the message ID carried in the payload
	        MelrerelManager.setIdFromPayload(extras.getLong("messageId"));

	        // Bundle.getLong gives 0 when "messageId" is absent.
	        Utils.Log("SendStyledNotification : idFromPayload=" + MelrerelManager.getIdFromPayload());
			
			Uri path = null;
			if(MelrerelManager.isSoundEnabled())
			{
				if(soundResource != null){
					soundResource = soundResource.toLowerCase();
					if(soundResource.contains(".")){
						soundResource = soundResource.substring(0, soundResource.lastIndexOf('.')).toLowerCase();
					}
					path = Uri.parse("android.resource://"+ctx.getPackageName()+"/raw/"+soundResource);
				}
			}
			
			try{
		        // The SDK icon is set first and replaced by a configured small icon below.
		        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx).setWhen(System.currentTimeMillis())
		        		.setSmallIcon(R.drawable.melrerel_default_icon)
		        		.setContentText(description)
		        		.setContentTitle(title)
		        		.setTicker(tickerText)
		        		.setAutoCancel(true)
		        		.setContentIntent(contentIntent);
			        if(builder!=null){
			         Utils.Debug("NotificationCompat Builder is online");
			        }else{
			         Utils.Warn("NotificationCompat Builder is offline");
			        }
			        
			        if(path !=null && builder!=null){
			        	builder.setSound(path);
			        }
			        
			        if (MelrerelManager.getSmallIconResourceId()!=-1){
			        	builder.setSmallIcon(MelrerelManager.getSmallIconResourceId());
			        }
			        
			        if (MelrerelManager.getLargeIconBitmap()!= null){
			        	builder.setLargeIcon(MelrerelManager.getLargeIconBitmap());
			        }
			        
			        // Expanded styles exist only from API 16. Below that the notification shows in
			        // its collapsed form with no style.
			        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				        switch (style){
				        case BIG_PICTURE_STYLE:
				        	//If no style was set, use a default one with the title
				        	if (MelrerelManager.getBigPictureStyle()==null){
				        		builder.setStyle(new NotificationCompat.BigPictureStyle()
				        		.setBigContentTitle(title));
				        	} else {
				        		builder.setStyle(MelrerelManager.getBigPictureStyle());
				        	}
				        		
				        	Utils.Log("SendStyledNotification : About to show BigPictureStyle Push Notification with ID = " + id);
							
				        	break;
				        case BIG_TEXT_STYLE:
				        	//If no style was set, use a default one with the title
				        	if (MelrerelManager.getBigTextStyle()==null){
				        		builder.setStyle(new NotificationCompat.BigTextStyle()
				        		.setBigContentTitle(title)
				        		.bigText(description));
				        	} else {
				        		// The configured style object is reused, and its big text is
				        		// overwritten with each new description.
				        		builder.setStyle(MelrerelManager.getBigTextStyle().bigText(description));
				        	}
				        	Utils.Log("SendStyledNotification : About to show BigTextStyle Push Notification with ID = " + id);
				        	break;
						default:
							break;
				        }
			        }
			        NotificationManager notificationmanager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			        
			        Notification ntf = builder.build();
			        
			        if(MelrerelManager.isVibrateEnabled()){
			        	ntf.defaults |= Notification.DEFAULT_VIBRATE; //set notification to vibrate default
			    	}
					
					// Styled pushes are always posted at maximum priority.
					ntf.priority = Notification.PRIORITY_MAX;
					fireNotification((int)id, notificationmanager, ntf);
				}catch(Exception ePostFail){
					//If posting was a failure , call the normal one instead
					Utils.Error("Failed Styled Push Posting (Failed in Building Notification): " + ePostFail.toString());
					ePostFail.printStackTrace();
					Utils.Log("Switching to Regular Push");
					// Building or posting failed. Resend as a regular push with the same id.
					SendNotification(ctx, (int)id, title, tickerText, description, soundResource, intent);
				}
				
			} //end of if context was valid
			else{
				Utils.Warn("Failed Styled Push Posting (Failed in Building Notification): Context is missing, will try Regular Push");
				// Without a context nothing can be built here, so SendNotification gets the null
				// context as is.
				SendNotification(ctx, (int)id, title, tickerText, description, soundResource, intent);
			}
		}
		catch(Exception eFail){
				Utils.Warn("Switching to Regular Push , Second attempt");
				// Catches failures outside the inner try, such as null extras.
				SendNotification(ctx, (int)id, title, tickerText, description, soundResource, intent);
		}
	}

	/**
	 * Last link of the fallback chain. It has no try, so any exception here reaches the caller.
	 */
	@SuppressLint("DefaultLocale")
	public static void SendNotification(Context ctx,long id,String title,String tickerText,String description,String soundResource,Intent intent) //this method builds a normal notification out of given information and a given smallicon 
	{
		Bundle extras;
		extras=intent.getExtras();

		Utils.Debug("SendNotification : id=" + id);
		Utils.Debug("SendNotification : title=" + title);
		Utils.Debug("SendNotification : tickerText=" + tickerText);
		Utils.Debug("SendNotification : description=" + description);
		Utils.Debug("SendNotification : extras=" + extras.toString());

		NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE); //get the notification manager
		
		long when = System.currentTimeMillis();
		String notificationTicker=tickerText;
		
		// Dynamic text is resolved for the shown description and for the ticker fallback, but not
		// for the title.
		String innerDescription = Utils.checkForDynamicText(description);
		
		if (notificationTicker ==null)
		{
			// A null ticker shows the resolved description instead.
			notificationTicker= innerDescription;
		}
		
		//Set the app's Icon as the default one
		int appIconId = ctx.getApplicationInfo().icon;
		
		
		//If a custom Icon was set, then use it
		int customIcon= MelrerelManager.getSmallIconResourceId();
		int notificationIconId; 
		if(customIcon!=-1){
			notificationIconId = customIcon;
		}else{
			notificationIconId = appIconId;
		}
		
		
		Notification notification = new Notification(notificationIconId,notificationTicker,when);// make a new notification
		// A unique action makes the intent differ from earlier ones. Since PendingIntent matching
		// compares the action, each call gets a new PendingIntent even with the same request code.
		intent.setAction(Long.toString(System.currentTimeMillis()));
		//create a pending intent using the notifications intent
		intent.putExtra("OPENED_FROM_NOTIFICATION", true);
		// As above, ids above the int range are narrowed, e.g. 2147483648L becomes -2147483648.
		PendingIntent contentIntent = PendingIntent.getService(ctx, (int)id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(ctx, title, innerDescription, contentIntent);//set the info for the notification
		
		
		//make it so we can cancel the notification and make it vibrate
		notification.flags |= Notification.FLAG_AUTO_CANCEL;//set notification to auto cancel
		
		if(MelrerelManager.isSoundEnabled())
		{

		//check if a custom notification sound was set to play
		if(soundResource != null){
			// Same name rule as elsewhere: "Chime.MP3" becomes raw/chime. The package comes from
			// MelrerelManager's context, not ctx.
			soundResource = soundResource.toLowerCase();
			if(soundResource.contains(".")){
				soundResource = soundResource.substring(0, soundResource.lastIndexOf('.')).toLowerCase();
			}
			notification.sound = Uri.parse("android.resource://"+MelrerelManager.getContext().getPackageName()+"/raw/"+soundResource);
		}
		}
		if(MelrerelManager.isVibrateEnabled()){
		notification.defaults |= Notification.DEFAULT_VIBRATE; //set notification to vibrate default
	}
		
		// The long id is passed unchanged. fireNotification narrows it to int for notify.
		fireNotification(id, notificationManager, notification);
	}
	
	
}
