package com.melrerel.api.attributes;

import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;
import com.melrerel.connection.MelrerelClient;
import com.melrerel.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * This class responsible for getters and setters for different attributes of the device.
 */
public class MelrerelDeviceAttributes {

	/**
	 * Runs while INSTANCE is built during class initialisation; the client field is declared above
	 * INSTANCE with no initializer, so this assignment is kept.
	 */
	private MelrerelDeviceAttributes () {
		if (melrerelRestClient == null)
			melrerelRestClient = new MelrerelClient ();
	}

	// Keep a reference to the RestClient
	private static MelrerelClient melrerelRestClient;
	private static final MelrerelDeviceAttributes INSTANCE = new MelrerelDeviceAttributes();
	private static final String REG_PREFIX = "registration_values_";

	/**
	 * Get a singleton instance of the MelrerelDeviceAttributes
	 * @return a MelrerelDeviceAttributes static instance
	 */
	public static MelrerelDeviceAttributes getInstance() {
		return INSTANCE;
	}

	/**
	 * This method return a registration cached.
	 * @return a String with registration cached with the String cache key received.
	 */
	private static String getCachedRegistrationValue(String cacheKey) {
		// "NotFound" marks a cache miss; a cached value equal to it in any letter case counts as
		// missing too.
		String sVal= "NotFound";

		try {
			// Keys carry the prefix, e.g. "ht" is read from "registration_values_ht".
			sVal = MelrerelManager.getSharedPreferences().getString(REG_PREFIX + cacheKey, "NotFound");

			if (sVal.equalsIgnoreCase("NotFound"))
				Utils.Warn ("Cached value "+ cacheKey + " not found, will go to Server");
		} catch (Exception ex){
			Utils.Error ("Cached value "+ cacheKey + " not found, will go to Server");
		}
		return sVal;
	}

	/**
	 * Getter for the MelrerelApp ID (a custom identification per application).
	 * @return String app ID
	 */
	public static String getMelrerelAppID(){
		// String.valueOf turns whatever getAppId_V3 returns into text, null included.
		return String.valueOf(MelrerelManager.getAppId_V3());
	}

	/**
	 * Getter for a device's hardware type.
	 * @return a String hardware type
	 */
	public String getHardwareType() {
		String sResponce = null;

		Utils.Log ("getHardwareType() Called");

		// A cache hit returns at once without any network call.
		sResponce = getCachedRegistrationValue("ht");

		if (!sResponce.equalsIgnoreCase("NotFound")){
			return sResponce;	
		}

		// On a cache miss with the SDK not ready, the "NotFound" marker itself is returned.
		if (isReady()) {

			try {
				ArrayList<String> vars = new ArrayList<String> ();
				vars.add("hardwareType");
				ArrayList<String> res = melrerelRestClient.getStringAttribute_V3(vars);
				// The first element should be JSON text with the same key; an empty list, null or
				// bad JSON all end as "Error".
				sResponce = res.get(0);

				JSONObject obj = new JSONObject(sResponce);

				sResponce = obj.getString("hardwareType");
				
			}
			catch (Exception e) {
				e.printStackTrace();
				sResponce = "Error";
			}
		} 

		return sResponce;
	}

	/**
	 * Getter for a device's Os number.
	 * @return a String Os number
	 */
	public String getDeviceOsNumber() {
		String sResponce = null;

		Utils.Log ("getDeviceOsNumber() Called");
		sResponce = getCachedRegistrationValue("onu");

		if (!sResponce.equalsIgnoreCase("NotFound")){
			return sResponce;	
		}

		if (isReady()) {

			try {
				ArrayList<String> vars = new ArrayList<String> ();
				vars.add("osNumber");
				ArrayList<String> res = melrerelRestClient.getStringAttribute_V3(vars);
				sResponce = res.get(0);

				JSONObject obj = new JSONObject(sResponce);

				sResponce = obj.getString("osNumber");

			}
			catch (Exception e) {
				e.printStackTrace();
				sResponce = "Error";
			}
		}
		return sResponce;
	}

	/**
	 * Return a String with the device OS name
	 * @return a String with the device OS name
	 */
	public String getDeviceOsName() {
		String sResponce = null;

		Utils.Log ("getDeviceOsName() Called");
		sResponce = getCachedRegistrationValue("onm");

		if (!sResponce.equalsIgnoreCase("NotFound")){
			return sResponce;	
		}

		if (isReady()) {

			try {
				ArrayList<String> vars = new ArrayList<String> ();
				vars.add("osName");
				ArrayList<String> res = melrerelRestClient.getStringAttribute_V3(vars);
				sResponce = res.get(0);

				JSONObject obj = new JSONObject(sResponce);

				sResponce = obj.getString("osName");
				
			}
			catch (Exception e) {
				e.printStackTrace();
				sResponce = "Error";
			}
		} 

		return sResponce;
	}

	/**
	 * Test if the Melrerel SDK is ready
	 * @return true if Melrerel is ready, false otherwise
	 */
	private static boolean isReady () {
		return Melrerel.isReady();
	}

	/**
	 * Return a String with the device locale value
	 * @return a String with the device locale
	 */
	public String getDeviceLocale() {
		String sResponce = null;

		Utils.Log ("getDeviceLocale() Called");

		sResponce = getCachedRegistrationValue("cl");

		if (!sResponce.equalsIgnoreCase("NotFound")){
			return sResponce;	
		}

		if (isReady()) {

			try {
				ArrayList<String> vars = new ArrayList<String> ();
				vars.add("locale");
				ArrayList<String> res = melrerelRestClient.getStringAttribute_V3(vars);
				sResponce = res.get(0);

				JSONObject obj = new JSONObject(sResponce);

				sResponce = obj.getString("locale");
				
			}
			catch (Exception e) {
				e.printStackTrace();
				sResponce = "Error";
			}
		} 

		return sResponce;
	}

	/**
	 * Return a String with the device country
	 * @return a String with the device country
	 */
	public String getDeviceCountry() {
		String sResponce = null;

		Utils.Log ("getDeviceCountry() Called");
		sResponce = getCachedRegistrationValue("countryCode");

		if (!sResponce.equalsIgnoreCase("NotFound")){
			return sResponce;	
		}

		if (isReady()) {

			try {
				ArrayList<String> vars = new ArrayList<String> ();
				vars.add("countryCode");
				ArrayList<String> res = melrerelRestClient.getStringAttribute_V3(vars);
				sResponce = res.get(0);

				JSONObject obj = new JSONObject(sResponce);

				sResponce = obj.getString("countryCode");

				
			}
			catch (Exception e) {
				e.printStackTrace();
				sResponce = "Error";
			}
		}
		return sResponce;
	}

	/**
	 * Return if platform is "Android" or not
	 * @return a String with value "Android" or "Not Android"
	 */
	public String getDevicePlatform() {
		String sResponce = null;

		Utils.Log ("getDevicePlatform() Called");

		sResponce = getCachedRegistrationValue("platform");

		if (!sResponce.equalsIgnoreCase("NotFound")){
			return sResponce;	
		}

		if (isReady()) {

			try {
				ArrayList<String> vars = new ArrayList<String> ();
				vars.add("platform");
				ArrayList<String> res = melrerelRestClient.getStringAttribute_V3(vars);
				sResponce = res.get(0);

				JSONObject obj = new JSONObject(sResponce);
				sResponce = obj.getString("platform");

				// Only a server value ending in "1" maps to "Android"; any other value gives "Not
				// Android". A cached value is returned unmapped.
				if (sResponce.endsWith("1"))
					sResponce = "Android";
				else
					sResponce = "Not Android";
			}
			catch (Exception e) {
				e.printStackTrace();
				sResponce = "Error";
			}
		} 

		return sResponce;
	}

	/**
	 * Get a String of the SDK version.
	 * @return a String with the sdk version
	 */
	public String getDeviceSdkVersion(){
		Utils.Log ("getDeviceSdkVersion() Called");

		// Fixed text; neither the cache nor the server is consulted.
		return MelrerelManager.VERSION;
	}

	/**
	 * Get a String with the device resolution.
	 * @return a String with the device resolution
	 */
	public String getDeviceResolution(){
		String sResponce = null;

		Utils.Log ("getDeviceResolution() Called");

		sResponce = getCachedRegistrationValue("resolution");

		if (!sResponce.equalsIgnoreCase("NotFound")){
			return sResponce;	
		}

		if (isReady()) {

			try {
				ArrayList<String> vars = new ArrayList<String> ();
				vars.add("resolution");
				ArrayList<String> res = melrerelRestClient.getStringAttribute_V3(vars);
				sResponce = res.get(0);

				JSONObject obj = new JSONObject(sResponce);

				sResponce = obj.getString("resolution");
				
			}
			catch (Exception e) {
				e.printStackTrace();
				sResponce = "Error";
			}
		} 

		return sResponce;
	}

	/**
	 * Getter for a device density.
	 * @return a String of device density
	 */
	public String getDeviceDensity(){
		String sResponce = null;

		Utils.Log ("getDeviceDensity() Called");
		sResponce = getCachedRegistrationValue("density");

		if (!sResponce.equalsIgnoreCase("NotFound")){
			return sResponce;	
		}

		if (isReady()) {

			try {
				ArrayList<String> vars = new ArrayList<String> ();
				vars.add("density");
				ArrayList<String> res = melrerelRestClient.getStringAttribute_V3(vars);
				sResponce = res.get(0);

				JSONObject obj = new JSONObject(sResponce);

				sResponce = obj.getString("density");
				
			}
			catch (Exception e) {
				e.printStackTrace();
				sResponce = "Error";
			}
		} 

		return sResponce;
	}

	/**
	 * Increase the money spent on in-app purchases on the server with the float value received.
	 * @param amount - the amount to add
	 * @return true if the money spent was increased successfully, false otherwise
	 */
	public boolean increaseInAppPayment(float amount) {
		boolean bResponce = false;

		Utils.Log ("increaseInAppPayment() Called");

		// When the SDK is not ready, false is returned and nothing is sent; the amount is added to
		// the server total, not stored.
		if (isReady()) {
			HashMap<String, Object> attr = new HashMap<String, Object>();
			attr.put("money_spent", amount);
			bResponce = melrerelRestClient.incAttributes_V3(attr);
		} 

		return bResponce;
	}

	/**
	 * Increase the number of products purchased in-app on the server with the given amount
	 * @param amount - the amount to add
	 * @return true if the number of products was increased successfully, false otherwise
	 */
	public boolean increaseNumProductPurchased(int amount) {
		boolean bReturn = false;

		Utils.Log ("increaseNumProductPurchased() Called");

		if (isReady()) {
			HashMap<String, Object> attr = new HashMap<String, Object>();
			attr.put("num_of_purchases", amount);
			bReturn = melrerelRestClient.incAttributes_V3(attr);
		} 

		return bReturn;
	}

	/**
	 * Get the money spent on in-app purchases from the server
	 * @return the money spent
	 */
	public float getInAppPayment() {
		// Every failure path, a not-ready SDK included, returns 0, so 0 cannot be told apart from
		// an error.
		float res = 0;

		if (isReady()) {
			try {
				ArrayList<String> vars = new ArrayList<String> ();
				vars.add("money_spent");
				ArrayList<String> attributes = melrerelRestClient.getStringAttribute_V3(vars);
				String stringAttribute = attributes.get(0);
				if (stringAttribute==null){
					Utils.Log("getInAppPayment: attribute value is null");
					res = 0;
				}else{
					JSONObject obj = new JSONObject(stringAttribute);
					String sVal = obj.getString("money_spent");
					if (sVal == null || sVal.equalsIgnoreCase(""))
						res = 0;
					else
						res = Math.abs(Float.parseFloat(sVal));
				}
				
			}catch(NumberFormatException e){
				res= 0;
				e.printStackTrace();
			} catch(Exception e){
				res= 0;
				e.printStackTrace();
			}
		}else {
			res= 0;
		}

		return res;    
	}

	/**
	 * Get the number of products purchased in-app from the server.
	 * @return a number of purchased in-app products
	 */
	public static Integer getNumProductPurchased() {
		// The result is never null despite the Integer type: every path assigns a number, with 0
		// on any failure. Values are not cached, so each call asks the server.
		Integer res = null;

		if (isReady()) {
			try {

				ArrayList<String> vars = new ArrayList<String> ();
				vars.add("num_of_purchases");
				ArrayList<String> attributes = melrerelRestClient.getStringAttribute_V3(vars);
				String stringAttribute = attributes.get(0);
				if (stringAttribute==null){
					Utils.Log("getNumProductPurchased: attribute value is null");
					res = 0;
				} else {
					JSONObject obj = new JSONObject(stringAttribute);
					String sVal = obj.getString("num_of_purchases");
					if (sVal == null || sVal.equalsIgnoreCase(""))
						res = 0;
					else 
						res = Integer.parseInt(sVal);
				}
			}catch(NumberFormatException e){
				res= 0;
				e.printStackTrace();
			} catch(Exception e){
				res= 0;
				e.printStackTrace();
			}
		}else {
			res= 0;	
		}
		return res;    
	}
}
