/*
 * Holds the SDK's process-wide state in static fields and exposes it through static accessors.
 * That state covers the application context, settings kept in the app's private SharedPreferences
 * file, the server URL built from string resources, a lazily created REST client, notification
 * styling, and an inbox cache kept in an ORMLite database. Most getters read a key from the file
 * returned by getSharedPreferences(), so a context must be set first, through setmContext or
 * getSharedPreferences(Context). getMessages merges the local cache with messages fetched by the
 * client, writing each fetched message to the database and advancing the stored latestMessageID.
 * reportApplicationActive_V3 turns the stored start and stop stamps into a time-in-app figure and
 * keeps the server call's result as the ready flag.
 */
package com.melrerel;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.melrerel.connection.MelrerelClient;
import com.melrerel.exceptions.MelrerelClientException;
import com.melrerel.inbox.DatabaseHelper;
import com.melrerel.inbox.Message;
import com.melrerel.push.notificationbuilder.CustomNotificationBuilder;
import com.melrerel.push.notificationbuilder.NotificationBuilder;
import com.melrerel.utils.ObjectSerializer;
import com.melrerel.utils.Utils;
import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Nearly every member is static; the six Set...Enabled methods are instance methods, yet they only
 * write shared preferences, so any instance affects the same stored flags.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
@SuppressLint({"DefaultLocale", "UseSparseArrays"})
public class MelrerelManager {
	private static final String TAG = "MelrerelManager";
	// Reported as the SDK version by getAppClientVersion.
	public static final String VERSION = "2.7.2";
	public static final String INBOX_UPDATED = "MELREREL_INBOX_UPDATE";
	public static final String INBOX_STATUS = "MELREREL_INBOX_STATUS";

	public static final String REGISTERED_ON_MELREREL = "REGISTERED_ON_MELREREL";
	// These three values are only handed out by getConnectionTimeout, getMessageLoadTries and
	// getMessageLoadWait; nothing in this class applies them itself.
	private static final int CONNECTION_TIMEOUT = 10000;
	private static final int MESSAGE_LOAD_TRY_NUMBER = 100;
	private static final int MESSAGE_LOAD_TRY_WAIT = 10;
	// Starts as true; setDebug returns the old value so a caller can restore it later.
	private static boolean debug = true;
	// Kept only in memory; openMelrerelDefinedActivity reads its activity class from a preferences
	// file instead, not from these two fields.
	private static String pushOpenActivity = null;
	private static String widgetActivity = null;

	public static final String SHARED_PREFS_APP_VERSION_KEY = "registration_values_apv";
	public static final String SHARED_PREFS_SDK_VERSION_KEY = "registration_values_apcv";

    // Static holders with no default; they stay null until a setter is called and are shared by
    // every notification built in the process.
    private static NotificationCompat.BigPictureStyle bigPictureStyle = null;
    public static NotificationCompat.BigPictureStyle getBigPictureStyle() {
        return bigPictureStyle;
    }

    public static void setBigPictureStyle(NotificationCompat.BigPictureStyle bigPictureStyle) {
        MelrerelManager.bigPictureStyle = bigPictureStyle;
    }

    private static NotificationCompat.BigTextStyle bigTextStyle = null;
    public static NotificationCompat.BigTextStyle getBigTextStyle() {
        return bigTextStyle;
    }
    public static void setBigTextStyle(NotificationCompat.BigTextStyle bigTextStyle) {
        MelrerelManager.bigTextStyle = bigTextStyle;
    }

    // Backs every preferences getter; getSharedPreferences(Context) overwrites it on each call,
    // even with null.
    public static Context mContext;
	// Must be assigned before getServerApplicationConfiguration_V3 is called, since that method
	// dereferences it directly.
	public static Configuration melrerelConfiguration;
	// Created on the first getClient call and replaceable with setClient.
	private static MelrerelClient melrerelRestClient;
	static HashMap<String, Integer> layoutResources = new HashMap<String, Integer>();
	// Plain holder set and read through setIdFromPayload and getIdFromPayload.
	private static long idFromPayload;

	// Both prefixes already end in "://", so they are prepended straight to a host name.
	private static String prefixSecure = "https://";
	private static String prefixNonSecure = "http://";

	/** Base URL suffix */
	private static final String baseUrlSuffix = "/api/v3/device";

	// Appended to the base URL by getMoreAppsUrl and getFeedbackUrl.
	public static String moreAppsSuffix = "/MoreApps/";
	public static String feedbackSuffix = "/AppBoxWebClient/feedback/feedback.aspx";

	// Obtained once from OpenHelperManager using the context present at the first getHelper call,
	// then reused.
	private static DatabaseHelper databaseHelper;
	static boolean mReady = false; // Indicate that the connection with Melrerel is ready.
 
	// Loaded from preferences by getOldTimeInApp before the start stamp is overwritten.
	public static long mOldTimeInAppT0;
	public static long mOldTimeInAppT1;

	// The getter returns this same map, so entries a caller adds stay for the life of the process.
	private static Map<String, Object> additionalRegistrationFields = new HashMap<>();


    // Counts started activities: onStart adds one and onStop subtracts one.
    protected static int activityCounter = 0;

	/* optional observer for SDK callbacks */
	protected static MelrerelObserver sdkObserver;

	private static CustomNotificationBuilder customPushBuilder;
	// Cached copy of the style; getPushStyle refreshes it from preferences and setPushStyle writes
	// both.
	private static NotificationBuilder.PushStyle pushStyle = NotificationBuilder.getStyleNone();
    // Stays -1 until setSmallIconResourceId supplies a resource.
    private static int smallIconResourceId = -1;
	private static Bitmap largeIconBitmap = null;


    protected static void onStart() {
		Utils.Debug("MelrerelManager : onStart Before onCount=" + activityCounter);
        activityCounter += 1;
		Utils.Debug("MelrerelManager : onStart After onCount=" + activityCounter);
	}

	// The clamp keeps an extra stop from pushing the count below zero: a count of 1 becomes 0, and
	// 0 stays 0. The value after the clamp is returned.
	protected static int onStop() {
		Utils.Debug("MelrerelManager : onStop Before onCount=" + activityCounter);
        activityCounter -= 1;
        activityCounter = (activityCounter > 0) ? activityCounter : 0;
		Utils.Debug("MelrerelManager : onStop After onCount=" + activityCounter);
        return activityCounter;
	}

	public static boolean isDebug() {
		return debug;
	}

	public static void setPushOpenedActivity(String clazz) {
		Utils.Debug("setPushOpenedActivity called with Value: " + clazz);
		pushOpenActivity = clazz;
	}

	public static String getPushOpenActivity() {
		Utils.Debug("getPushOpenActivity called with Value: " + pushOpenActivity);
		return pushOpenActivity;
	}

	public static void setWidgetActivity(String clazz) {
		Utils.Debug("setWidgetActivity called with Value: " + clazz);
		widgetActivity = clazz;
	}

	public static String getWidgetOpenActivity() {
		Utils.Debug("getWidgetOpenActivity called with Value: " + widgetActivity);
		return widgetActivity;
	}

	public static boolean setDebug(boolean debug) {
		boolean previousDebug = MelrerelManager.debug;
		MelrerelManager.debug = debug;
		return previousDebug;
	}

	// Lazy: later calls return the first helper even if mContext has changed since.
	public static DatabaseHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
		}
		return databaseHelper;
	}


	// Returns null when no preferences are available and "" when the key is absent.
	public static String getSenderId(){
		String senderId = null;
		if(getSharedPreferences()!=null){
			senderId = getSharedPreferences().getString("google_pid", "");
		}
		Utils.Debug("DEBUG - getSenderId1 = "+senderId);
		return senderId;
	}

	// Needs a non-null context, because the preferences returned for it are dereferenced directly;
	// as a side effect it also replaces mContext.
	public static String getSenderId(Context context){
		String senderId = getSharedPreferences(context).getString("google_pid", "");
		Utils.Debug("DEBUG - getSenderId2 = "+senderId);
		return senderId;
	}
	
	

	// The file is named after the app's package and opened in private mode; null is returned when
	// there is no context or the lookup throws.
	public static SharedPreferences getSharedPreferences() {
		try {
			if (mContext == null) {
				Utils.Error("Melrerel Cache Loading Error : ApplicationContext Missing/Null");
			} else {
				return mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
			}

		} catch (Exception e) {
			Utils.Error("Melrerel Cache Loading Error : " + e.getMessage());
		}
		return null;
	}
	
	
	public static SharedPreferences getSharedPreferences(Context context) {
		// The assignment comes before the null check, so passing null also clears the shared
		// context.
		mContext = context;
		if (context == null) {
			Utils.Error("Melrerel Cache Loading Error : ApplicationContext Missing/Null");
			return null;
		}
		try {
			return mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
		} catch (Exception e) {
			Utils.Error("Melrerel Cache Loading Error : " + e.getMessage());
			return null;
		}

	}

	static public Context getContext() {
		return mContext;
	}

	// Example: with a stored url_prefix and an api_link of "host/api/v3/device", the suffix is cut
	// to leave "host", and the result is the prefix + "host" + feedbackSuffix.
	public static String getFeedbackUrl() {
		String feedbackPrefix = getSharedPreferences().getString("url_prefix", getPrefixNonSecure());
		String feedbackBase = getSharedPreferences().getString("api_link", GetUrl());
		if (feedbackBase.endsWith(getBaseUrlSuffix())) {
			// The cut is at the trailing occurrence of the suffix.
			int suffixLocation = feedbackBase.lastIndexOf(getBaseUrlSuffix());
			feedbackBase = feedbackBase.substring(0, suffixLocation);
		}
		return feedbackPrefix + feedbackBase + feedbackSuffix;
	}

	// The base URL from GetUrl(), with "/MoreApps/" appended.
	public static String getMoreAppsUrl() {
		return GetUrl() + moreAppsSuffix;
	}

	public static long getAppInboxMessageTimeout() {
		return Configuration.GetAppInboxMessageTimeout();
	}

	public static String getAppSDKId() {
		return Configuration.GetAppSDKKey();
	}

	/**
	 * gets AppVersion from context
     * @return the app's version name, or null if the package is not found
     */
	public static String getAppVersion() {
		try {
			// Uses the shared context, so it needs one set before the call.
			Context context = getmContext();
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Utils.DebugException(e);
			return null;
		}
	}

	/**
	 * @return the SDK version
     */
	public static String getAppClientVersion() {
		return VERSION;
	}

	public static int getInboxListItemView() {
		return R.layout.melrerel_default_inbox_list_item_view;
	}

	// Applies the bitmap that Utils.getImageBitmap returns for iconLink, or the bundled default
	// icon drawable when that is null.
	public static void createIconImageForNotification(RemoteViews remoteViews, String iconLink) {
		remoteViews.setImageViewUri(R.id.melrerel_default_push_icon, Uri.parse(""));
		Bitmap iconBitmap = Utils.getImageBitmap(iconLink);
		if (iconBitmap != null) {
			remoteViews.setImageViewBitmap(R.id.melrerel_default_push_icon, iconBitmap);
		} else
			remoteViews.setImageViewResource(R.id.melrerel_default_push_icon, R.drawable.melrerel_default_icon);
	}

	/**
	 * @return Melrerel app secret key
	 */
	@SuppressLint("DefaultLocale")
	public static String getmAppSecret() {
		return Configuration.GetAppSecretKey();
	}

	/**
	 * @return the server URL from the string resources
	 */
	public static String GetUrl() {
		return MelrerelManager.getURLFromPropFile();
	}

	public static String GetUrlNonSecure() {
		// The resource URL's own scheme is swapped for the non-secure one; the suffix starts with "/".
		return GetUrl().replaceFirst("^[^:/]*://", getPrefixNonSecure()) + getBaseUrlSuffix();
	}

	public static boolean getServerApplicationConfiguration_V3() throws MelrerelClientException {
		return melrerelConfiguration.getServerConfiguration_V3();
	}

	// Writes one value with the put method that matches its runtime type. An ArrayList is
	// serialized to a String, so it must be read back with getString. Any other type returns false
	// and writes nothing.
	public static boolean setConfiguration(String key, Object value) {
		boolean result = true;
		SharedPreferences prefs = getSharedPreferences();
		if (prefs == null) {
			return false;
		}
		SharedPreferences.Editor editor = prefs.edit();
		// Integer and Long are separate branches, so setConfiguration(k, 5) stores an int that
		// only getInt can read back.
		if (value instanceof String) {
			Utils.Debug("Value is String for Key : " + key);
			editor.putString(key, (String) value);
		} else if (value instanceof Boolean) {
			Utils.Debug("Value is Boolean for Key : " + key);
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			Utils.Debug("Value is Integer for Key : " + key);
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			Utils.Debug("Value is Long for Key : " + key);
			editor.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			Utils.Debug("Value is Float for Key : " + key);
			editor.putFloat(key, (Float) value);
		} else if (value instanceof ArrayList<?>) {
			try {
				String stringValue = ObjectSerializer.serialize((ArrayList<?>) (value));
				Utils.Debug("Value is Serialized ArrayList for Key : " + key);
				editor.putString(key, stringValue);
			} catch (IOException e) {
				Utils.Error("Failed saving ArrayList in setConfiguration");
				result = false;
			}
		} else {
			result = false;
		}

		// The editor is committed only when the value was accepted; the synchronous commit result
		// becomes the return value.
		if (result) {
			Utils.Debug("Success saving in Configuration, Key = " + key + ", Value =" + value.toString());
			result = editor.commit();

		} else {
			Utils.Error("Error saving in Configuration, Key = " + key + ", Value =" + value.toString());
		}

		return result;
	}

	// Returns false when no preferences are available; otherwise returns the result of the
	// synchronous commit.
	public static boolean removeConfiguration(String key) {
		SharedPreferences prefs = getSharedPreferences();
		if (prefs == null) {
			return false;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(key);
		return editor.commit();

	}
	
	public static String getClientApiURL() {
		// The getters from here on dereference getSharedPreferences() directly, so each one needs
		// the shared context to be set.
		return getSharedPreferences().getString("api_link", "");
	}

	public static long getUnixTime() {
		return getSharedPreferences().getLong("unix_time", 0);
	}

	public static Long getNumOfPushNotificationsToDisplay() {
		// -1 is returned when the key was never stored.
		return getSharedPreferences().getLong("display_last", -1);
	}

	public static int getCoppaShown() {
		return getSharedPreferences().getInt("coppa_shown", 0);
	}

	public static Long getAppId() {
		return getSharedPreferences().getLong("id", 0L);
	}

	public static String getInboxTitle() {
		return getSharedPreferences().getString("mailboxTitle", "");
	}

	public static boolean isFeedbackEnabled() {
		return getSharedPreferences().getBoolean("feedback", false);
	}

	public static boolean isMoreAppsEnabled() {
		return getSharedPreferences().getBoolean("moreApps", false);
	}

	// Long.MIN_VALUE marks both a missing key and a failed read. Reading a key stored as an int
	// makes getLong throw, and that throw also yields Long.MIN_VALUE.
	public static long getCustomFieldLong(String aFieldName) {
		try {
			return getSharedPreferences().getLong(aFieldName, Long.MIN_VALUE);
		} catch (Exception e) {
			Utils.Error("getCustomFieldLong: " + e.getMessage());
			return Long.MIN_VALUE;
		}
	}

	// Float.MIN_VALUE is the smallest positive float, not a negative number; it is the marker for
	// a missing key or a failed read.
	public static float getCustomFieldFloat(String aFieldName) {
		try {
			return getSharedPreferences().getFloat(aFieldName, Float.MIN_VALUE);
		} catch (Exception e) {
			Utils.Error("getCustomFieldFloat: " + e.getMessage());
			return Float.MIN_VALUE;
		}
	}

	public static int getCustomFieldInt(String aFieldName) {
		try {
			return getSharedPreferences().getInt(aFieldName, Integer.MIN_VALUE);
		} catch (Exception e) {
			Utils.Error("getCustomFieldInt: " + e.getMessage());
			return Integer.MIN_VALUE;
		}
	}

	// "" comes back both for a missing key and for a failed read.
	public static String getCustomFieldString(String aFieldName) {
		try {
			return getSharedPreferences().getString(aFieldName, "");
		} catch (Exception e) {
			Utils.Error("getCustomFieldString: " + e.getMessage());
			return "";
		}
	}
	
	// Unlike getAppId, this returns 0 when no preferences are available; the warning treats 0 as
	// "no registration made".
	public static Long getAppId_V3() {
		if (getSharedPreferences() == null) {
			Utils.Warn("Could not retrieve Melrerel SDK Cache,Assuming no registration was made or maybe a missing file, will initiate registration in any case");
			return 0L;
		}
		return getSharedPreferences().getLong("id", 0L);
	}

	public static String getInboxTitle_V3() {
		return getSharedPreferences().getString("mailboxTitle", "");
	}

	public static boolean isFeedbackEnabled_V3() {
		return getSharedPreferences().getBoolean("feedback", false);
	}

	public static boolean isMoreAppsEnabled_V3() {
		return getSharedPreferences().getBoolean("moreApps", false);
	}

	// The ID is kept as a string; getMessages parses it to a long before comparing.
	public static String getLastMessageID_V3() {
		Utils.Debug("latestMessageID = " + getSharedPreferences().getString("latestMessageID", "0"));
		return getSharedPreferences().getString("latestMessageID", "0");
	}

	/**
	 * @return the UDID (hashed)
	 */
	public static String getAppUDIDHashed() {
		return getSharedPreferences().getString("UDIDHashed", "");
	}

	

	// Reads the platform's ANDROID_ID for this device and maps null to "" so callers always get a
	// string.
	public static String getDeviceID() {
		String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId == null)
			androidId = "";
		return androidId;
	}


	public static void setReady(Boolean ready) {
		mReady = ready;
	}

	/**
	 * Stores the current time as the start time used to calculate timeInApp
	 */
	 public static void setTimeInAppT0 (){
			 // The stamp is stored through setConfiguration as a long, in milliseconds.
			 setTimeInApp("TimeInAppT0");
			 Utils.Debug("Set start time to " + getSharedPreferences().getLong("TimeInAppT0", 0));
	 }
	 public static void setTimeInAppT1 (){
			 setTimeInApp("TimeInAppT1");
			 Utils.Debug("Set stop time to "  + getSharedPreferences().getLong("TimeInAppT1",0));
	 }
	 public static void setTimeInApp(String key) {
	 	Date date = new Date();
		// getTime() is autoboxed to Long, so setConfiguration takes the Long branch;
		// getOldTimeInApp reads the value back with getLong, which an int would not match.
		setConfiguration(key, date.getTime());
	 }
	 
	 // Must run before setTimeInAppT0, because it copies the previous stamps into static fields
	 // that the time-in-app figure uses.
	 public static void getOldTimeInApp (){
		 mOldTimeInAppT0 = getSharedPreferences().getLong("TimeInAppT0", 0);
		 mOldTimeInAppT1 = getSharedPreferences().getLong("TimeInAppT1", 0);
		 Utils.Debug("loaded t0 = " + mOldTimeInAppT0 + ", t1 = " + mOldTimeInAppT1);
	 }

	 
	 public static String getAppName() {
	        try {
	            // When the label is not a string resource, labelRes is 0, getString throws, and
	            // null is returned.
	            int stringId = getContext().getApplicationInfo().labelRes;
	            return getContext().getString(stringId);
	        } catch (Exception e) {
	        	Utils.DebugException(e);
	        	return null;
	        }
	    }
	 // Example: if no timestamp was ever stored, lastConfigurationUpdate is 0, so now - 0 exceeds
	 // 259200000 and the method returns true.
	 public static boolean timeToUpdateConfiguration(){
		boolean timeToUpdate = false;
		long now = new Date().getTime();
	    long lastConfigurationUpdate = getSharedPreferences().getLong("configuration_values_timestamp", 0L);

		// diff should be grater than threeDays miliseconds (72*60*60*1000)
		long threeDays = 259200000L;
		Utils.Debug("lastConfigurationUpdate : " + lastConfigurationUpdate + " , now : " + now + " , Diff : " + (now-lastConfigurationUpdate));

		if ((now - lastConfigurationUpdate) > threeDays) // We got more than 3 days since last update
			timeToUpdate = true;
		return timeToUpdate;
	 }
	 
	 // Creates the client on the first call and returns the same instance afterward.
	 public static MelrerelClient getClient() throws MelrerelClientException {
		 if(melrerelRestClient == null){
			 melrerelRestClient = new MelrerelClient();
		 }
		 return melrerelRestClient;
	 }
	 
	 public static void setClient(MelrerelClient client) {
		 melrerelRestClient = client;
	 }

	 public static int getConnectionTimeout() {
		 return CONNECTION_TIMEOUT;
	 }

	 public static int getMessageLoadTries() {
		 return MESSAGE_LOAD_TRY_NUMBER;
	 }

	 public static int getMessageLoadWait() {
		 return MESSAGE_LOAD_TRY_WAIT;
	 }

	 // The default is true, so the feature counts as enabled until a false value has been stored.
	 public static boolean isPushEnabled() {
		 return getSharedPreferences().getBoolean("pushEnabled", true);
	 }

	 public static boolean isSoundEnabled() {
		 return getSharedPreferences().getBoolean("soundEnabled", true);
	 }

	 public static boolean isVibrateEnabled() {
		 return getSharedPreferences().getBoolean("vibrateEnabled", true);
	 }
	 
	 // Writes only the shared preference; no other state of this instance changes.
	 public void SetPushEnabled(boolean value) {
		 setConfiguration("pushEnabled",value);
	 }
	 
	 public void SetSoundEnabled(boolean value) {
		 setConfiguration("soundEnabled",value);
	 }
	 
	 public void SetVibrateEnabled(boolean value) {
		 setConfiguration("vibrateEnabled",value);
	 }
	 
	 
		// The _V3 keys ("push", "sound", "vibrate") differ from the older "pushEnabled",
		// "soundEnabled" and "vibrateEnabled", so the two families store separate flags.
		public static boolean isPushEnabled_V3() {
			return getSharedPreferences().getBoolean("push", true);
		}

		public static boolean isSoundEnabled_V3() {
			return getSharedPreferences().getBoolean("sound", true);
		}

		public static boolean isVibrateEnabled_V3() {
			return getSharedPreferences().getBoolean("vibrate", true);
		}
		
		public void SetPushEnabled_V3(boolean value) {
			 setConfiguration("push",value);
		 }
		 
		 public void SetSoundEnabled_V3(boolean value) {
			 setConfiguration("sound",value);
		 }
		 
		 public void SetVibrateEnabled_V3(boolean value) {
			 setConfiguration("vibrate",value);
		 }

		/**
		 * reports application active to Melrerel Server
		 * @return true if succeeded, false otherwise.
		 * @throws MelrerelClientException if network connectivity problem or otherwise
		 */
		public static boolean reportApplicationActive_V3() throws MelrerelClientException {
			// Calculate time in app
			getOldTimeInApp();
			setTimeInAppT0();
			// Time in app is the gap from the previous start (T0) to the previous stop (T1).
			// Both are read before T0 is overwritten, so the old start is used. Example: T0 = 1000
			// and T1 = 61000 give 60000 ms.
			long timeInApp = mOldTimeInAppT1 - mOldTimeInAppT0 ;
			Utils.Debug("Calculated time in app from : mOldTimeInAppT1 = " + mOldTimeInAppT1 + ", mOldTimeInAppT0 = " + mOldTimeInAppT0 + ", timeInApp = " + timeInApp);
			
			// A missing stamp (0) or a stop time before the start time would give a bogus or
			// negative span, so the report sends 0 instead.
			if(mOldTimeInAppT1==0 || mOldTimeInAppT0==0 || timeInApp < 0){
				timeInApp = 0;
			}
            // If the client throws, the exception propagates before setReady runs, so the ready
            // flag keeps its previous value.
            boolean result = getClient().reportApplicationActive_V3(timeInApp);
            Utils.Log("Activation Proccess Complete,Melrerel iseady = " + String.valueOf(result));
			MelrerelManager.setReady(result);
			return result;
		}


	public static Context getmContext() {
		return mContext;
	}

	public static void setmContext(Context mContext) {
		MelrerelManager.mContext = mContext;
	}

	public static long getIdFromPayload() {
		return idFromPayload;
	}

	public static void setIdFromPayload(long idFromPayload) {
		MelrerelManager.idFromPayload = idFromPayload;
	}

	public static String getPrefixSecure() {
		return prefixSecure;
	}

	public static String getPrefixNonSecure() {
		return prefixNonSecure;
	}

	public static String getBaseUrlSuffix() {
		return baseUrlSuffix;
	}

	// Returns a raw cursor over messages not flagged deleted, newest post_date first; it is null
	// when preparing or compiling the query fails, and the caller must close it.
	public static Cursor getCachedMessages() {
		DatabaseHelper helper = MelrerelManager.getHelper();
		Cursor cursor = null;
		QueryBuilder<Message, Long> qb = helper.getMessageDao().queryBuilder();

		long diff = getSharedPreferences().getLong("SERVER_DEVICE_TIME_DIFF", 0);
		Date serverNow = new Date();
		if (diff != 0) {
			serverNow = new Date(serverNow.getTime() + diff);
		}

		try {

			// Filter
            Where<Message, Long> where = qb.where();
            where.ne("deleted", true);
            //Order
			qb.orderBy("post_date", false);
			
			try {
				PreparedQuery<Message> query = qb.prepare();
				// Compiling to an AndroidCompiledStatement exposes the platform Cursor directly,
				// so rows are read without ORMLite mapping.
				AndroidCompiledStatement compiledStatement = (AndroidCompiledStatement) query.compile(helper.getConnectionSource().getReadOnlyConnection(), StatementBuilder.StatementType.SELECT);
				cursor = compiledStatement.getCursor();
				Utils.Debug("getCachedMessages : cursor.getCount() "+cursor.getCount());
			} catch (SQLException e) {
				Utils.DebugException(e);
			}
		} catch (SQLException e) {
			Utils.Debug("Inbox messages query problem - bad SQL query");
			Utils.DebugException(e);
		}
		return cursor;
	}

	public static boolean isInboxEnabled(){
		return getSharedPreferences().getBoolean("inboxEnabled", false);
	}

	public static boolean isCustomInboxEnabled(){
		// The flag is stored as the string "1" rather than a boolean; any other value, or a
		// missing key, reads as false.
		return getSharedPreferences().getString("customInbox", "0").equalsIgnoreCase("1");
	}

	// Reads the cached inbox, fetches messages after lastMessageId, upserts each fetched message,
	// and returns the fetched and cached messages merged. When nothing new arrives, it returns the
	// cached map alone. When the fetch throws a JSON or client exception, messages is still null
	// and null is returned.
	public static HashMap<Long, Message> getMessages(String lastMessageId) {
		Utils.Debug("getMessages("+ lastMessageId + ") Called , last_id from cache is "+getLastMessageID_V3());

		HashMap<Long, Message> cachedMessages = new HashMap<Long, Message>();
		Cursor cursor = getCachedMessages();
		// Each row supplies only an _id; the full Message is then loaded through the DAO by that
		// id.
		cursor.moveToFirst();

		while(cursor.isAfterLast() == false) {
			long messageId = cursor.getLong(cursor.getColumnIndex("_id"));
			Message message = null;
			try {
				message = getHelper().getMessageDao().queryForId(messageId);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (message != null) {
				cachedMessages.put(messageId, message);
			}

			cursor.moveToNext();
		}
		cursor.close();

		HashMap<Long, Message> messages = null;
		int newMessages = 0;
		long cachedLastMessageId;
		long newestMessageId = -1;
		try {
			String lastId = lastMessageId;
			// An empty id is sent to the server as "0".
			if (lastMessageId.equalsIgnoreCase("")){
				lastId ="0";
			}
			messages = getClient().getDeviceMessages_V3(lastId);
			
			
			if (messages != null && messages.size() > 0) {
				ArrayList<Long> keyList = new ArrayList<Long>();

				for (Message message : messages.values()) {
					try {
						keyList.add(message.getId());
						boolean messageExists = MelrerelManager.getHelper().getMessageDao().idExists(message.getId());
						// A cached message that has been read is replaced only when the server
						// copy's post date is later. An unread one is always overwritten, and an
						// unknown id is created.
						if(messageExists) {
							Utils.Debug("message exists in the SQL server. ID=" + message.getId());
							Message msgFromDB = MelrerelManager.getHelper().getMessageDao().queryForId(message.getId());									
							if(msgFromDB.isRead()){
								Utils.Debug("Message was read = " + message.getId());
								if (msgFromDB.getPostDate().compareTo(message.getPostDate()) < 0) {											
									MelrerelManager.getHelper().getMessageDao().update(message);
									Utils.Debug("Success to update a newer version of existing message in the SQL server. ID=" + message.getId());		
								} 
								else{
									Utils.Debug("Will not update a newer version of existing message in the SQL server. ID=" + message.getId());		
								}
							}
							else{
								Utils.Debug("Message was not read = " + message.getId());	
								MelrerelManager.getHelper().getMessageDao().update(message);
								Utils.Debug("Success to update existing message in the SQL server. ID=" + message.getId());
							}
						}
						else
						{				
							Utils.Debug("message doesnt exists in the SQL server. ID=" + message.getId());			
							MelrerelManager.getHelper().getMessageDao().create(message);
							Utils.Debug("Success to create new message in the SQL server. ID=" + message.getId());
						}
					}
					catch(Exception e)
					{	
						Utils.Debug("Failed to create new message in the SQL server. ID=" + message.getId() + ",Message : " + e.getMessage());
					}				
				}
				// Counts only the fetched messages, taken before the cached ones are merged in.
				newMessages = messages.size();
				// putAll lets cached entries replace fetched ones that share an id. Those cached
				// objects were loaded before this method's updates, so for such ids the older copy
				// is returned.
				messages.putAll(cachedMessages);

				// update SharedPreferences with latest message ID from the server
				Comparator<Long> comparator = Collections.reverseOrder();
				// Sorting in descending order puts the highest id first: [3, 9, 5] becomes [9, 5,
				// 3], so newestMessageId is 9.
				Collections.sort(keyList, comparator);
				newestMessageId = keyList.get(0);
				cachedLastMessageId = -1;
				try {
					// If the stored value cannot be parsed, cachedLastMessageId stays -1, so any
					// fetched id will advance it.
					cachedLastMessageId = Long.valueOf(getSharedPreferences().getString("latestMessageID", "0"));
				} catch (Exception e) {

				}			

				Utils.Debug("getMessages() : last_message_new = " + newestMessageId);
				Utils.Debug("getMessages() : latestMessageID = " + cachedLastMessageId);
				// The stored ID only moves forward and is written back as a string to match
				// getLastMessageID_V3.
				if (newestMessageId > cachedLastMessageId) {
					setConfiguration("latestMessageID", newestMessageId + "");
				}
			} else {
				// No new messages
				Utils.Log("No new messages arrived.");
				Utils.Log("Loading Cached Messages, Num of Cached Messages : " + cachedMessages.size());
				return cachedMessages;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (MelrerelClientException e) {
			e.printStackTrace();
		}

		Utils.Debug("New messages arrived (" + newMessages + ")");
		return messages;
	}

	public static void openMelrerelDefinedActivity(Context context) {
            if(mContext == null){
                MelrerelManager.setmContext(context);
            }
             // This reads a separate "melrerel_pref" file rather than the package-named one used
             // elsewhere; mPushOpenActivity falls back to mSetAppDefaultActivityClass.
             SharedPreferences pref = mContext.getApplicationContext().getSharedPreferences("melrerel_pref", Context.MODE_PRIVATE);
             String defaultActivityClass = pref.getString("mSetAppDefaultActivityClass", null);
             String pushOpenActivityClass = pref.getString("mPushOpenActivity" , defaultActivityClass);

             Intent intentToOpen = new Intent();
             intentToOpen.setClassName(mContext.getApplicationContext(), pushOpenActivityClass );
             // NEW_TASK is required when starting an activity from a non-activity context;
             // CLEAR_TASK together with it clears the existing task before the activity starts.
             intentToOpen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

             getmContext().startActivity(intentToOpen);
        }

        /**
         * Builds the server URL from the string resources
         * @return the server URL
         */
	public static String getURLFromPropFile() {
		// Joins the melrerel_url_prefix resource, "://", and the melrerel_base_url resource; a
		// fixed HTTPS URL is used when no context is set.
		String result;

		Context ctx = getmContext();

		if (ctx != null) {

			result =  ctx.getString(R.string.melrerel_url_prefix) + "://" +
					ctx.getString(R.string.melrerel_base_url);
		}
		else {
            Log.w(TAG, "getURLFromPropFile - no context");
            result = "https://saas.melrerel.com";
        }

        Utils.Debug("URL res: " + result);

		return result;
	}


	public static NotificationBuilder.PushStyle getPushStyle() {
		// Passing getmContext() back into getSharedPreferences(Context) reassigns mContext to its
		// current value; a null context makes the lookup return null.
		String pushStyleName = MelrerelManager.getSharedPreferences(MelrerelManager.getmContext()).getString("PushStyle", "NONE");
		Utils.Debug("getPushStyle : " + pushStyleName);
		// A stored name matching no case leaves the cached pushStyle unchanged.
		switch (pushStyleName){
			case "BIG_PICTURE_STYLE":
				pushStyle = NotificationBuilder.PushStyle.BIG_PICTURE_STYLE;
				break;

			case "BIG_TEXT_STYLE":
				pushStyle = NotificationBuilder.PushStyle.BIG_TEXT_STYLE;
				break;
			case "NONE":
				pushStyle = NotificationBuilder.PushStyle.NONE;
				break;


		}

		return pushStyle;
	}

	// Persists the style under the same names that getPushStyle matches, then updates the cached
	// field.
	public static void setPushStyle(NotificationBuilder.PushStyle style) {
        switch (style){
            case BIG_PICTURE_STYLE: {
                Utils.Debug("setPushStyle : BIG_PICTURE_STYLE");
                setConfiguration("PushStyle", "BIG_PICTURE_STYLE");
                break;
            }
            case BIG_TEXT_STYLE: {
				Utils.Debug("setPushStyle : BIG_TEXT_STYLE");
                setConfiguration("PushStyle", "BIG_TEXT_STYLE");
                break;
            }
            case NONE: {
				Utils.Debug("setPushStyle : NONE ");
				setConfiguration("PushStyle", "NONE");
                break;
            }

        }

        pushStyle = style;
	}

	public static CustomNotificationBuilder getCustomPushBuilder() {
		return customPushBuilder;
	}

	public static void setCustomPushBuilder(CustomNotificationBuilder customPushBuilder) {
		MelrerelManager.customPushBuilder = customPushBuilder;
	}

	// Returns the live map, not a copy.
	public static Map<String, Object> getAdditionalRegistrationFields() {
		return additionalRegistrationFields;
	}

	public static Bitmap getLargeIconBitmap() {
		return largeIconBitmap;

	}

	// Sets the bitmap that getLargeIconBitmap returns.
	public static void setBigIconResourceId(Bitmap bitmapIconResource) {
		MelrerelManager.largeIconBitmap = bitmapIconResource;
	}
    public static int getSmallIconResourceId() {
        return smallIconResourceId;
    }

    public static void setSmallIconResourceId(int smallIconResourceId) {
        MelrerelManager.smallIconResourceId = smallIconResourceId;
    }

    public static MelrerelObserver getSdkObserver() {
        return sdkObserver;
    }

    // Optional; sdkObserver stays null until a caller sets it.
    public static void setSdkObserver(MelrerelObserver sdkObserver) {
        MelrerelManager.sdkObserver = sdkObserver;
    }
}
