/*
 * Static entry point of the SDK that hands each public call to MelrerelManager, the static REST
 * client field, or the alias, tags and device-attribute singletons. onStart and onStop count
 * activity starts and stops through MelrerelManager and report activation or going to the
 * background from AsyncTasks. Custom fields are checked against SharedPreferences before being
 * sent, and are cached there only after the server accepts them. Inbox calls read and update the
 * ORMLite message table and start SDK activities from MelrerelManager.mContext. Setup must run
 * first so that the configuration and keys exist, and later calls share the static
 * melrerelRestClient field.
 */
package com.melrerel;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.melrerel.activities.Feedback;
import com.melrerel.activities.Inbox;
import com.melrerel.activities.InboxMessage;
import com.melrerel.activities.SplashScreen;
import com.melrerel.api.alias.MelrerelAliasAPI;
import com.melrerel.api.attributes.MelrerelDeviceAttributes;
import com.melrerel.api.tags.MelrerelTagsAPI;
import com.melrerel.connection.MelrerelClient;
import com.melrerel.inbox.Message;
import com.melrerel.push.notificationqueue.NotificationPriorityQueue;
import com.melrerel.utils.Utils;
import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint checks are turned off here for SimpleDateFormat built without a Locale and for newer-API
 * calls; the executeOnExecutor call is guarded at run time by an SDK_INT check instead.
 */
@SuppressLint({ "SimpleDateFormat", "NewApi" })
public class Melrerel {

  // Used by setCustomField(String) and addCustomFieldToRegistration both to format the current
  // time and to test whether a registration value parses as a date-time.
  public static final String DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

  // Read once when the class loads. Only setClient below replaces it, so this field does not
  // follow later changes made through MelrerelManager.setClient.
  private static MelrerelClient melrerelRestClient = MelrerelManager.getClient();
  // Sentinel string, compared case-insensitively, that both custom-field paths replace with the
  // current local time formatted with DATE_TIME_PATTERN before storing or sending.
  private static final String APX_CURRENT_DATE = "apx_current_date";

  // Each constant carries the key string that OptOut passes to the client, so OptOut(SOUND, ...)
  // sends "sound".
  public enum OptOutValues {
    PUSH("pushToken"), SOUND("sound"), INBOX("inbox");

    private final String key;

    private OptOutValues(String key) {
      this.key = key;
    }

    public String getKey() {
      return key;
    }
  }

  // Apart from the log text, this has the same effect as the overload that takes an observer. The
  // configuration and keys are kept in static state, so a second Setup call replaces those from
  // the first.
  public static void Setup(String appSDKKey, String appSecretKey, String appDefaultActivityClass, boolean inboxEnabled, Configuration configuration) {
    Utils.Log("Setup() Called - For AdobeAir Support");
    setMelrerelConfigurationParameters(appSDKKey, appSecretKey, appDefaultActivityClass, configuration);
    Utils.setupLogger();
  }

  // Sets the manager configuration first and then the three static Configuration values; every
  // Setup overload that takes keys shares this path.
  private static void setMelrerelConfigurationParameters(String appSDKKey, String appSecretKey, String appDefaultActivityClass, Configuration configuration) {
    MelrerelManager.melrerelConfiguration = configuration;
    Configuration.SetAppSDKKey(appSDKKey);
    Configuration.SetAppSecretKey(appSecretKey);
    Configuration.SetAppDefaultActivityClass(appDefaultActivityClass);
  }

  public static void Setup(String appSDKKey, String appSecretKey, String appDefaultActivityClass, boolean inboxEnabled, Configuration configuration, MelrerelObserver observer) {
    Utils.Log("Setup() Called - For AdobeAir");
    setMelrerelConfigurationParameters(appSDKKey, appSecretKey, appDefaultActivityClass, configuration);
    Utils.setupLogger();
  }

  // Unlike the other overloads, this one sets only the configuration and leaves the SDK key,
  // secret and default activity unchanged.
  @Deprecated
  public static void Setup(Context context, Configuration configuration) {
    Utils.Log("Setup() Called");
    MelrerelManager.melrerelConfiguration = configuration;
    Utils.setupLogger();
  }

  // A missing "REGISTERED_ON_MELREREL" flag counts as registered. Both branches leave mReady equal
  // to the stored flag, so the return value always matches it and mReady is updated as a side
  // effect.
  public static boolean isReady() {
    boolean isRegistered = MelrerelManager.getSharedPreferences().getBoolean(MelrerelManager.REGISTERED_ON_MELREREL, true);
    if (!MelrerelManager.mReady) {
      if (!isRegistered) {
        Utils.Warn("Melrerel : SDK is not ready yet! (Registration Failed/Not Complete) ");
        Utils.Warn("Melrerel : Option 1 - Poll on Melrerel.isReady return value in your own Thread ");
        Utils.Warn("Melrerel : Option 2 - Implement Melrerel's Observer -IMelrerelRegistrationObserver- in your class");
        MelrerelManager.mReady = false;
      } else {
        MelrerelManager.mReady = true;
      }
    } else {
      if (!isRegistered) {
        Utils.Warn("Melrerel : SDK is not ready yet! (Registration Failed/Not Complete) ");
        Utils.Warn("Melrerel : Option 1 - Poll on Melrerel.isReady return value in your own Thread ");
        Utils.Warn("Melrerel : Option 2 - Implement Melrerel's Observer -IMelrerelRegistrationObserver- in your class");
        MelrerelManager.mReady = false;
      }
    }
    return MelrerelManager.mReady;
  }

  @Deprecated
  public static void parseExtraFields(Bundle bundle) {
    // Kept for callers of the old API; the bundle is ignored and only a warning is logged.
    Utils.Warn("Deprecated. There's no need to call this method anymore");
  }

  /**
   * This method should be called on any Activity's onStart() call (Typically the LAUNCHER Activity). It sends a report to Melrerel about activation .
   */
  public static void onStart() {

    Utils.Log("onStart() Called");

    // The counter is read before MelrerelManager.onStart() runs, so only the first start from a
    // zero count reports activation. Starts that arrive while an activity is already counted skip
    // the network call.
    if (MelrerelManager.activityCounter == 0) {
      // Runs off the main thread because the configuration fetch and the activation report are
      // blocking network calls.
      AsyncTask<Void, Void, Void> onStartTask = new AsyncTask<Void, Void, Void>() {

        @Override
        @SuppressLint("NewApi")
        protected Void doInBackground(Void... args) {

          // Installs a new client through MelrerelManager when this class's cached field is null;
          // the report further down still goes through the cached field.
          if (melrerelRestClient == null) {
            MelrerelManager.setClient(new MelrerelClient());
          }

          // The configuration is fetched only when the manager says it is due. A failure is logged
          // and does not stop the activation report below.
          if (MelrerelManager.timeToUpdateConfiguration()) {
            try {
              MelrerelManager.getClient().getApplicationConfiguration_V3();
            } catch (Exception e) {
              Utils.Error("Couldn't get AppConf from Melrerel,Reason : " + e.getMessage());
            }
          }

          // Sends activation with argument 1, and its boolean result is stored as the manager's
          // ready flag; a failed report leaves the SDK not ready until a later success.
          boolean res = melrerelRestClient.reportApplicationActive_V3(1);

          if (res) {
            Utils.Log("Melrerel ApplicationActive Process Success");
            MelrerelManager.setReady(true);
          } else {
            MelrerelManager.setReady(false);
            Utils.Error("Melrerel ApplicationActive Process Failed");
          }

          return null;
        }

        @Override
        protected void onPostExecute(Void result) {

          super.onPostExecute(result);
        }
      };
      try {
        // From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread pool
        // executor is picked to keep this report from waiting behind other tasks; older versions
        // use plain execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          onStartTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
        } else {
          onStartTask.execute(new Void[] {});
        }
      } catch (Exception onStartException) {
        Utils.Error("Error executing Melrerel.onStart() , Activation not reported");
      }

    }
    // Runs whether or not a report was started, so the activity counter moves on every start,
    // including starts where launching the task threw.
    MelrerelManager.onStart();

  }

  /**
   * This method should be called on any Activity's onStop() call (Typically the LAUNCHER Activity). It sends a report to Melrerel about time spent .
   */
  public static void onStop() {

    Utils.Log("onStop() Called");

    // The background report is sent only when MelrerelManager.onStop() returns 0. setTimeInAppT1
    // runs on the calling thread before the task starts.
    final int startedActivities = MelrerelManager.onStop();
    if (startedActivities == 0) {
      MelrerelManager.setTimeInAppT1();
      AsyncTask<Void, Void, Void> onStopTask = new AsyncTask<Void, Void, Void>() {

        @Override
        protected Void doInBackground(Void... args) {
          // Reports going to the background through the cached client. The result is only logged
          // and does not change the ready flag.
          boolean res = melrerelRestClient.reportApplicationToBG();

          if (res) {
            Utils.Log("Melrerel Background Process Success");
          } else {
            Utils.Error("Melrerel Background Process Failed");
          }

          return null;
        }

        @Override
        protected void onPostExecute(Void result) {

          super.onPostExecute(result);
        }
      };
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          onStopTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
        } else {
          onStopTask.execute(new Void[] {});
        }
      } catch (Exception onStopException) {
        Utils.Error("Error executing Melrerel.onStop() , timeSpent not reported");
      }
    }

  }

  // Asks the server for the interstitial tied to eventName and opens SplashScreen with its id,
  // link, postDate, timeout, location and close values as extras.
  private static void showInterstitial(String eventName) {
    Utils.Log("showInterstitial() Called");
    try {
      // This first fetch only builds the debug log line; the fetch below is the one that is
      // parsed. Either fetch throwing jumps to the catch.
      Utils.Debug("showInterstitial Payload : " + melrerelRestClient.getInterstital(eventName).getJSONObject("interstitial").toString());

      JSONObject eventObj = melrerelRestClient.getInterstital(eventName).getJSONObject("payload").getJSONObject("interstitial");
      long id = eventObj.getLong("id");
      String link = eventObj.getString("link");
      String postDate = eventObj.getString("postDate");
      int timeout = eventObj.getInt("timeout");
      int location = eventObj.getInt("location");
      int close = eventObj.getInt("close");

      // With no context the success path starts nothing and logs nothing.
      if (MelrerelManager.mContext != null) {
        Intent intent = new Intent(MelrerelManager.mContext, SplashScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("id", id);
        intent.putExtra("link", link);
        intent.putExtra("postDate", postDate);
        intent.putExtra("timeout", timeout);
        intent.putExtra("location", location);
        intent.putExtra("close", close);
        MelrerelManager.mContext.startActivity(intent);
        Utils.Log("showInterstitial Success");
      }

    } catch (Exception e) {
      // Any failure, including a missing JSON field, ends up here. For the "splash" event the
      // SplashScreen is still opened, with no extras; any other event only logs an error.
      if (eventName.equalsIgnoreCase("splash")) {
        Utils.Log("showInterstitial Error (Will Show Default) = " + e.getMessage());
        Intent intent = new Intent(MelrerelManager.mContext, SplashScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MelrerelManager.mContext.startActivity(intent);
      } else {
        Utils.Error("Interstitial are not suppoerted yet. Message : " + e.getMessage());
      }
    }
  }

  /**
   * setDeviceAlias Method
   */
  public static boolean setDeviceAlias(String alias) {
    // The alias, tags and device-attribute methods below pass their arguments and results straight
    // through to the matching singleton, so their meaning on failure is set there.
    return MelrerelAliasAPI.getInstance().setDeviceAlias(alias);
  }

  /**
   * removeDeviceAlias Method
   */
  public static boolean removeDeviceAlias() {
    return MelrerelAliasAPI.getInstance().removeDeviceAlias();
  }

  /**
   * getDeviceAlias Method
   */
  public static String getDeviceAlias() {
    return MelrerelAliasAPI.getInstance().getDeviceAlias();
  }

  /**
   * cleanAliasCache
   */
  public static boolean cleanAliasCache() {
    return MelrerelAliasAPI.getInstance().cleanAliasCache();
  }

  // TAGS API

  /**
   * getDeviceTags Method
   */
  public static ArrayList<String> getDeviceTags() {
    return MelrerelTagsAPI.getInstance().getDeviceTags();
  }

  /**
   * removeTagsFromDevice Method
   */
  public static boolean removeTagsFromDevice(ArrayList<String> tags) {
    return MelrerelTagsAPI.getInstance().removeTagsFromDevice(tags);
  }

  /**
   * addTagsToDevice Method
   */
  public static boolean addTagsToDevice(ArrayList<String> tags) {
    return MelrerelTagsAPI.getInstance().addTagsToDevice(tags);
  }

  /**
   * getTagList Method
   */
  public static ArrayList<String> getTagList() {
    return MelrerelTagsAPI.getInstance().getTagList();
  }

  /**
   * cleanTagCache
   */
  public static boolean cleanTagCache() {
    return MelrerelTagsAPI.getInstance().cleanTagCache();
  }

  /**
   * Get Melrerel AppID
   * 
   * @return
   */
  public static String getMelrerelAppID() {
    // String.valueOf turns whatever getAppId_V3 returns into text for the caller.
    return String.valueOf(MelrerelManager.getAppId_V3());
  }

  /**
   * Get Device Operating System name
   * 
   */
  public static String getDeviceOsName() {
    return MelrerelDeviceAttributes.getInstance().getDeviceOsName();
  }

  /**
   * Get Device Operating System Number
   * 
   */
  public static String getDeviceOsNumber() {
    return MelrerelDeviceAttributes.getInstance().getDeviceOsNumber();
  }

  /**
   * getHardwareType Method
   * 
   */
  public static String getHardwareType() {
    return MelrerelDeviceAttributes.getInstance().getHardwareType();
  }

  /**
   * getDeviceLocale Method
   * 
   */
  public static String getDeviceLocale() {
    return MelrerelDeviceAttributes.getInstance().getDeviceLocale();
  }

  /**
   * getDeviceCountry Method
   * 
   */
  public static String getDeviceCountry() {
    return MelrerelDeviceAttributes.getInstance().getDeviceCountry();
  }

  /**
   * getDevicePlatform Method
   * 
   */
  public static String getDevicePlatform() {
    return MelrerelDeviceAttributes.getInstance().getDevicePlatform();
  }

  /**
   * getDeviceSdkVersion Method
   * 
   */
  public static String getDeviceSdkVersion() {
    return MelrerelDeviceAttributes.getInstance().getDeviceSdkVersion();
  }

  /**
   * getDeviceResolution Method
   * 
   */
  public static String getDeviceResolution() {
    return MelrerelDeviceAttributes.getInstance().getDeviceResolution();
  }

  /**
   * getDeviceDensity Method
   * 
   */
  public static String getDeviceDensity() {
    return MelrerelDeviceAttributes.getInstance().getDeviceDensity();
  }

  /**
   * Increase The amount of In App Purchses Payments (Money spent)
   * 
   */
  public static boolean increaseInAppPayment(float value) {
    // The deprecated String overload further down parses its text into a float and ends up here.
    return MelrerelDeviceAttributes.getInstance().increaseInAppPayment(value);
  }

  /**
   * Increase number of products purchsed in app
   * 
   */
  public static boolean increaseNumProductPurchased(int value) {
    return MelrerelDeviceAttributes.getInstance().increaseNumProductPurchased(value);
  }

  /**
   * Get amount of money spent in app
   * 
   */
  public static float getInAppPayment() {
    return MelrerelDeviceAttributes.getInstance().getInAppPayment();
  }

  /**
   * Get Number of products purchsed in app
   * 
   * @return
   */
  public static Integer getNumProductPurchased() {

    // Returns 0, never null, when the SDK is not ready, the attribute is missing or empty, the
    // text is not a whole number, or any call throws.
    Integer value;

    if (isReady()) {
      try {
        ArrayList<String> attributeNames = new ArrayList<String>();
        attributeNames.add("num_of_purchases");
        // Asks the server for one attribute and reads the first entry, which is expected to be a
        // JSON object keyed by the attribute name, for example {"num_of_purchases":"4"}, which
        // gives 4.
        String result = melrerelRestClient.getStringAttribute_V3(attributeNames).get(0);
        if (result == null) {
          Utils.Log("getNumProductPurchased: attribute value is null");
          value = 0;
        } else {
          JSONObject json = new JSONObject(result);
          String countText = json.getString("num_of_purchases");

          // An empty string counts as no purchases instead of reaching parseInt, which would throw
          // on it.
          if (countText == null || countText.equalsIgnoreCase("")) {
            value = 0;
          } else {
            value = Integer.parseInt(countText);
          }
        }
      } catch (NumberFormatException e) {
        value = 0;
        e.printStackTrace();
      } catch (Exception e) {
        value = 0;
        e.printStackTrace();
      }
    } else {
      value = 0;
    }
    return value;
  }

  /**
   * Initialize Melrerel RestClient
   * 
   * @param melrerelClient
   */
  public static void setClient(MelrerelClient melrerelClient) {

    // A null argument is swapped for a new client, so this method never leaves the cached field
    // null.
    if (melrerelClient == null) {
      Utils.Error("Melrerel RestClient was tried to be set as NULL,Self Init Activated");
      melrerelRestClient = new MelrerelClient();
    } else {
      melrerelRestClient = melrerelClient;
    }

  }

  /**
   * Get number of messages in custom inbox which are NOT read,
   * 
   * @return
   */
  public static int getUnreadMessages() {
    // Both counters use the same query and differ only in the read flag they match.
    return countMessages(false);
  }

  /**
   * Get number of messages in custom inbox which are read,
   * 
   * @return
   */
  public static int getReadMessages() {
    return countMessages(true);
  }

  // Counts the message rows whose read column equals the flag by running a compiled SELECT of ids
  // and taking the cursor's row count. Every error is logged and gives 0.
  private static int countMessages(boolean read) {
    int result = 0;
    Cursor cursor = null;
    Utils.Log("countMessages() Called");
    try {
      QueryBuilder<Message, Long> qb = MelrerelManager.getHelper().getMessageDao().queryBuilder();
      // Only the id column is selected, because the count of rows is all that is needed.
      PreparedQuery<Message> query = qb.selectColumns(new String[] { "_id" }).where().eq("read", read).prepare();
      AndroidCompiledStatement compiledStatement = (AndroidCompiledStatement) query.compile(MelrerelManager.getHelper().getConnectionSource().getReadOnlyConnection(),
          StatementBuilder.StatementType.SELECT);
      cursor = compiledStatement.getCursor();
      // The cursor is closed in finally whether counting succeeds or throws, so failed counts do
      // not leave it open.
      result = cursor.getCount();
      Utils.Debug("countMessages result -:" + result);

    } catch (IllegalArgumentException e) {
      Utils.Log("countMessages Specific Error :" + e.getMessage());
      Utils.DebugException(e);
    } catch (Exception e) {
      Utils.Log("countMessages General Error :" + e.getMessage());
      Utils.DebugException(e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * getCustomFieldsValues
   * 
   * Values are read from local storage; the server is queried only when no local result exists and the SDK is ready
   * 
   * @param listOfAttributes
   * @return
   * 
   */
  public static ArrayList<String> getCustomFieldsValues(ArrayList<String> listOfAttributes) {
    // Builds one JSON string per requested key, such as {"level":"3"}, in the order the keys were
    // given. It returns null for a null or empty key list.
    ArrayList<String> result = null;
    Utils.Log("getCustomFieldsValues() Called");

    if (listOfAttributes == null || listOfAttributes.size() == 0) {
      Utils.Error("getCustomFieldsValues() - no list of keys provided (null/empty)");
      return null;
    }

    Iterator<String> itr = listOfAttributes.iterator();
    String key;
    boolean storedLocally = false;
    // Each key is read from SharedPreferences by trying String, then boolean, int, long and float,
    // and moving to the next type only while the value is still null.
    while (itr.hasNext()) {
      key = itr.next();
      String value = null;
      try {
        // A key missing from preferences gives "" here, so the other types are not tried. A key
        // stored as a different type makes getString throw, which leaves value null for the next
        // attempt.
        value = MelrerelManager.getSharedPreferences().getString(key, "");
      } catch (Exception notStringException) {
        Utils.Debug(key + " isn't String");
      }
      if (value == null) {
        try {
          value = String.valueOf(MelrerelManager.getSharedPreferences().getBoolean(key, false));
        } catch (Exception notBooleanException) {
          Utils.Debug(key + " isn't Boolean");
        }
      }
      if (value == null) {
        try {
          // The int, long and float defaults (MIN_VALUE and negative infinity) are only returned
          // when the key is absent, and an absent key has already stopped at the String step.
          value = String.valueOf(MelrerelManager.getSharedPreferences().getInt(key, Integer.MIN_VALUE));
        } catch (Exception notIntException) {
          Utils.Debug(key + " isn't Integer");
        }
      }
      if (value == null) {
        try {
          value = String.valueOf(MelrerelManager.getSharedPreferences().getLong(key, Long.MIN_VALUE));
        } catch (Exception notLongException) {
          Utils.Debug(key + " isn't Long");
        }
      }
      if (value == null) {
        try {
          value = String.valueOf(MelrerelManager.getSharedPreferences().getFloat(key, Float.NEGATIVE_INFINITY));
        } catch (Exception notFloatException) {
          Utils.Debug(key + " isn't Float");
        }
      }
      Utils.Debug("getCustomFieldsValues() Value = " + value + ", Key = " + key);
      // Any value that is neither null nor empty marks the results as stored locally, and that
      // flag decides whether the server is asked below.
      if (value != null && !value.equalsIgnoreCase("")) {
        storedLocally = true;
        if (result == null) {
          result = new ArrayList<String>();
        }
        JSONObject fieldJson = new JSONObject();
        try {
          fieldJson.put(key, value);
          result.add(fieldJson.toString());
        } catch (JSONException e) {
          e.printStackTrace();
        }
      } else {
        // When every typed read failed, value is still null, and org.json's put with a null value
        // removes the key, so the entry becomes "{}".
        if (result == null) {
          result = new ArrayList<String>();
        }
        JSONObject fieldJson = new JSONObject();
        try {
          fieldJson.put(key, value);
          result.add(fieldJson.toString());
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }

    // Keys missing locally are listed empty, unless none is stored and the server can be asked.
    if (!storedLocally && isReady()) {
      // When the server is asked, its list replaces the local one completely, and its entries then
      // depend on the client.
      result = melrerelRestClient.getStringAttribute_V3(listOfAttributes);
    }

    return result;

  }

  /**
   * Set Quiet Time
   * 
   * @param value
   * @param startValue
   * @param endValue
   * @return
   */

  public static boolean SetQuietTime(String value, String startValue, String endValue) {
    Utils.Log("SetQuietTime() Called");
    // All three strings go to the client unchanged and are not checked here, so the client decides
    // how they are read.
    return melrerelRestClient.setQuietTime(value, startValue, endValue);
  }

  /**
   * Opt out of (or back into) a feature
   * 
   * @return
   * @param value
   * @param toggleValue
   */
  public static boolean OptOut(OptOutValues value, boolean toggleValue) {
    Utils.Log("OptOut() Called");

    // The enum maps to a fixed key, so the client only ever receives "pushToken", "sound" or
    // "inbox".
    String key = value.getKey();
    return melrerelRestClient.OptOut_SQS(key, toggleValue);
  }

  @Deprecated
  public static boolean increaseNumProductPurchased(String value) {
    // Null or empty text gives false before parsing. Text such as "3.5" makes parseInt throw,
    // which is logged, and the method then returns false.
    Utils.Log("increaseNumProductPurchased() Called");

    if (value == null || value.length() == 0) {
      Utils.Error("increaseNumProductPurchased() Failed, key is null/empty");
      return false;
    }

    try {
      return increaseNumProductPurchased(Integer.parseInt(value));
    } catch (Exception e) {
      Utils.DebugException(e);
    }
    return false;
  }

  @Deprecated
  public static boolean increaseInAppPayment(String value) {

    Utils.Log("increaseInAppPayment() Called");

    if (value == null || value.length() == 0) {
      Utils.Error("increaseInAppPayment() Failed, key is null/empty");
      return false;
    }

    try {
      // Any parse failure gives false. A valid number such as "2.5" goes to the float overload,
      // and that overload's result is returned.
      return increaseInAppPayment(Float.parseFloat(value));
    } catch (Exception e) {
      Utils.DebugException(e);
      return false;
    }
  }

  // These getters read preference flags written elsewhere; sound, push and badge default to true,
  // while inbox defaults to false.
  public static boolean getSoundEnableValue() {
    try {
      return MelrerelManager.getSharedPreferences().getBoolean("soundEnabled", true);
    } catch (Exception ex) {
      Utils.Error("Couldn't get soundEnabled Value, True as Default");
      return true;
    }
  }

  public static boolean getPushEnableValue() {
    try {
      return MelrerelManager.getSharedPreferences().getBoolean("pushEnabled", true);
    } catch (Exception ex) {
      Utils.Error("Couldn't get pushEnabled Value, return true as default");
      return true;
    }
  }

  public static boolean getBadgeEnableValue() {
    try {
      return MelrerelManager.getSharedPreferences().getBoolean("badgeEnabled", true);
    } catch (Exception ex) {
      Utils.Error("Couldn't get badgeEnabled Value, True as Default");
      return true;
    }
  }

  public static boolean getInboxEnableValue() {
    try {
      return MelrerelManager.getSharedPreferences().getBoolean("inboxEnabled", false);
    } catch (Exception ex) {
      Utils.Error("Couldn't get inboxEnabled Value, False as Default");
      return false;
    }
  }

  public static boolean getFeedbackEnableValue() {
    try {
      // Unlike the preference getters, the feedback flag comes from the manager. A thrown
      // exception gives false.
      return MelrerelManager.isFeedbackEnabled_V3();
    } catch (Exception ex) {
      Utils.Error("Couldn't get feedbackEnabled Value , False as Default");
      return false;
    }
  }

  private static boolean checkValidityOfKeyValue(final String keyToCheck, final Object valToCheck) {
    // An empty String value passes this check; only a null value, or a null or empty key, fails
    // it.
    if (keyToCheck == null || keyToCheck.length() == 0 || valToCheck == null) {
      Utils.Error("checkValidityOfKeyValue() Failed, Key and/or Value are null/Empty");
      return false;
    }
    return true;
  }

  // Wraps the single name and value in a JSON object, sends it, and returns the server result. A
  // JSON error gives false with nothing sent.
  private static boolean setCustomFieldViaObject(String aName, Object aValue) {

    JSONObject jsonAttribute = new JSONObject();
    try {
      // org.json rejects NaN and infinite numbers, so setCustomField("x", Float.NaN) fails here
      // and returns false.
      jsonAttribute.put(aName, aValue);
    } catch (JSONException e) {
      e.printStackTrace();
      return false;
    }

    boolean success = melrerelRestClient.setAttributesJSON_V3(jsonAttribute);
    // store locally only on success
    if (success) {
      MelrerelManager.setConfiguration(aName, aValue);
    }
    return success;
  }

  /**
   * Add Int attribute to Melrerel server
   * 
   * This method would also store the value in local shared preferences
   * 
   * @return
   * @param aName
   * @param aValue
   */
  public static boolean setCustomField(String aName, Integer aValue) {
    // Widening to Long lets the Long overload's getLong cache check and sending handle int values
    // too; 5 becomes 5L, and null stays null and is then refused by the validity check.
    return setCustomField(aName, aValue == null ? null : Long.valueOf(aValue));
  }

  /**
   * Add long attribute to Melrerel server
   * 
   * This method would also store the value in local shared preferences
   * 
   * @return
   * @param aName
   * @param aValue
   */
  public static boolean setCustomField(String aName, Long aValue) {

    boolean canContinue = checkValidityOfKeyValue(aName, aValue);

    if (!canContinue) {
      return false;
    }

    // first check if same value exist in cache
    try {
      // If the key is stored as another type, getLong throws; the exception is logged and the
      // value is sent anyway.
      long cachedValue = MelrerelManager.getSharedPreferences().getLong(aName, Long.MIN_VALUE);
      // aValue is unboxed, so this compares numbers rather than object identity.
      if (aValue == cachedValue) {
        Utils.Warn("Value " + aValue + " already exists in Local Cache for Field " + aName);
        return true;
      }
    } catch (Exception e) {
      Utils.DebugException(e);
    }
    return setCustomFieldViaObject(aName, aValue);
  }

  /**
   * Add float attribute to Melrerel server
   * 
   * This method would also store the value in local shared preferences
   * 
   * @return
   * @param aName
   * @param aValue
   */
  public static boolean setCustomField(String aName, Float aValue) {

    boolean canContinue = checkValidityOfKeyValue(aName, aValue);

    if (!canContinue) {
      return false;
    }

    // first check if same value exist in cache
    try {
      // The NaN default never equals anything, so an absent key never counts as cached and the
      // value is always sent.
      float cachedValue = MelrerelManager.getSharedPreferences().getFloat(aName, Float.NaN);
      if (aValue == cachedValue) {
        Utils.Warn("Value " + aValue + " already exists in Local Cache for Field " + aName);
        return true;
      }
    } catch (Exception e) {
      Utils.DebugException(e);
    }
    return setCustomFieldViaObject(aName, aValue);
  }

  /**
   * Add String attribute to Melrerel server
   * 
   * This method would also store the value in local shared preferences
   * 
   * @return
   * @param aName
   * @param aValue
   */
  public static boolean setCustomField(String aName, String aValue) {

    boolean canContinue = checkValidityOfKeyValue(aName, aValue);

    if (!canContinue) {
      return false;
    }

    // first check if same value exist in cache
    try {
      // The comparison ignores case, so a cached "Gold" makes a new "gold" return true without
      // sending anything.
      String cachedValue = MelrerelManager.getSharedPreferences().getString(aName, null);
      if (cachedValue != null && cachedValue.equalsIgnoreCase(aValue)) {
        Utils.Warn("Value " + aValue + " already exists in Local Cache for Field " + aName);
        return true;
      }
    } catch (Exception e) {
      Utils.DebugException(e);
    }
    // The sentinel is replaced after the cache check, so the formatted current time is what gets
    // sent and then cached.
    if (aValue.equalsIgnoreCase(APX_CURRENT_DATE)) {
      SimpleDateFormat df = new SimpleDateFormat(DATE_TIME_PATTERN);
      aValue = df.format(Calendar.getInstance().getTime());
    }
    
    return setCustomFieldViaObject(aName,aValue);
  }

  private static boolean unsetStringFields(Map<String, String> strFields) {

    Utils.Log("unsetStringFields() Called");

    // A null map gives false. Otherwise every entry is sent in one JSON object through the non-V3
    // attribute call.
    if (strFields == null) {
      Utils.Error("unsetStringFields() Failed, null incoming Map<String,String>");
      return false;
    }

    try {
      JSONObject jsonFromMap = new JSONObject(strFields);
      return melrerelRestClient.setAttributesJSON(jsonFromMap);
    } catch (Exception ex) {
      Utils.Error("Melrerel.unsetStringFields() : Excpetion = " + ex.getMessage() + ", False as Default");
      return false;
    }
  }

  /**
   * showInbox activity
   */
  public static void ShowInbox() {
    // The activity can only open when the inbox preference flag is on and a context is present; in
    // every other case an error is logged.
    if (getInboxEnableValue()) {
      if (MelrerelManager.mContext != null) {
        try {
          Intent intent = new Intent(MelrerelManager.mContext, Inbox.class);
          // NEW_TASK is required because the stored context may not be an Activity, and starting
          // an activity from a non-Activity context needs it.
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          MelrerelManager.mContext.startActivity(intent);
        } catch (Exception activityException) {
          Utils.Error("Could not open Inbox Activity. Message : " + activityException.getMessage());
          Utils.Error("Could not open Inbox Activity. Did you declare it in your AndroidManifest file?");
        }
      } else {
        Utils.Error("Could not open Inbox Activity. Context issue.");
      }
    } else {
      Utils.Error("Could not open Inbox Activity. Inbox not Enabled");
    }
  }

  /**
   * showFeedback activity
   */
  public static void ShowFeedback() {
    // Unlike ShowInbox, this asks MelrerelManager.isFeedbackEnabled_V3() directly. Any failure to
    // open only logs.
    if (MelrerelManager.isFeedbackEnabled_V3()) {
      if (MelrerelManager.mContext != null) {
        try {
          Intent intent = new Intent(MelrerelManager.mContext, Feedback.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          MelrerelManager.mContext.startActivity(intent);
        } catch (Exception activityException) {
          Utils.Error("Could not open Feedback Activity. Did you declare it in your AndroidManifest file?");
        }
      } else {
        Utils.Error("Could not open Feedback Activity. Context issue.");
      }
    } else {
      Utils.Error("Could not open Feedback Activity. Feedback not Enabled");
    }
  }

  /**
   * Isolated method for returning Custom/Standard Inbox status for activity caller
   * 
   * @return
   */
  public static boolean isCustomInboxEnabled() {
    // Custom-inbox mode counts only when the inbox is also enabled.
    return MelrerelManager.isInboxEnabled() && MelrerelManager.isCustomInboxEnabled();
  }

  /**
   * getInboxMessages API
   * 
   * @return received messages in descending key order (highest key first)
   * 
   */
  public static ArrayList<Message> getInboxMessages() {
    HashMap<Long, Message> messages = null;
    Map<Long, Message> sortedMessages = null;
    ArrayList<Message> messagesList = new ArrayList<Message>();
    // Returns null, not an empty list, when the inbox flag is off or customInbox is missing or
    // "0"; an empty list means licensed but no messages.
    if (!MelrerelManager.getSharedPreferences().getBoolean("inboxEnabled", false)) {
      Utils.Error("Inbox is not Licensed in this Application");
      Utils.Error("Contact Melrerel for Licensing");
      return null;
    } else {
      if (MelrerelManager.getSharedPreferences().getString("customInbox", "0").equalsIgnoreCase("0")) {
        Utils.Error("Custom Inbox is not Licensed in this Application");
        Utils.Error("Contact Melrerel for Licensing");
        return null;
      } else {
        // The manager is given the stored last message id; a null map from it gives an empty list.
        String lastId = MelrerelManager.getLastMessageID_V3();
        messages = MelrerelManager.getMessages(lastId);

        if (messages != null) {
          // The TreeMap orders entries by ascending id, and inserting each one at index 0 reverses
          // them, so ids 3, 7 and 5 come out as 7, 5, 3.
          sortedMessages = new TreeMap<Long, Message>(messages);
          System.out.println("After Sorting:");
          Set<Map.Entry<Long, Message>> entries = sortedMessages.entrySet();
          Iterator<Map.Entry<Long, Message>> iterator = entries.iterator();
          while (iterator.hasNext()) {
            Map.Entry<Long, Message> entry = iterator.next();
            Utils.Debug(entry.getKey() + ": ");
            Utils.Debug(entry.getValue().getPostDate().toLocaleString());
            messagesList.add(0, entry.getValue()); // add to first position so latest will be first
          }
        } else {
          Utils.Log("Custom Inbox is Empty");
        }
      }
    }
    return messagesList;
    
  }

  /**
   * deleteMessage API - marks a message (given by id) as deleted by user.
   * 
   * Deleted messages would not be part of getInboxMessages response , deleting twice would no longer make any effect
   * 
   * @param id
   *          unique message id
   */
  public static void deleteMessage(long id) {
    int deletedMessages = 0;
    try {
      // ORMLite gives null for an unknown id, so the call on it throws, the catch logs it, and the
      // count stays 0.
      Message message = MelrerelManager.getHelper().getMessageDao().queryForId(id);
      if (!message.isDeleted()) {
        Utils.Debug("Message ID (" + id + ") Needs to be Deleted");
        // The message is marked both read and deleted, so it also stops counting toward the unread
        // total.
        message.setRead(true);
        message.setDeleted(true);
        // update returns the number of rows changed, and that number decides between success and
        // warning below.
        deletedMessages += MelrerelManager.getHelper().getMessageDao().update(message);
        // After the row is updated, the id and the system NotificationManager are passed to
        // NotificationPriorityQueue.
        NotificationManager notificationManager = (NotificationManager) MelrerelManager.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationPriorityQueue.getInstance().removeMessageFromNotificationManager(notificationManager, id);

      } else {
        Utils.Debug("Message ID (" + id + ") Already Deleted");
      }

    } catch (Exception e) {

      if (e.getMessage() != null) {
        Utils.Error("Failed deleting Message ID " + id + ",with Exception " + e.getMessage());
      }
      Utils.DebugException(e);
    }
    if (deletedMessages > 0) {
      Utils.Debug("Success deleting Message ID : " + id);
      // The INBOX_UPDATED broadcast goes out only when custom-inbox mode is off; with a custom
      // inbox, nothing is broadcast.
      if (!isCustomInboxEnabled()) {
        Intent inboxUpdate = new Intent(MelrerelManager.INBOX_UPDATED);
        MelrerelManager.getContext().sendBroadcast(inboxUpdate);
      }
    } else {
      Utils.Warn("Failed deleting Message ID : " + id + ",Check if already deleted");
    }
  }

  /**
   * getMessageByID API - returns 1 message(give by id) from inbox if exist, else would return null
   * 
   * @param id
   *            : unique message id
   */
  public static Message getMessageByID(long id) {
    Message message = null;
    try {
      // Returns null both when no row has the id and when the query throws SQLException, so
      // callers can't tell the two apart.
      message = MelrerelManager.getHelper().getMessageDao().queryForId(id);
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return message;
  }

  /**
   * openMelrerelMessage API - opens the URL associated with the message object by opening a WebView Activity.
   * 
   * @param msgToOpen
   *            : message object to open inside WebView Activity.
   */
  public static void openMelrerelMessage(Message msgToOpen) {
    if(msgToOpen==null){
      Utils.Error("openMelrerelMessage() tried to open a null object, return without invoking activity");
      return;
    }
    // Starts InboxMessage with the message link and id. fromCustomInbox tells the activity which
    // inbox mode is active.
    Intent viewIntent = new Intent(MelrerelManager.getmContext(), InboxMessage.class);
    viewIntent.putExtra("url", msgToOpen.getLink());
    viewIntent.putExtra("messageId", msgToOpen.getId());
    viewIntent.putExtra("hasMessage", true);
    viewIntent.putExtra("fromInbox", true);
    viewIntent.putExtra("fromCustomInbox", isCustomInboxEnabled());
    viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    MelrerelManager.getmContext().startActivity(viewIntent);
  }

  /* Add custom user registration field (no support for JSON instances; dates in format yyyy-MM-dd'T'HH:mm:ss, or "apx_current_date" for the current date) */
  public static void addCustomFieldToRegistration(String key, Object value) {

    // The non-short-circuit & evaluates both null checks. The else branch then logs each null part
    // separately.
    if (((key != null) & (value != null))) {

      // Only a second alias is refused; adding any other key again overwrites its earlier value in
      // the map.
      if (MelrerelManager.getAdditionalRegistrationFields().containsKey("alias") && key.equalsIgnoreCase("alias")) {
        Utils.Error("Cant add Value as Duplicate Alias String");
        return;
      }

      if (key.length() == 0) {
        Utils.Error("Cant add Key as Empty String (zero length)");
        return;
      }
      if (key.equalsIgnoreCase("")) {
        Utils.Error("Cant add Key as Empty String (zero length)");
        return;
      }
      // The length test and the equalsIgnoreCase("") test reject the same values, so either one
      // alone stops empty text.
      if (value.toString().length() == 0) {
        Utils.Error("Cant add Value as Empty String (zero length)");
        return;
      }
      if (value.toString().equalsIgnoreCase("")) {
        Utils.Error("Cant add Value as Empty String (zero length)");
        return;
      }
      // JSON arrays and objects are refused after the empty-text check, so an empty JSONObject,
      // whose text is "{}", reaches this check.
      if (value instanceof JSONArray) {
        Utils.Error("Cant add value as JSONArray");
        return;
      }
      if (value instanceof JSONObject) {
        Utils.Error("Cant add value as JSONObject");
        return;
      }

      SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_PATTERN);
      String dateToCheck = value.toString();
      // Only the sentinel changes the value. A date-time string is parsed just for the debug log
      // and stored as the original text.
      if (dateToCheck.equalsIgnoreCase(APX_CURRENT_DATE)) {
        SimpleDateFormat df = new SimpleDateFormat(DATE_TIME_PATTERN);
        value = df.format(Calendar.getInstance().getTime());
      } else {
        try {
          Date parsedDate = sdf.parse(dateToCheck);
          Utils.Debug("addCustomFieldToRegistration instanceof Date : " + parsedDate);
        } catch (Exception e) {
          Utils.Debug("addCustomFieldToRegistration value Not Date : " + e.getMessage());
        }
      }

      // Fields collect in the manager's map and are not sent by this method.
      MelrerelManager.getAdditionalRegistrationFields().put(key, value);

    } else {
      if (key == null) {
        Utils.Error("Cant add key as null");

      }
      if (value == null) {
        Utils.Error("Cant add value as null");
      }
    }
  }

}
