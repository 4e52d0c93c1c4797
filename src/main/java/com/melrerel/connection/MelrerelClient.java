/*
 * Builds the JSON requests that the app sends to the Melrerel server and turns the replies into
 * return values and stored settings. Each request passed to call_V3 here has the shape {"key":
 * device ID, "actions": {actionName: body}}. checkResponse_V3 then judges the reply and accepts it
 * only when its metadata.error is false. Results are kept through
 * MelrerelManager.setConfiguration, and values saved at registration are later compared by
 * checkChangedParams so that only changed device data is sent again. Wrappers such as
 * updateDeviceFields, setQuietTime and setAttributesJSON log an object with appID and UDIDHashed,
 * but what they send goes through setAttributesJSON_V3 or assignAttribute_V3.
 */
package com.melrerel.connection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;
import com.melrerel.inbox.Message;
import com.melrerel.push.notificationqueue.NotificationPriorityQueue;
import com.melrerel.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.iid.InstanceID;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class MelrerelClient is effectively an instance of
 * {@link com.melrerel.connection.JSONServerClient JSONServerClient} and is
 * responsible for actual connection to the melrerel server.
 */
@SuppressLint("SimpleDateFormat")
public class MelrerelClient extends JSONServerClient {

	/** The "app version" key. */
	private final static String SERVER_APP_VERSION_KEY = "appVersion";

	/** The "SDK version" key. */
	private final static String SERVER_SDK_VERSION_KEY = "clientVersion";

	/**
	 * Instantiates a new melrerel client.
	 */
	public MelrerelClient() {

		// Creating a client registers it with Melrerel, so the newest instance replaces the one
		// before.
		Melrerel.setClient(this);

	}

	public void setAmazon(String key, String value) {
	}

	/**
	 * Copies a JSONArray into a list of plain objects. A null array gives an empty list, and any
	 * entry whose get throws is logged and left out, so the list can be shorter than the array.
	 */
	public ArrayList<Object> toArray(JSONArray arr) {

		ArrayList<Object> ret = new ArrayList<Object>();
		if (arr != null) {
			for (int i = 0, len = arr.length(); i < len; i++) {

				try {
					ret.add(arr.get(i));
				} catch (JSONException e) {
					Utils.DebugException(e);
				}
			}
		}

		return ret;
	}

	/**
	 * Retrieves the result object from the given json response.
	 * 
	 * @param response
	 *            the response
	 * @return the result
	 */
	private Object getResult(JSONObject response) {

		Object resultObject = null;

		// A null response and a response without a "result" key both give null, so callers cannot
		// tell the two apart.
		if (response != null && response.has("result")) {
			try {
				resultObject = response.get("result");
			} catch (JSONException e) {
				Utils.Debug("Response error: response made JSONException, might not exist");
				Utils.DebugException(e);
			}
		}
		return resultObject;
	}

	/**
	 * Gets the result as a string.
	 * 
	 * @param response
	 *            the response
	 * @return null if response is not object or the String of the result
	 *         object.
	 */

	public String getStringResult(JSONObject response) {

		String result = null;
		// Only a String result is returned; a number, array or object under "result" gives null.
		Object resultObject = getResult(response);

		if (resultObject != null && resultObject instanceof String) {
			result = (String) resultObject;
		}

		return result;
	}

	/**
	 * Gets the result as a boolean.
	 * 
	 * @param response
	 *            the response
	 * @return true if the response is not null
	 */

	public boolean getBooleanResult(JSONObject response) {

		// The response content is not examined: any non-null response counts as true, even one
		// that carries an error.
		return response != null;
	}

	/**
	 * Gets the result as an array list of strings.
	 * 
	 * @param response
	 *            the response
	 * @return an empty String array if result is not valid otherwise a String
	 *         list from the result.
	 */
	public ArrayList<String> getArrayResult(JSONObject response) {

		// Always returns a list, never null. A JSONArray result keeps only its non-empty String
		// entries, e.g. ["a", "", 3, "b"] gives [a, b]. A single non-empty String becomes a
		// one-item list, and anything else gives an empty list.
		ArrayList<String> result = new ArrayList<String>();
		Object resultObject = getResult(response);

		if (resultObject != null) {

			if (resultObject instanceof JSONArray) {

				JSONArray values = (JSONArray) resultObject;

				for (Object value : toArray(values)) {

					if (value instanceof String) {
						String temp = (String) value;
						if (temp.length() > 0)
							result.add(temp);
					}
				}
			} else if (resultObject instanceof String) {
				String temp = (String) resultObject;
				if (temp.length() > 0)
					result.add(temp);
			} else
				Utils.Debug("Result error: result is neither array nor string");
		}

		return result;
	}


	/**
	 * Gets the array entries as a list of strings.
	 * 
	 * @param response
	 *            the response
	 * @return an empty list if response is null, otherwise a String list
	 *         with "" for entries that are not strings.
	 */
	public ArrayList<String> getArrayResult_V3(JSONArray response) {

		// Unlike getArrayResult, this takes the array itself and keeps positions: each index adds
		// exactly one entry, and an entry that getString cannot read becomes "". The list length
		// therefore equals the array length, and a null array gives an empty list.
		ArrayList<String> result = new ArrayList<String>();

		if (response != null) {

			for (int i = 0; i < response.length(); i++) {
				try {
					result.add(response.getString(i));
				} catch (JSONException e) {
					result.add("");
				}
			}
		}

		return result;
	}

	/**
	 * Assign attribute. Supports only "inc" action
	 * 
	 * @param action
	 *            the action (string)
	 * @param attributes
	 *            the attributes
	 * @param data
	 *            the data
	 * @return true if the response is valid
	 */
	public boolean assignAttribute_V3(String action,
			ArrayList<String> attributes, Object data) {

		// Only the "inc" action builds a request; any other non-null action returns false without
		// a call. Only the first attribute name is used and it must exist, because get(0) on an
		// empty list throws an IndexOutOfBoundsException that the JSONException catch does not
		// take. For attribute "score" and data 5 the request is {"key": device ID, "actions":
		// {"inc": {"score": 5}}}.
		boolean result = false;

		if (action == null) {
			Utils.Log("assignAttribute_V3: null action");
		} else {

			if (action.equals("inc")) {
				JSONObject params = new JSONObject();
				JSONObject actionObj = new JSONObject();
				try {
					actionObj.put("key", MelrerelManager.getDeviceID());

					JSONObject jsonKeyValue = new JSONObject();
					jsonKeyValue.put(attributes.get(0), data);
					params.put(action, jsonKeyValue);

					actionObj.put("actions", params);

					Utils.Debug("action = " + actionObj.toString());

					JSONObject callResult = call_V3(actionObj);
					result = checkResponse_V3(callResult);

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}

		return result;
	}

	public boolean assignAttribute_V3(String action,
			ArrayList<String> attributes, float data) {

		// Sends the same request as the Object overload, but the amount is a primitive float. Java
		// picks this overload only for a primitive argument; a boxed Long or Double, as
		// increaseNumericCustomField passes, goes to the Object version.
		boolean result = false;

		if (action == null) {
			Utils.Log("assignAttribute_V3: null action");
		} else {

			if (action.equals("inc")) {
				JSONObject params = new JSONObject();
				JSONObject actionObj = new JSONObject();
				try {
					actionObj.put("key", MelrerelManager.getDeviceID());

					JSONObject jsonKeyValue = new JSONObject();
					jsonKeyValue.put(attributes.get(0), data);
					params.put(action, jsonKeyValue);

					actionObj.put("actions", params);

					Utils.Debug("action = " + actionObj.toString());

					JSONObject callResult = call_V3(actionObj);
					result = checkResponse_V3(callResult);

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}

		return result;
	}

	/**
	 * Gets the application configuration.
	 * 
	 * @return the application configuration
	 * @throws JSONException
	 */

	public JSONObject getApplicationConfiguration_V3() throws JSONException {

		Utils.Debug("getApplicationConfiguration_V3 -> Called");
		JSONObject result = null;
		// A stored "uuid" is reused. The first call creates a random one and saves it, so it stays
		// stable across calls and matches the one prepareRegisterDevice_V3 reads.
		SharedPreferences prefs = MelrerelManager.getSharedPreferences();
		String uuidToServer = null;

		if (prefs.getString("uuid", null) == null) {
			uuidToServer = UUID.randomUUID().toString();
			MelrerelManager.setConfiguration("uuid", uuidToServer);
		} else {
			uuidToServer = prefs.getString("uuid", null);
		}

		Utils.Debug("getApplicationConfiguration_V3 -> Creating AppConfig and Splash Definitions");
		// Asks for two sections by name with empty bodies, "app_conf" and "default_values". The
		// reply's payload carries both under the same keys.
		JSONObject params = new JSONObject();
		params.put("app_conf", "");
		params.put("default_values","");
		JSONObject appConfRequest = new JSONObject();
		appConfRequest.put("key", MelrerelManager.getDeviceID());
		appConfRequest.put("actions", params);
		Utils.Debug("getApplicationConfiguration_V3 -> Request : "
				+ appConfRequest.toString());

		JSONObject callResult = call_V3(appConfRequest);
		// A null reply is only logged here; checkResponse_V3 then returns false and the method
		// returns null.
		if (callResult == null) {
			Utils.Error("response from Melrerel is Null, No AppConfig will be parsed from Melrerel Server");
		}

		boolean validData = checkResponse_V3(callResult);

		if (validData) {
			try {

				JSONObject data = callResult.getJSONObject("payload");

				if (data != null) {

					Utils.Debug("getApplicationConfiguration_V3 -> Server Rsponse Payload : "
							+ data.toString());

					// Every required config field is read before anything is stored. If one is
					// missing, JSONException goes to the outer catch and no setting from this
					// reply is written.
					JSONObject config = data.getJSONObject("app_conf");
					JSONObject defaultValues = data.getJSONObject("default_values");

					Utils.Debug("getApplicationConfiguration_V3 -> Server AppConfig : "
							+ config.toString());
					Utils.Debug("getApplicationConfiguration_V3 -> Server AppConfig DefaultValues : "
							+ defaultValues.toString());

					String apiLink = config.getString("api_link");

					Long appId = config.getLong("id");
					String inboxTitle = config.getString("mailboxTitle");
					String isRTL = config.getString("RTL");

					String moreApps = config.getString("moreApps");
					String feedback = config.getString("feedback");
					String appIsDeleted = "false";

					try {

						// An empty api_link marks the app as deleted. The flag is stored as the
						// text "true" or "false", not as a boolean.
						if (apiLink.equalsIgnoreCase("") || apiLink == null) {
							appIsDeleted = "true";
						}

						Utils.Debug("appDeleted Flag = " + appIsDeleted);

					} catch (Exception e) {

						Utils.Debug("appDeleted Flag Missing , False Set");
						appIsDeleted = "false";
					}

					// feedback and moreApps count as enabled when their text starts with "1". For
					// example, "1" or "10" become true, while "0" or "yes" become false.
					if (feedback.startsWith("1"))
						feedback = "true";
					else
						feedback = "false";

					if (moreApps.startsWith("1"))
						moreApps = "true";
					else
						moreApps = "false";

					String inbox = config.getString("inbox");

					String powered = config.getString("powered");
					String googlePID = config.getString("google_pid");

					/*
					 * A project number with non-digit chars can make GCM
					 * reject the token request even though the integration
					 * might be correct.
					 */
					if (!TextUtils.isDigitsOnly(googlePID)) {
						Utils.Warn("Google Project Number is probably wrong, contains non-digit chars.");
						Utils.Warn("This might cause GCM rejecting the token request.");
						Utils.Warn("Check Melrerel Dashboard App Settings and Verify against your Google Account.");
					}

					// secret, key, sqs_link and coppa_link are not read from the reply; they are
					// stored as empty strings.
					String secret = "";

					String key = "";

					String sqsLink = "";

					String sleep = config.getString("sleep");
					String timeout = config.getString("timeout");

					String customInbox = config.getString("customInbox");
					String udidHashed = config.getString("UDIDHashed");

					String coppaLink = "";

					MelrerelManager.setConfiguration("id", appId);
					MelrerelManager.setConfiguration("mailboxTitle", inboxTitle);

					// RTL is off only for the text "0". Any other value, including "false", turns
					// it on.
					if (isRTL.equalsIgnoreCase("0")) {
						MelrerelManager.setConfiguration("RTL", false);
					} else {
						MelrerelManager.setConfiguration("RTL", true);
					}

					MelrerelManager.setConfiguration("moreApps",
							Boolean.parseBoolean(moreApps));
					MelrerelManager.setConfiguration("feedback",
							Boolean.valueOf(feedback));

					// inbox is handled differently from the two flags above: Boolean.parseBoolean
					// is true only for "true" in any case, so "1" stores false.
					MelrerelManager.setConfiguration("inbox",
							Boolean.parseBoolean(inbox));
					MelrerelManager.setConfiguration("powered", powered);
					MelrerelManager.setConfiguration("google_pid", googlePID);
					MelrerelManager.setConfiguration("secret", secret);
					MelrerelManager.setConfiguration("key", key);
					MelrerelManager.setConfiguration("sqs_link", sqsLink);
					MelrerelManager.setConfiguration("sleep", sleep);
					MelrerelManager.setConfiguration("timeout", timeout);
					MelrerelManager.setConfiguration("customInbox", customInbox);
					MelrerelManager.setConfiguration("UDIDHashed", udidHashed);
					MelrerelManager.setConfiguration("coppa_link", coppaLink);
					MelrerelManager.setConfiguration("deleted", appIsDeleted);
					MelrerelManager.setConfiguration("api_link", apiLink);
					MelrerelManager.setConfiguration("default_values", defaultValues.toString());

					try {
						
						// display_last is optional. A missing or unreadable value stores -1
						// instead of failing the whole configuration.
						Long numOfNotificationsToDisplay = config
								.getLong("display_last");
						Utils.Debug("numOfNotificationsToDisplay = "
								+ numOfNotificationsToDisplay);
						MelrerelManager.setConfiguration("display_last",
								numOfNotificationsToDisplay);

					} catch (Exception exNumOfNotifications) {
						Utils.Error("numOfNotificationsToDisplay Error, Goes to -1 = "
								+ exNumOfNotifications.getMessage());
						MelrerelManager.setConfiguration("display_last", -1L);
					}

					Utils.Debug("getApplicationConfiguration_V3 serverConfiguration in Payload (getAppId_V3) : "
							+ MelrerelManager.getAppId_V3());

					// The payload is returned and the timestamp is written only after every
					// setting above has been stored.
					result = data;
					MelrerelManager.setConfiguration(
							"configuration_values_timestamp",
							new Date().getTime());
				}
			} catch (JSONException e) {
				Utils.Debug("getApplicationConfiguration_V3 error: failed to retrieve payload");
				Utils.DebugException(e);
			}
		} else {
			Utils.Debug("getApplicationConfiguration_V3 error: bad result");
		}

		return result;
	}

	/**
	 * Gets the string attribute.
	 * 
	 * @param attributes
	 *            the attributes
	 * @return the string attribute
	 */
	public ArrayList<String> getStringAttribute_V3(ArrayList<String> attributes) {

		// Passes the names to getAttributes_V3 and returns its list, or null when that call fails.
		ArrayList<String> attr = null;
		Object result = getAttributes_V3(attributes);

		if (result != null && result instanceof ArrayList)
			attr = (ArrayList<String>) result;

		return attr;
	}

	/**
	 * Tag.
	 * 
	 * @param actionName
	 *            the action name
	 * @return the JSON object
	 */
	public JSONObject tag_V3(String actionName) {
		// Sends the tag action with no tag list; the two-argument form shows the request shapes
		// that result.
		return tag_V3(actionName, null);
	}

	/**
	 * Tag.
	 * 
	 * @param actionName
	 *            the action name
	 * @param tags
	 *            the tags
	 * @return the JSON object
	 */
	public JSONObject tag_V3(String actionName, ArrayList<String> tags) {

		JSONObject res = null;

		JSONObject params = new JSONObject();
		JSONObject action = new JSONObject();

		try {

			action.put("key", MelrerelManager.getDeviceID());

			// Request shapes: with tags null and "app_tags", the body is {"app_tags": ""}. With
			// tags null and another action such as "add", it is {"add": ["tags"]}. With a list, it
			// is {"tags": {actionName: [tags...]}}. When tags is null, actionName must not be
			// null, because equalsIgnoreCase is called on it.
			if (tags == null) {

				Utils.Debug("Tags API: IF");

				// "app_tags" sends an empty value. Any other action sends a one-item array holding
				// the literal "tags".
				if (actionName.equalsIgnoreCase("app_tags")) {
					params.put(actionName, "");
					action.put("actions", params);
				} else {
					Utils.Debug("Tags API: NOT APP_TAGS");
					JSONArray tag = new JSONArray();
					tag.put("tags");
					params.put(actionName, tag);
					action.put("actions", params);
				}

			} else {

				Utils.Debug("Tags API: Else");

				JSONArray array = new JSONArray(tags);

				JSONObject tagsByAction = new JSONObject();
				tagsByAction.put(actionName, array);

				params.put("tags", tagsByAction);

				action.put("actions", params);

			}

		} catch (JSONException e) {
			Utils.Debug("Tags API: problem with creating request");
			Utils.DebugException(e);
			return res;
		}

		Utils.Debug("Tags API: creating request = " + action.toString());

		JSONObject callResult = call_V3(action);
		boolean validData = checkResponse_V3(callResult);

		// On success the whole reply is returned, metadata included, not just its payload. Any
		// failure returns null.
		if (validData) {
			if (callResult != null) {
				res = callResult;
			}
		} else
			Utils.Debug("Tags API: error: result is null");

		return res;
	}

	/**
	 * Gets the device messages.
	 * 
	 * @param startFromID
	 *            the start from id
	 * @return the hash map
	 * @throws JSONException
	 *             the jSON exception
	 */
	@SuppressLint("UseSparseArrays")
	public HashMap<Long, Message> getDeviceMessages_V3(String startFromID)
			throws JSONException {

		// Asks for the messages after startFromID with {"messages": {"last_id": startFromID}}.
		JSONObject params = new JSONObject();
		JSONObject messages = new JSONObject();
		JSONObject values = new JSONObject();

		values.put("last_id", startFromID);

		params.put("key", MelrerelManager.getDeviceID());

		messages.put("messages", values);
		params.put("actions", messages);

		Utils.Debug("getDeviceMessages_V3 Params: " + params.toString());

		JSONObject callResult = call_V3(params);

		Utils.Debug(callResult + "");

		boolean validData = checkResponse_V3(callResult);

		// Return values differ by case. Null means an invalid reply or an empty messages array. An
		// empty map means the payload is missing or the newest message matches startFromID.
		// Otherwise the map is keyed by message id.
		HashMap<Long, Message> response = null;

		if (validData) {

			Utils.Debug("getDeviceMessages_V3 msg: result is not null");

			try {
				response = new HashMap<Long, Message>();

				if (callResult.has("payload")) {

					JSONObject payloadObject = (JSONObject) callResult
							.get("payload");
					Object jsonMessages = payloadObject.get("messages");

					if (jsonMessages instanceof JSONArray) {

						JSONArray jsonArrayMessages = (JSONArray) jsonMessages;

						Utils.Debug("getDeviceMessages_V3 messages array");

						if (jsonArrayMessages.length() != 0) {

							// Only the last entry is checked against startFromID. For example,
							// with startFromID "42" and a last entry of id 42, the method returns
							// an empty map even if earlier entries differ.
							JSONObject lastMsgObj = (JSONObject) jsonArrayMessages
									.get(jsonArrayMessages.length() - 1);

							Message lastMsg = Message.FromJson_V3(lastMsgObj);
							boolean stringIsLong = false;

							try {
								Long.parseLong(startFromID);
								stringIsLong = true;
							} catch (Exception e) {
								stringIsLong = false;
							}

							// If the last message in the array has the same id as startFromID, the
							// server sent nothing newer and an empty map is returned. A
							// startFromID that is not a number always counts as new.
							// A last entry that does not parse counts as new too.
							if (stringIsLong && lastMsg != null && lastMsg.getId() == Long.parseLong(startFromID)) {
								Utils.Debug("getDeviceMessages_V3 Nothing new in messages array");
								return response;
							} else if (!stringIsLong || lastMsg == null || lastMsg.getId() != Long.parseLong(startFromID)) {

								Utils.Debug("getDeviceMessages_V3 new messages in messages array");

								// Entries with the same id overwrite one another in the map, so
								// the last one wins. Entries that Message.FromJson_V3 turns into
								// null are skipped.
								for (int i = 0; i < jsonArrayMessages
										.length(); i++) {

									JSONObject msgObj = (JSONObject) jsonArrayMessages
											.get(i);

									Message msg = Message
											.FromJson_V3(msgObj);

									if (msg != null) {
										Utils.Debug("getDeviceMessages_V3 putting into messages array");
										response.put(msg.getId(), msg);
									} else {
										Utils.Debug("getDeviceMessages_V3 nothing to put into messages array");
									}
								}
							}

						} else {
							Utils.Debug("getDeviceMessages_V3 Empty messages array");
							return null;
						}

					}

					else if (jsonMessages instanceof JSONObject) {

						// A single message object is parsed with Message.FromJson, not
						// FromJson_V3. Any exception it throws is logged and leaves the map empty.
						JSONObject jsonObjectMessages = (JSONObject) jsonMessages;

						Utils.Debug("getDeviceMessages_V3 message Obj");

						try {
							Message msg = Message.FromJson(jsonObjectMessages);

							if (msg != null)
								response.put(msg.getId(), msg);
						} catch (Exception ex) {

							Utils.Error("getDeviceMessages_V3 JSONObject EXCEPTION :"
									+ ex.getMessage());

						}
					} else {
						Utils.Error("getDeviceMessages_V3 error: result is not valid messages");
					}

				}
			} catch (JSONException e) {
				Utils.Error("getDeviceMessages_V3 error: General JSONException : "
						+ e.getMessage());
				Utils.DebugException(e);
			}

		} else {
			Utils.Debug("getDeviceMessages_V3 error: result is null");
		}

		return response;
	}

	/**
	 * Returns the requested attribute values as a string list, or null on
	 * failure.
	 */

	public Object getAttributes_V3(ArrayList<String> attributeNames) {
		Object res = null;

		// A null or empty name list returns null before any request is made.
		if (attributeNames == null || attributeNames.size() == 0) {
			Utils.Log("Attributes_V3 API: problem with creating request - attribute cannot be null or empty");
			return res;
		}

		try {

			JSONObject params = new JSONObject();
			JSONObject action = new JSONObject();

			action.put("key", MelrerelManager.getDeviceID());
			params.put("get", new JSONArray(attributeNames));
			action.put("actions", params);

			JSONObject callResult = call_V3(action);

			if (callResult == null)
				return null;

			Utils.Debug("Attributes_V3 API: response : "
					+ callResult.toString());

			boolean validData = checkResponse_V3(callResult);

			if (validData) {

				// The values come back as one comma-separated string, e.g. "red,5" gives [red, 5].
				// An empty string gives one empty entry, and a value that itself holds a comma is
				// split in two.
				JSONObject payloadObject = callResult.getJSONObject("payload");
				String valuesText = payloadObject.getString("get");
				String[] values = valuesText.split(",");
				ArrayList<String> valueList = new ArrayList<String>();

				for (int j = 0; j < values.length; j++) {
					valueList.add(values[j]);
				}

				Utils.Debug("Attributes_V3 API: error: result is not null");
				return valueList;
			} else
				Utils.Debug("Attributes_V3 API: error: result is null");

		} catch (JSONException e) {

			Utils.Debug("Attributes_V3 API: problem with creating request");
			Utils.DebugException(e);
		}

		return res;
	}
	
	/**
	 * Sends the given object as the "set" action, so {"city": "Oslo"} becomes {"actions": {"set":
	 * {"city": "Oslo"}}}. Returns true only when checkResponse_V3 accepts the reply. Several
	 * wrappers in this class send through this method.
	 */
	public boolean setAttributesJSON_V3(JSONObject attributes) {

		boolean isSet = false;

		try {

			JSONObject params = new JSONObject();
			JSONObject action = new JSONObject();

			action.put("key", MelrerelManager.getDeviceID());
			params.put("set", attributes);
			action.put("actions", params);

			Utils.Debug("setAttributesJSON SET API: action : "
					+ action.toString());

			JSONObject callResult = call_V3(action);
			
			if (callResult != null)
				Utils.Debug("setAttributesJSON SET API: response : "
						+ callResult.toString());

			boolean validData = checkResponse_V3(callResult);

			if (validData) {
				Utils.Debug("Attributes_V3 SET API: error: result is not null");
				isSet = true;
			} else {
				Utils.Debug("Attributes_V3 SET API: error: result is null");
				isSet = false;
			}

		} catch (JSONException e) {

			Utils.Debug("Attributes_V3 SET API: problem with creating request");
			Utils.DebugException(e);
		}
		return isSet;
	}
	
	/**
	 * Builds the same request as setAttributesJSON_V3 but with the "unset" action; the log lines
	 * share its text.
	 */
	public boolean unsetAttributesJSON_V3(JSONObject attributes) {

		boolean isSet = false;

		try {

			JSONObject params = new JSONObject();
			JSONObject action = new JSONObject();

			action.put("key", MelrerelManager.getDeviceID());
			params.put("unset", attributes);
			action.put("actions", params);

			Utils.Debug("setAttributesJSON SET API: action : "
					+ action.toString());

			JSONObject callResult = call_V3(action);
			
			if (callResult != null)
				Utils.Debug("setAttributesJSON SET API: response : "
						+ callResult.toString());

			boolean validData = checkResponse_V3(callResult);

			if (validData) {
				Utils.Debug("Attributes_V3 SET API: error: result is not null");
				isSet = true;
			} else {
				Utils.Debug("Attributes_V3 SET API: error: result is null");
				isSet = false;
			}

		} catch (JSONException e) {

			Utils.Debug("Attributes_V3 SET API: problem with creating request");
			Utils.DebugException(e);
		}
		return isSet;
	}

	/**
	 * Wraps the map in a JSONObject and sends it as the "set" action, like setAttributesJSON_V3.
	 */
	public boolean setAttributes_V3(HashMap<String, Object> attributes) {

		boolean isSet = false;

		JSONObject obj = new JSONObject(attributes);

		try {

			JSONObject params = new JSONObject();
			JSONObject action = new JSONObject();

			action.put("key", MelrerelManager.getDeviceID());
			params.put("set", obj);
			action.put("actions", params);

			Utils.Debug("Attributes_V3 SET API: action : " + action.toString());

			JSONObject callResult = call_V3(action);
			
			if (callResult != null)
				Utils.Debug("Attributes_V3 SET API: response : "
						+ callResult.toString());

			boolean validData = checkResponse_V3(callResult);

			if (validData) {
				Utils.Debug("Attributes_V3 SET API: error: result is not null");
				isSet = true;
			} else {
				Utils.Debug("Attributes_V3 SET API: error: result is null");
				isSet = false;
			}

		} catch (JSONException e) {

			Utils.Debug("Attributes_V3 SET API: problem with creating request");
			Utils.DebugException(e);
		}
		return isSet;
	}

	/**
	 * Either list may be null and is then left out of the request, but not both: with both null
	 * nothing is sent and false is returned. Lists ["a"] and ["b"] give {"tags": {"set": ["a"],
	 * "remove": ["b"]}}.
	 */
	public boolean setTags_V3(ArrayList<String> tagsToSet, ArrayList<String> tagsToRemove) {

		boolean isSet = false;

		if (tagsToSet == null && tagsToRemove == null)
			return isSet;

		try {

			JSONObject params = new JSONObject();
			JSONObject keyValue = new JSONObject();
			JSONObject action = new JSONObject();
			action.put("key", MelrerelManager.getDeviceID());

			if (tagsToSet != null)
				params.put("set", new JSONArray(tagsToSet));
			if (tagsToRemove != null)
				params.put("remove", new JSONArray(tagsToRemove));

			keyValue.put("tags", params);
			action.put("actions", keyValue);

			Utils.Debug("setTags_V3 SET API: action : " + action.toString());

			JSONObject callResult = call_V3(action);
			
			if (callResult == null)
				return false;
			else
				Utils.Debug("setTags_V3 SET API: response : "
						+ callResult.toString());

			boolean validData = checkResponse_V3(callResult);

			if (validData) {
				Utils.Debug("setTags_V3 SET API: error: result is not null");
				isSet = true;
			} else {
				Utils.Debug("setTags_V3 SET API: error: result is null");
				isSet = false;
			}

		} catch (JSONException e) {

			Utils.Debug("setTags_V3 SET API: problem with creating request");
			Utils.DebugException(e);
		}

		return isSet;
	}

	/**
	 * The map must contain num_of_purchases or money_spent; otherwise false is returned without a
	 * call. Once one of them is present, every entry in the map is sent under "inc", including
	 * other keys.
	 */
	public boolean incAttributes_V3(HashMap<String, Object> attributes) { // requires num_of_purchases or money_spent

		boolean isInc = false;

		JSONObject obj = new JSONObject(attributes);
		boolean purchases =  attributes.containsKey("num_of_purchases");
		boolean money =  attributes.containsKey("money_spent");
		if (!purchases && !money)
			return isInc;

		try {

			JSONObject params = new JSONObject();
			JSONObject action = new JSONObject();

			action.put("key", MelrerelManager.getDeviceID());
			params.put("inc", obj);
			action.put("actions", params);

			Utils.Debug("Attributes_V3 INC API: action : " + action.toString());

			JSONObject callResult = call_V3(action);
			
			if (callResult != null)
				Utils.Debug("Attributes_V3 INC API: response : "
						+ callResult.toString());

			boolean validData = checkResponse_V3(callResult);

			if (validData) {
				Utils.Debug("Attributes_V3 INC API: error: result is not null");
				isInc = true;
			} else {
				Utils.Debug("Attributes_V3 INC API: error: result is null");
				isInc = false;
			}

		} catch (JSONException e) {

			Utils.Debug("Attributes_V3 SET INC: problem with creating request");
			Utils.DebugException(e);
		}
		return isInc;
	}

	/* Reports the time spent in the app as an activation */
	public boolean reportApplicationToBG_V3(long timeInApp) {

		// Sends timeInApp unchanged as {"activation": {"timeSpent": timeInApp}}.
		// reportApplicationToBG computes that value before calling this method.
		boolean result = false;

		try {

			JSONObject params = new JSONObject();
			JSONObject report = new JSONObject();
			JSONObject time = new JSONObject();

			time.put("timeSpent", timeInApp);
			report.put("activation", time);
			params.put("key", MelrerelManager.getDeviceID());
			params.put("actions", report);

			Utils.Debug("reportApplicationToBG_V3 Params: " + params.toString());

			JSONObject callResult = call_V3(params);
			Utils.Debug(callResult + "");
			result = checkResponse_V3(callResult);

		} catch (JSONException e) {

			Utils.Debug("reportApplicationToBG_V3 API: problem with creating request");
			Utils.DebugException(e);
		}

		return result;
	}
	
	/* Reports an activation together with device parameters that changed since registration */
	public boolean reportApplicationActive_V3(long timeInApp) {

		boolean result = false;

		try {

			JSONObject params = new JSONObject();
			JSONObject report = new JSONObject();
			JSONObject time = new JSONObject();

			time.put("timeSpent", "1");
			report.put("activation", time);
			// The "set" entry carries only the device values that changed since they were last
			// saved. checkChangedParams saves the current values before the request is made, so a
			// change is not reported again on the next activation even if this request fails. A
			// null return leaves "set" out, since org.json's put removes a key given null.
			report.put("set",  checkChangedParams());
			
			params.put("key", MelrerelManager.getDeviceID());
			params.put("actions", report);

			Utils.Debug("reportApplicationActive_V3 Params: " + params.toString());

			JSONObject callResult = call_V3(params);
			Utils.Debug(callResult + "");
			result = checkResponse_V3(callResult);

		} catch (JSONException e) {

			Utils.Debug("reportApplicationActive_V3 API: problem with creating request");
			Utils.DebugException(e);
		}

		return result;
	}

	/**
	 * Reports that a rich message was opened with {"rich_open": {"id": messageID}}. JSON errors
	 * are thrown to the caller rather than caught.
	 */
	public boolean reportDeviceMessageActionOpen_V3(long messageID)
			throws JSONException {

		JSONObject params = new JSONObject();
		JSONObject report = new JSONObject();
		JSONObject msg = new JSONObject();

		msg.put("id", messageID);
		report.put("rich_open", msg);
		params.put("actions", report);
		params.put("key", MelrerelManager.getDeviceID());

		Utils.Debug("reportDeviceMessageActionOpen_V3 Params: "
				+ params.toString());

		JSONObject callResult = call_V3(params);

		return checkResponse_V3(callResult);
	}

	public boolean reportDevicePushOpen_V3(long messageID) throws JSONException {

		JSONObject params = new JSONObject();
		JSONObject report = new JSONObject();
		JSONObject msg = new JSONObject();

		msg.put("id", messageID);
		report.put("push_open", msg);
		params.put("actions", report);
		params.put("key", MelrerelManager.getDeviceID());

		Utils.Debug("reportDevicePushOpen_V3 Params: " + params.toString());

		JSONObject callResult = call_V3(params);

		boolean result = checkResponse_V3(callResult);

		// The notification is removed whatever the server answered. The cast to int keeps only the
		// low 32 bits of the id, e.g. 4294967297 becomes 1.
		NotificationPriorityQueue.getInstance().removeMessageFromNotificationManager(null, (int) messageID);

		return result;
	}

	public boolean reportDevicePushOpenWithAction_V3(long messageID, String type)
			throws JSONException {
		// Builds the same report as reportDevicePushOpen_V3, but the push_open body also carries
		// the open type, app id, OS name and OS release.
		JSONObject params = new JSONObject();
		JSONObject report = new JSONObject();
		JSONObject msg = new JSONObject();
		msg.put("id", messageID);
		msg.put("type", type);
		msg.put("app_id", Melrerel.getMelrerelAppID());
		msg.put("osName", "Android");
		msg.put("osVersion", android.os.Build.VERSION.RELEASE);

		report.put("push_open", msg);
		params.put("actions", report);
		params.put("key", MelrerelManager.getDeviceID());
		Utils.Debug("reportDevicePushOpenWithAction_V3 Params: " + params.toString());

		JSONObject callResult = call_V3(params);
		boolean result = checkResponse_V3(callResult);

		NotificationPriorityQueue.getInstance().removeMessageFromNotificationManager(null, (int) messageID);

		return result;
	}

	/**
	 * Builds the body of the "register" action from device, locale, time zone and display data.
	 * getSystemService is called on MelrerelManager.getContext() without a check, so a null
	 * context throws; registerDevice_V3 catches that and returns false. A JSONException is logged,
	 * and the partly filled object is still returned.
	 */
	private JSONObject prepareRegisterDevice_V3(String registrationID) {

		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) MelrerelManager.getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		TimeZone tz = TimeZone.getDefault();
		Locale loc = Locale.getDefault();
		JSONObject registerParams = new JSONObject();
		wm.getDefaultDisplay().getMetrics(dm);

		String uuidToServer = null;

		SharedPreferences prefs = MelrerelManager.getSharedPreferences();
		// Uses the same stored uuid as getApplicationConfiguration_V3 and creates and saves one on
		// first use.
		if (prefs.getString("uuid", null) == null) {
			uuidToServer = UUID.randomUUID().toString();
			MelrerelManager.setConfiguration("uuid", uuidToServer);
		} else {
			uuidToServer = prefs.getString("uuid", null);
		}

		try {
			// Sends both the hashed id from MelrerelManager and the raw device id, which is also
			// the request key.
			registerParams.put("UDIDHashed", MelrerelManager.getAppUDIDHashed());
			registerParams.put("appID", MelrerelManager.getAppId_V3());
			registerParams.put("uuid", uuidToServer);
			registerParams.put("realUDID", MelrerelManager.getDeviceID());
			registerParams.put("pushToken", registrationID);
			registerParams.put(SERVER_APP_VERSION_KEY,
					MelrerelManager.getAppVersion());
			registerParams.put(SERVER_SDK_VERSION_KEY,
					MelrerelManager.getAppClientVersion());
			registerParams.put("hardwareType", android.os.Build.MODEL);
			registerParams.put("osName",
					android.os.Build.VERSION.RELEASE);
			registerParams.put("osNumber",
					android.os.Build.VERSION.SDK_INT);
			registerParams.put("locale", loc.toString());
			registerParams.put("timeZone", tz.getID());
			registerParams.put("resolution", dm.widthPixels + "x"
					+ dm.heightPixels);
			registerParams.put("density", dm.densityDpi);
			registerParams.put("platform", "Android");

			// Extra fields from MelrerelManager are nested under "customFields" rather than merged
			// into the top level.
			Map<String, Object> customFieldsForRegistration = MelrerelManager
					.getAdditionalRegistrationFields();
			if (customFieldsForRegistration != null) {
				JSONObject customFieldsForRegistrationJSON = new JSONObject(
						customFieldsForRegistration);
				Utils.Debug("customFieldsForRegistration : "
						+ customFieldsForRegistrationJSON.toString());
				registerParams.put("customFields",
						customFieldsForRegistrationJSON);

			} else {
				Utils.Debug("customFieldsForRegistration : Empty");
			}

			Utils.Debug("prepareRegisterDevice Params : "
					+ registerParams.toString());
		} catch (JSONException e) {
			Utils.Debug("prepareRegisterDevice JSONException - problem with parameters");
			Utils.DebugException(e);
		}
		return registerParams;
	}

	/**
	 * Registers the device to melrerel
	 * 
	 * @return true if device registration request was successful.
	 */
	public boolean registerDevice_V3(String registrationID) {

		boolean deviceRegistered = false;
		SharedPreferences prefs = MelrerelManager.getSharedPreferences();
		// Once the registered flag is set, this returns true at once without any request, so
		// repeat calls do not register again.
		boolean isRegistered = prefs.getBoolean(MelrerelManager.REGISTERED_ON_MELREREL, false);

		if (isRegistered) {
			Utils.Warn("Probably Multiple Calls to Melrerel Registration");
			Utils.Warn("Use the Observers as explained in the Melrerel Wiki Pages");
			return true;
		}

		DisplayMetrics dm = new DisplayMetrics();
		TimeZone tz = TimeZone.getDefault();
		Locale loc = Locale.getDefault();

		WindowManager wm = null;

		// Without a context, the system Resources metrics are used, so the stored resolution and
		// density come from Resources.getSystem().
		if (MelrerelManager.getContext() != null) {
			wm = (WindowManager) MelrerelManager.getContext().getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);
		} else {
			dm = Resources.getSystem().getDisplayMetrics();
		}

		JSONObject params = new JSONObject();
		try {
			JSONObject paramsToSend = new JSONObject();
			params.put("key", MelrerelManager.getDeviceID());

			// The request holds two actions: "time" with an empty value, and "register". The
			// reply's payload.time is read below to compute the clock offset.
			paramsToSend.put("time", "");
			paramsToSend.put("register", prepareRegisterDevice_V3(registrationID));

			params.put("actions", paramsToSend);
			Utils.Debug("registerDevice_V3 Params: " + params.toString());

			JSONObject callResult = call_V3(params);
			deviceRegistered = checkResponse_V3(callResult);

			if (deviceRegistered) {

				if (callResult != null)
					Utils.Debug("registerDevice_V3 response : "+ callResult.toString());

				// Locale, time zone and the app and SDK versions stored here are read back by
				// checkChangedParams under the same keys to decide what to send again.
				MelrerelManager.setConfiguration("registration_values_key", MelrerelManager.getDeviceID());
				MelrerelManager.setConfiguration("registration_values_pt", registrationID);
				MelrerelManager.setConfiguration(MelrerelManager.SHARED_PREFS_APP_VERSION_KEY, MelrerelManager.getAppVersion());
				MelrerelManager.setConfiguration(MelrerelManager.SHARED_PREFS_SDK_VERSION_KEY, MelrerelManager.getAppClientVersion());
				MelrerelManager.setConfiguration("registration_values_ht", android.os.Build.MODEL);
				MelrerelManager.setConfiguration("registration_values_onm", android.os.Build.VERSION.RELEASE);
				MelrerelManager.setConfiguration("registration_values_onu", android.os.Build.VERSION.SDK_INT);
				MelrerelManager.setConfiguration("registration_values_cl", loc.toString());
				MelrerelManager.setConfiguration("registration_values_tzn", tz.getID());

				Map<String, Object> customFieldsForRegistration = MelrerelManager
						.getAdditionalRegistrationFields();
				if (customFieldsForRegistration != null) {
					Set<String> keySetOfCustomFields = customFieldsForRegistration.keySet();

					// Each custom field is stored under its own name with no prefix, unlike the
					// registration_values_ keys above.
					for (String key : keySetOfCustomFields) {
						MelrerelManager.setConfiguration(key, customFieldsForRegistration.get(key));
					}
				}

				if (dm != null) {
					MelrerelManager.setConfiguration("registration_values_resolution", dm.widthPixels + "x" + dm.heightPixels);
					MelrerelManager.setConfiguration("registration_values_density", dm.densityDpi);
				} else {
					Utils.Warn("Cannot get Display DPI and Metrics for this Device,"
							+ " Setting Medium Default with 800x480");
					MelrerelManager.setConfiguration("registration_values_resolution", "480x800");
					MelrerelManager.setConfiguration("registration_values_density", DisplayMetrics.DENSITY_MEDIUM);
				}

				// Registration resets the last message id to "" here and geoVersion to 0 below.
				MelrerelManager.setConfiguration("latestMessageID", "");
				MelrerelManager.setConfiguration("registration_values_timestamp", new Date().getTime());
				String serverTime = null;

				try {

					JSONObject payloadObject = callResult.getJSONObject("payload");
					serverTime = payloadObject.getString("time");

				} catch (Exception e) {
					if (e.getMessage() != null)
						Utils.Error("Registration Time Error: Exception:"+ e.getMessage());
					else
						Utils.Error("Registration Time Error: Exception:"+ e.toString());
				}
				// The offset is server time minus device time in milliseconds. A server time of
				// 12:00:05 read while the device clock says 12:00:00 stores 5000. The text is
				// parsed in the device's default time zone, because the formatter sets none. A
				// missing or unparsable time means no offset is written.
				if (serverTime != null) {
					DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					Date serverDate;
					try {
						serverDate = formatter.parse(serverTime);
						Date now = new Date();
						long serverTimeDiff = serverDate.getTime() - now.getTime();
						MelrerelManager.setConfiguration("SERVER_DEVICE_TIME_DIFF", serverTimeDiff);
					} catch (ParseException e) {
						Utils.Debug("registerDevice_V3 is not a valid time");
						serverTime = null;
					}
				}

				MelrerelManager.setConfiguration("geoVersion", 0);
			
			} else {
				Utils.Debug("Registration Failed - Payload - Missing");
				deviceRegistered = false;
			}
		} catch (Exception e) {
			if (e.getMessage() != null)
				Utils.Error("Registration Failed - Exception Message :"
						+ e.getMessage());
			else
				Utils.Error("Registration Failed - Exception toString :"
						+ e.toString());
			Utils.DebugException(e);
			deviceRegistered = false;
		}

		return deviceRegistered;
	}

	/**
	 * Generic checkResponse for server check result
	 * 
	 * @param response
	 * @return true if no error.
	 */
	private boolean checkResponse_V3(JSONObject response) {
		
		// Only an explicit error of false in "metadata" counts as success. A null reply gives
		// false at once. Missing metadata, or an error value that getBoolean cannot read, gives
		// false after the exception is logged.
		boolean valid = false;
		if (response != null) {

			try {

				JSONObject metadata = response.getJSONObject("metadata");

				valid = (metadata.getBoolean("error") == false);

			} catch (Exception ex) {

				Utils.Error("Melrerel SDK response Error is : " + ex.toString());
				Utils.DebugException(ex);

			}
		}
		return valid;
	}

	/**
	 * Method for incrementing numeric Custom Fields
	 * 
	 * @return true if request has been sent
	 */

	public boolean increaseNumericCustomField(String setProperty, Object value) {
		final String cmd = "inc";
		boolean res = false;
		Number number = null;

		// Numbers are used as they are; a String is tried as a long, then as a double. Anything
		// else, or nothing at all before Melrerel is ready, returns false.
		if (value instanceof Number) {
			number = (Number) value;
			ArrayList<String> attributes = new ArrayList<String>();
			attributes.add(setProperty);
			if (Melrerel.isReady()) {
				res = assignAttribute_V3(cmd, attributes, number);
			}
		} else if (value instanceof String) {
			String str = String.valueOf(value);
			try {
				// For example, "7" goes up as the Long 7, while "2.5" fails here and goes up as
				// the Double 2.5. Both reach the Object overload of assignAttribute_V3.
				Long num = Long.parseLong(str);
				ArrayList<String> attributes = new ArrayList<String>();
				attributes.add(setProperty);
				if (Melrerel.isReady()) {
					res = assignAttribute_V3(cmd, attributes, num);
				}

			} catch (Exception e) {
				// not an integer, try it as a decimal
				try {
					Double num = Double.valueOf(str);
					ArrayList<String> attributes = new ArrayList<String>();
					attributes.add(setProperty);
					if (Melrerel.isReady()) {
						res = assignAttribute_V3(cmd, attributes, num);
					}
				} catch (Exception ex) {
					// not a number, nothing to increase
				}
			}

		} else {
			res = false;
		}

		return res;
	}
	
	
	public boolean SetQuietTime_V3(String setProperty, String startTime,
			String endTime) {

		boolean res = false;

		// Sends quiet_from and quiet_to as a "set" action and returns the server's verdict.
		try {
			JSONObject keyValue = new JSONObject();
			keyValue.put("quiet_from", startTime); 
			keyValue.put("quiet_to", endTime);
            Utils.Debug("SetQuietTime_V3 Params: " + keyValue.toString());
            res = setAttributesJSON_V3(keyValue);
            // Stored locally regardless of the server result
            MelrerelManager.setConfiguration("startQuietTime", startTime);
            MelrerelManager.setConfiguration("endQuietTime", endTime);

		} catch (Exception e) {
			Utils.Debug("SetQuietTime_V3 API: problem with creating request");
			Utils.DebugException(e);
		}

		return res;
	}
	
	
	/**
	 * Requests the interstitial for an event with {"interstitial": {"event": eventName}}. Returns
	 * payload.interstitial, or null on any failure or when that object is missing. eventName must
	 * not be null, because contains is called on it.
	 */
	public JSONObject getInterstital(String eventName) throws JSONException {

		JSONObject params = new JSONObject();
		JSONObject report = new JSONObject();
		JSONObject event = new JSONObject();

		event.put("event", eventName);
		report.put("interstitial", event);
		// Any event name that contains "splash" also sends current device values under "device",
		// with hardwareType always empty.
		if(eventName.contains("splash"))
		{
			JSONObject deviceParameters = new JSONObject();
			deviceParameters.put(SERVER_APP_VERSION_KEY, MelrerelManager.getAppVersion());
			deviceParameters.put(SERVER_SDK_VERSION_KEY, MelrerelManager.getAppClientVersion());
			deviceParameters.put("locale", Melrerel.getDeviceLocale());
			deviceParameters.put("timeZone", TimeZone.getDefault().getID());
			deviceParameters.put("hardwareType", "");
			deviceParameters.put("osName", Melrerel.getDeviceOsName());
			deviceParameters.put("osNumber", Melrerel.getDeviceOsNumber());
			deviceParameters.put("density", Melrerel.getDeviceDensity());
			deviceParameters.put("resolution", Melrerel.getDeviceResolution());
			deviceParameters.put("num_of_purchases", Melrerel.getNumProductPurchased());
			deviceParameters.put("money_spent", Melrerel.getInAppPayment());
			event.put("device", deviceParameters);
		}
		params.put("actions", report);
		params.put("key", MelrerelManager.getDeviceID());
		Utils.Debug("getInterstital Params: " + params.toString());
		JSONObject callResult = call_V3(params);
		boolean result = checkResponse_V3(callResult);

		if (result) {
			Utils.Debug("getInterstital : Success from Melrerel Server");
			Utils.Debug("getInterstital response: " + callResult);
			try {
				return callResult.getJSONObject("payload")
						.getJSONObject("interstitial");
			} catch (Exception ex) {
				Utils.Debug("getInterstital : response empty");
			}
		}

		Utils.Debug("getInterstital : Failed from Melrerel Server");
		return null;
	}

	/**
	 * Asks which messages were deleted since lastChecked and deletes each returned id from the
	 * local message store. A row that cannot be deleted is logged and skipped so the rest still
	 * go. The server's array is returned as is, or null on any failure.
	 */
	private JSONArray getDeletedMessages(Long lastChecked) {

		try {

			JSONObject params = new JSONObject();
			JSONObject report = new JSONObject();
			JSONObject deletedMessagesRequest = new JSONObject();

			deletedMessagesRequest.put("last_checked", lastChecked);
			report.put("del_messages", deletedMessagesRequest);
			params.put("actions", report);
			params.put("key", MelrerelManager.getDeviceID());

			Utils.Debug("getDeletedMessages Params: " + params.toString());

			JSONObject callResult = call_V3(params);
			boolean result = checkResponse_V3(callResult);
			if (result) {
				Utils.Debug("getDeletedMessages : Melrerel Server Response is : "
						+ callResult.toString());
				if (callResult.has("payload")) {
					try {
						JSONObject payloadObject = callResult
								.getJSONObject("payload");
						JSONArray arrayOfMsgs = payloadObject
								.getJSONArray("del_messages");
						Utils.Debug("getDeletedMessages : Payload from Melrerel Server Not Empty");
						for (int i = 0; i < arrayOfMsgs.length(); i++) {
							try {
								MelrerelManager.getHelper().getMessageDao()
										.deleteById(arrayOfMsgs.getLong(i));
							} catch (Exception sqlEx) {
								Utils.Debug("getDeletedMessages : Cannot Delete MsgID("
										+ arrayOfMsgs.opt(i)
										+ "):"
										+ sqlEx);
							}
						}
						return arrayOfMsgs;
					} catch (Exception ex) {
						Utils.Debug("getDeletedMessages : Payload from Melrerel Server  Empty,Reason = "
								+ ex.getMessage());
						return null;
					}
				}
				return null;
			} else {
				return null;
			}
		} catch (Exception e) {
			Utils.Debug("getDeletedMessages : Failed from Melrerel Server,Reason = "
					+ e.getMessage());
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Fetches the server time with {"unix_time": ""}, stores it as "unix_time" and returns it. An
	 * invalid reply, a missing payload or any exception returns 0, which here stands for no value.
	 */
	private long getUnixTimeSync() {

		JSONObject params = new JSONObject();
		JSONObject report = new JSONObject();

		try {

			report.put("unix_time", "");
			params.put("actions", report);
			params.put("key", MelrerelManager.getDeviceID());

			Utils.Debug("getUnixTimeSync Params: " + params.toString());

			JSONObject callResult = call_V3(params);

			boolean result = checkResponse_V3(callResult);

			if (result) {

				if (callResult.has("payload")) {

					Utils.Debug("getUnixTimeSync : payload = "
							+ ((JSONObject) callResult.get("payload"))
									.toString());

					if (!(callResult.get("payload") instanceof JSONArray)) {

						Long unixTime = ((JSONObject) callResult
								.get("payload")).getLong("unix_time");

						MelrerelManager.setConfiguration("unix_time", unixTime);

						return unixTime;
					} else
						Utils.Debug("getUnixTimeSync : Failed from Melrerel Server, Payload Empty");
				}
			}

			return 0;

		} catch (Exception e) {

			Utils.Debug("getUnixTimeSync : Failed from Melrerel Server, Reason = "
					+ e.getMessage());
			e.printStackTrace();
			return 0;

		}

	}


	/**
	 * Compares locale, time zone, SDK version and app version with the values saved in shared
	 * preferences, returns only the changed ones and saves the new values as it goes. A saved
	 * locale of en_US and a current one of fr_FR gives {"locale": "fr_FR"}; if nothing changed it
	 * gives {}. Returns null when the device is not registered or on any exception.
	 */
	private JSONObject checkChangedParams() {

		JSONObject setParams = new JSONObject();

		try {

			TimeZone tz = TimeZone.getDefault();
			Locale loc = Locale.getDefault();

			String currentSdkVersion = MelrerelManager.getAppClientVersion();
			String currentAppVersion = MelrerelManager.getAppVersion();

			SharedPreferences prefs = MelrerelManager.getSharedPreferences();
			boolean isRegistered = prefs.getBoolean(MelrerelManager.REGISTERED_ON_MELREREL,
					false);
			if (!isRegistered)
				return null;

			String savedLoc = prefs.getString("registration_values_cl", "");
			String savedTimeZone = prefs.getString("registration_values_tzn",
					"");
			prefs.getInt("registration_values_tzs", 0);
			String savedSDKVersion = prefs.getString(MelrerelManager.SHARED_PREFS_SDK_VERSION_KEY,
					"");
			String savedApplicationVersion = prefs.getString(
					MelrerelManager.SHARED_PREFS_APP_VERSION_KEY, "");

			SharedPreferences.Editor editor = prefs.edit();

			if (!savedLoc.equals(loc.toString())) {
				setParams.put("locale", loc.toString());
				editor.putString("registration_values_cl", loc.toString());
			}

			if (!currentSdkVersion.equals(savedSDKVersion)) {
				setParams.put(SERVER_SDK_VERSION_KEY, currentSdkVersion);
				editor.putString(MelrerelManager.SHARED_PREFS_SDK_VERSION_KEY, currentSdkVersion);
			}

			if (!currentAppVersion.equals(savedApplicationVersion)) {
				setParams.put(SERVER_APP_VERSION_KEY, currentAppVersion);
				editor.putString(MelrerelManager.SHARED_PREFS_APP_VERSION_KEY, currentAppVersion);
			}

			if (!savedTimeZone.equals(tz.getID())) {
				setParams.put("timeZone", tz.getID());
				editor.putString("registration_values_tzn", tz.getID());
			}

			// commit writes synchronously on this thread, so the saved values are already updated
			// when the caller sends the request.
			editor.commit();

			Utils.Debug("changed params: " + setParams);

			return setParams;

		} catch (Exception e) {
			Log.e("MelrerelSDK",
					"Cannot create setParams, Error Message : "
							+ e.getMessage());

		}

		return null;

	}

	/**
	 * Derives the seconds spent in the app from MelrerelManager's two stored times and reports
	 * them only when the result is positive.
	 */
	public boolean reportApplicationToBG() {

		boolean result = false;
		long calculatedTimeInApp = 0l;

		try {

			JSONObject params = new JSONObject();
			
			MelrerelManager.getOldTimeInApp();
			MelrerelManager.setTimeInAppT0();
			calculatedTimeInApp = (MelrerelManager.mOldTimeInAppT0 - MelrerelManager.mOldTimeInAppT1);
			
			Utils.Debug("Calculated time in app from : mOldTimeInAppT1 = " + MelrerelManager.mOldTimeInAppT1 + ", mOldTimeInAppT0 = " + 
					MelrerelManager.mOldTimeInAppT0 + ", timeInApp = " + 
					calculatedTimeInApp);

			
			// A value is kept only when both times are non-zero and T0 is not after T1; it is then
			// made positive and divided by 1000. For example, T1 = 9000 and T0 = 4000 give -5000,
			// then 5000, then 5. A positive difference or a zero time gives 0, an equal pair also
			// ends at 0, and nothing is sent.
			if (!(MelrerelManager.mOldTimeInAppT1 == 0l || MelrerelManager.mOldTimeInAppT0 == 0l) && (calculatedTimeInApp <= 0l))
            {
				calculatedTimeInApp = Math.abs(calculatedTimeInApp);
				calculatedTimeInApp = calculatedTimeInApp / 1000;
            }
			else
			{
				calculatedTimeInApp = 0l;
			}
			
			if(calculatedTimeInApp > 0l) {
				// params is only logged; reportApplicationToBG_V3 builds the request that is sent.
				params.put("appID", MelrerelManager.getAppId_V3());
				params.put("UDIDHashed", MelrerelManager.getAppUDIDHashed());
				params.put("timeSpent", calculatedTimeInApp);
				Utils.Debug("reportApplicationToBG_SQS Params: " + params.toString());
				result = reportApplicationToBG_V3(calculatedTimeInApp);
			}


		} catch (Exception e) {

			Utils.Debug("reportApplicationActive_SQS API: problem with creating request");
			Utils.DebugException(e);
			// On an exception the report is still tried with whatever value had been computed so
			// far, or 0 if the failure came first.
			result = reportApplicationToBG_V3(calculatedTimeInApp);

		}

		return result;
	}
	
	/**
	 * money_spent is parsed as a float and num_of_purchases as an int, e.g. "2.5" gives 2.5 and
	 * "3" gives 3; other fields are sent as text. A value that does not parse throws, is logged,
	 * and returns false.
	 */
	public boolean updateDeviceFields(String cmd, String value, String setField) {

		boolean res = false;

		JSONObject keyValue = new JSONObject();

		try {

			JSONObject params = new JSONObject();

			if (setField.equalsIgnoreCase("money_spent"))
				keyValue.put(setField, Float.parseFloat(value));
			else if (setField.equalsIgnoreCase("num_of_purchases"))
				keyValue.put(setField, Integer.parseInt(value));
			else
				keyValue.put(setField, value);
			
			params.put("appID", MelrerelManager.getAppId_V3());
			params.put("UDIDHashed", MelrerelManager.getAppUDIDHashed());
			// params is only used for the log line; the server request sends keyValue alone.
			params.put(cmd, keyValue);

			Utils.Debug("updateDeviceFields_SQS Params: " + params.toString());

			// For pushToken, "unset" replaces the value with "", and "set" adds an empty
			// pushToken_bk next to the new token.
			if (cmd.equalsIgnoreCase("unset")
					&& setField.equals("pushToken"))
				keyValue.put(setField, "");
			else if (cmd.equalsIgnoreCase("set")
					&& setField.equals("pushToken"))
				keyValue.put("pushToken_bk", "");

			// "inc" goes out through the "inc" action; every other update, "unset" included,
			// through the "set" action.
			if (cmd.equalsIgnoreCase("inc"))
				res = assignAttribute_V3("inc", new ArrayList<String>(Collections.singletonList(setField)), keyValue.get(setField));
			else
				res = setAttributesJSON_V3(keyValue);

		} catch (Exception e) {
			Utils.Error("updateDeviceFields API: problem with request");
			Utils.DebugException(e);
		}

		return res;
	}

	@SuppressWarnings("unused")
	public boolean updateDeviceFieldsViaArrays(String cmd,
			ArrayList<String> setFieldValues, ArrayList<String> setFields) {

		boolean res = false;

		JSONObject keyValue = new JSONObject();

		try {

			// The two lists pair by index and must be the same size; otherwise false is returned
			// with no request. Values are sent as text and are not parsed as updateDeviceFields
			// does.
			if (setFieldValues.size() != setFields.size())
				return res;

			JSONObject params = new JSONObject();

			for (int i = 0; i < setFieldValues.size(); i++) {

				String setField = setFields.get(i);
				String value = setFieldValues.get(i);

				keyValue.put(setField, value);
			}
			params.put("appID", MelrerelManager.getAppId_V3());
			params.put("UDIDHashed", MelrerelManager.getAppUDIDHashed());
			params.put(cmd, keyValue);

			res = setAttributesJSON_V3(keyValue);

		} catch (Exception e) {
			Utils.Error("updateDeviceFieldsViaArray API: problem with request");
			Utils.DebugException(e);
		}

		return res;
	}

	/**
	 * Goes through updateDeviceFields with "inc", so the value must parse as an int. Nothing is
	 * sent before Melrerel is ready.
	 */
	public boolean increaseNumProductPurchased_SQS(String value) {
		boolean result = false;
		String field = "num_of_purchases";
		if (Melrerel.isReady()) {
			result = updateDeviceFields("inc", value, field);
		}
		return result;
	}

	/**
	 * Works like increaseNumProductPurchased_SQS for money_spent, whose value is parsed as a
	 * float.
	 */
	public boolean increaseInAppPayment_SQS(String value) {
		boolean result = false;
		String field = "money_spent";
		if (Melrerel.isReady()) {
			result = updateDeviceFields("inc", value, field);
		}
		return result;
	}

	/**
	 * A property starting with "push" is turned off by an "unset". It is turned on by fetching a
	 * fresh GCM token through InstanceID, which requires Google Play Services to report SUCCESS;
	 * otherwise the result stays false. Any other property is "set" to "0" or "1", and its flag is
	 * stored as the property name plus "Enabled", e.g. "sms" gives "smsEnabled".
	 */
	public boolean OptOut_SQS(String setProperty, boolean toggle) {

		boolean res = false;

		if (setProperty == null || setProperty.length() == 0) {
			Utils.Error("No Key for OptOut (Empty/Null), returning false");
			return false;
		}

		if (setProperty.startsWith("push")) {

			if (!toggle) {

				res = updateDeviceFields("unset", "1", setProperty);
				// The local flag is stored whatever the server answered.
				MelrerelManager.setConfiguration("pushEnabled", false);

			} else {

				try {
					int resultCode = GooglePlayServicesUtil
							.isGooglePlayServicesAvailable(MelrerelManager
									.getContext());

					if (resultCode == ConnectionResult.SUCCESS) {

						Utils.Debug("OptOut : GooglePlayServicesUtil Exists, Chances are we have GooglePlayServices Integrated");

						try {

							String regid = InstanceID.getInstance(
									MelrerelManager.getmContext()).getToken(
									MelrerelManager.getSenderId(), "GCM", null);
							res = updateDeviceFields("set", regid, setProperty);
							MelrerelManager.setConfiguration("pushEnabled",
									true);

						} catch (Exception e) {
							Utils.Error("OptOut : Could not set pushToken enabled, Exception = "
									+ e.getMessage());
							Utils.DebugException(e);
						}
					}

				} catch (Exception e) {
					Utils.DebugException(e);
				}
			}

		} else {

			if (!toggle) {
				res = updateDeviceFields("set", "0", setProperty);
				MelrerelManager.setConfiguration(setProperty + "Enabled", false);
			} else {
				res = updateDeviceFields("set", "1", setProperty);
				MelrerelManager.setConfiguration(setProperty + "Enabled", true);
			}
		}

		return res;
	}

	/**
	 * Unlike SetQuietTime_V3, this stores the times locally only when the server accepts them.
	 */
	@SuppressWarnings("unused")
	public boolean setQuietTime(String setProperty, String startTime,
			String endTime) {

		boolean res = false;

		JSONObject params = new JSONObject();

		JSONObject keyValue = new JSONObject();

		try {

			keyValue.put("quiet_from", startTime);

			keyValue.put("quiet_to", endTime);

			params.put("appID", MelrerelManager.getAppId_V3());
			params.put("UDIDHashed", MelrerelManager.getAppUDIDHashed());
			params.put("set", keyValue);

			Utils.Debug("SetQuietTime Params: " + params.toString());

			res = setAttributesJSON_V3(keyValue);

			if (res) {
				MelrerelManager.setConfiguration("startQuietTime", startTime);
				MelrerelManager.setConfiguration("endQuietTime", endTime);
			} else {
				Utils.Error("SetQuietTime Failed");
			}

		} catch (Exception e) {
			Utils.Debug("updateDeviceField(QuietTime) API: problem with request");
			Utils.DebugException(e);
		}

		return res;
	}

	
	/*
	 * Sets the given attributes on the device with a "set" action.
	 */

	public boolean setAttributesJSON(JSONObject setJsonObject) {

		// Delegates to setAttributesJSON_V3; the object with appID and UDIDHashed is built only
		// for the log line.
		boolean result = false;

		try {

			JSONObject jsonParams = new JSONObject();
			jsonParams.put("appID", MelrerelManager.getAppId_V3());
			jsonParams.put("UDIDHashed", MelrerelManager.getAppUDIDHashed());
			jsonParams.put("set", setJsonObject);

			Utils.Debug("updateDeviceFields Params: " + jsonParams.toString());

			result = setAttributesJSON_V3(setJsonObject);

		} catch (Exception e) {
			Utils.Error("updateDeviceFields API: problem with request");
			Utils.DebugException(e);
		}

		return result;

	}
	
	
	/**
	 * Reports a push open from a notification button on a background AsyncTask, so the network
	 * call stays off the calling thread. The result is dropped, and errors are only logged.
	 */
	@SuppressLint("NewApi")
	public void reportDevicePushOpenFromButton(final long messageId,final String typeOfOpen)
	    {
	        AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>() {

	            @Override
	            protected Void doInBackground(Void... params) {

	            	
	                try {
	                    Utils.Debug("Application Opened from PushNotification Button, doInBackground PushOpenID =" + messageId);
						reportDevicePushOpenWithAction_V3(messageId,typeOfOpen);
	                   
	                } catch (Exception e) {
	                    Utils.Debug("reportDevicePushOpenFromButton: error reporting message " + messageId);
	                    Utils.DebugException(e);
	                }

	                return null;
	            }

	            @Override
	            protected void onPostExecute(Void result) {
	                super.onPostExecute(result);

	            }
	        };
	        
	        // Uses the shared thread pool when Utils reports that parallel execution is possible,
	        // so this report does not wait behind other tasks; otherwise the default execute is
	        // used.
	        if (Utils.checkForParallelExecutionCapability()) {
	            t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});

	        } else {
	            t.execute(new Void[]{});
	        }

	    }

}
