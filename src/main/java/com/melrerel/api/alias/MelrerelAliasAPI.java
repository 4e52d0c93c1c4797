package com.melrerel.api.alias;

import android.util.Log;

import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;
import com.melrerel.connection.MelrerelClient;
import com.melrerel.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible to set/remove/get device alias
 */
public class MelrerelAliasAPI {

	/**
	 * Runs while INSTANCE is built during class initialisation; the client field is declared above
	 * INSTANCE with no initializer of its own, so the value set here is kept.
	 */
	private MelrerelAliasAPI(){
		if (melrerelRestClient == null)
			melrerelRestClient = new MelrerelClient ();
	}

	// Keep a reference to the RestClient
	private static MelrerelClient melrerelRestClient;
	private static final MelrerelAliasAPI INSTANCE = new MelrerelAliasAPI();

	/**
	 * Get a singleton instance of the MelrerelAliasAPI
	 * @return - MelrerelAliasAPI instance
	 */
	public static MelrerelAliasAPI getInstance() {
		return INSTANCE;
	}	

	// ** - Setter methods ** -----------------------------------------------------------------------------------------------------

	/**
	 * Sets the alias of this device on the server and in the local cache.
	 * @param value - The String value of the new alias.
	 * @return boolean - True if results where set without a problem else false
	 */
	public boolean setDeviceAlias (String value) {
		boolean res = true;

		try {
			Utils.Log ("setDeviceAlias() Called");

			String oldValue = MelrerelManager.getSharedPreferences().getString("alias", null);

			// An unchanged alias skips both server and cache and returns true.
			if (oldValue == null || !oldValue.equals(value))
			{	
				// When the SDK is not ready, false is returned and nothing is cached.
				if (isReady())
				{
					// updateDeviceFields is tried first; when it fails, the same alias is sent
					// with setAttributes_V3.
					res = melrerelRestClient.updateDeviceFields("set", value, "alias");

					if (res == true) {

						// The cache is written only after the server accepted the alias, so it
						// never holds a value the server refused.
						res = MelrerelManager.setConfiguration("alias",value);
					} else {
						HashMap<String, Object> vars = new HashMap<String, Object>();
						vars.put("alias", value);

						res = melrerelRestClient.setAttributes_V3(vars);					

						if (res) {
							Log.d ("MelrerelSDK", "Set Alias on Server :" + value);

							res = MelrerelManager.setConfiguration("alias",value);

							if (res)
								Log.d ("MelrerelSDK", "Set Alias on Device :" + value);
							else
								Log.e ("MelrerelSDK", "Failed to set Alias on Device");		
						} else {
							Log.e ("MelrerelSDK", "Failed to set Alias on Server. Check connectivity/networking");
							Log.e ("MelrerelSDK", "If problem continues contact Melrerel Support (support@push-sdk.example) & Add LogCAT data to email.");
							res = false;
						}
					}
				}
				else {
					res = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = false;
		}

		return res;
	} 

	private static boolean isReady () {
		return Melrerel.isReady();
	}

	/**
	 * Removes the alias tag from the SDK
	 * @return boolean - True if results where set without a problem else false
	 */
	public boolean removeDeviceAlias () {
		// Starts false so a not-ready SDK returns false without any request.
		boolean res = false;

		try{
			Utils.Log ("removeDeviceAlias() Called");

			// validate Melrerel is ready
			if (isReady())	{

				// An empty alias is sent to clear it on the server; locally the key is removed
				// rather than stored empty.
				res = melrerelRestClient.updateDeviceFields("set", "", "alias");

				if (res == true) {
					// update the cache
					MelrerelManager.removeConfiguration("alias");						
				} 

				else {
					HashMap<String, Object> vars = new HashMap<String, Object>();
					vars.put("alias", "");

					res = melrerelRestClient.setAttributes_V3(vars); 
					if (res) {
						MelrerelManager.removeConfiguration("alias");
					}
					else {
						// Error response
						Utils.Error ("MelrerelSDK : Failed to remove Alias on Server. Check connectivity/networking.");
						Utils.Error ("MelrerelSDK : If problem continues contact Melrerel Support (support@push-sdk.example) & Add LogCAT data to email.");
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			res = false;
		}

		return res;
	}

	/**
	 * Get the device alias from the cache or the server
	 * @return a String with device alias
	 */
	public String getDeviceAlias (){

		String oResponce=null;

		try{

			Utils.Log ("getDeviceAlias() Called");

			String oldValue = MelrerelManager.getSharedPreferences().getString("alias", null);

			Utils.Log ("getDeviceAlias() oldValue = " + oldValue);

			// Only a missing or empty cached alias triggers a server query; any other cached value
			// is returned without contacting the server.
			if (oldValue == null || oldValue.equalsIgnoreCase(""))
			{
				// If the SDK is not ready, the cached null or empty value is returned as it is.
				oResponce = oldValue;

				if (isReady())
				{
					ArrayList<String> vars = new ArrayList<String> ();
					vars.add("alias");

					ArrayList<String> res = (ArrayList<String>) melrerelRestClient.getAttributes_V3(vars);

					if (res == null)
						oResponce = "";
					else {
						// The first element should be JSON text holding an "alias" key, e.g.
						// {"alias":"a1"} gives "a1".
						oResponce = res.get(0);
					}

					// Check if we got valid result
					try {
						// A null or unparseable response lands in the catch below and yields an
						// empty string.
						JSONObject response = new JSONObject(oResponce);
						oResponce = response.getString("alias");
					}
					catch (JSONException e) {
						// Error response
						Utils.Error ("MelrerelSDK : No Alias from Server,failed to read payload. Check connectivity/networking.");
						Utils.Error ("MelrerelSDK : If problem continues contact Melrerel Support (support@push-sdk.example) & Add LogCAT data to email.");
						oResponce = "";
					}
				} 
			} 
			else {
				oResponce = oldValue;

				Utils.Debug ("Alias Value taken From Cache : " + oldValue);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			oResponce = "";
		}

		return oResponce;
	}

	/**
	 * Clears only the local copy; the next getDeviceAlias call will ask the server.
	 */
	public boolean cleanAliasCache (){
		boolean bReturn = false;

		try{
			Utils.Log ("cleanAliasCache() Called");

			bReturn = MelrerelManager.removeConfiguration("alias");
			
		} catch (Exception ex) {
			ex.printStackTrace();
			bReturn = false;
		}

		return bReturn;
	}
}
