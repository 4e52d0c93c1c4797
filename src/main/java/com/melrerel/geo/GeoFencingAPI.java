package com.melrerel.geo;

import android.util.Log;

import com.melrerel.MelrerelManager;
import com.melrerel.geo.model.Region;
import com.melrerel.geo.model.RegionStatusDatagram;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoFencingAPI {

    //TAGS
    public static final String GeoFencingAPI_TAG = GeoFencingAPI.class.getSimpleName();
    /**
     * This tag covers only the catch in getRegions; every other log line uses GeoFencingAPI_TAG.
     */
    private static final String TAG = "ApopxeeGeoFencingApi";


    //SERVER REQUEST KEYS
    public static final String GEO_CONF = "geo_conf";
    public static final String GEO_GET_REGIONS = "get_regions";
    public static final String APP_ID_KEY = "application_id";

    public static final String CONF_VERSION_KEY = "version";
    public static final String GEO_VERSION_PREFS_KEY = "geoVersion";



    /**
     * Static Class for holding the output info when fetching region list from server
     */
    static class RegionsData{
        public final List<Region> regions;
        public final int version;

        RegionsData(List<Region> regions , int version){
            this.regions = regions;
            this.version = version;
        }
    }


    /**
     *
     * @param currentGeoVersion - this version is sent to the server along with the request.
     * @return the regions data, or null on a bad response or error
     */
    public static RegionsData getRegions(int currentGeoVersion) {
        //#		Used to fetch GEO fencing regions zones definition from the server

        // Send request to server

        /*
        {
            actions: {
                get_regions: {
                    application_id: <number>
                    version: <number>	(Optional)
                }
            },
            key: <String>
        }
         */

        try{
            //actions object
            JSONObject actions = new JSONObject();
            // request object
            JSONObject request = new JSONObject();
            JSONObject actionPayload = new JSONObject();

            // The payload holds the application id plus the version last stored on the device.
            actionPayload.put(GeoFencingAPI.APP_ID_KEY, MelrerelManager.getAppId_V3())
                    .put(GeoFencingAPI.CONF_VERSION_KEY, currentGeoVersion);

            // Nesting is actions -> get_regions -> payload, with the device id beside actions
            // under "key".
            actions.put(GeoFencingAPI.GEO_GET_REGIONS, actionPayload);

            request.put("actions",actions);
            request.put("key", MelrerelManager.getDeviceID());

            Log.d(GeoFencingAPI_TAG , "getRegions() Called : " + request);

            JSONObject responseFromServer = MelrerelManager.getClient().call_V3(request);

            // A response counts as valid only when it has a metadata object whose "error" flag is
            // false; anything else gives null.
            if (responseIsValid(responseFromServer)){
                Log.d(GeoFencingAPI_TAG , "getRegions() responseFromServer : " + responseFromServer);
                // This can still be null when the payload is missing regions or is malformed, so
                // callers must check for null either way.
                return getRegionsFromPayload(responseFromServer);
            }else{
                //log error
                Log.w(GeoFencingAPI_TAG, "bad regions data");
                return null;
            }

        }catch(Exception e){
            Log.e(TAG, "Error getting regions: ",e);
            return null;
        }
    }

    /**
     * Reporting the region enter/exit event to Melrerel server.
     * @param statusObject message data
     * @param didEnter is it in or out event
     * @return the server response when valid, otherwise null
     */
    public static JSONObject reportRegionCrossing(RegionStatusDatagram statusObject, boolean didEnter){

		
		/*
		{
			“actions”: {
				“region_status”: {
					“event_type”: <number (in=0, out = 1)>,
					“application_id”: <number>,
					“conf_version”: <number>,
					“device_alias”: <string> (optional),
					“timestamp”: <YYYY-MM-DDTHH:MM:SSZ>,
					  ”time_offset”: <Time Zone ID> 
					“region_id”:<number>
				}
			},
			“key”: <string>
		}
		 */
		JSONObject regionStatusJSONObject = statusObject.toJson();
		JSONObject actionsJSONObject = new JSONObject();
		JSONObject requestJSONObject;


		JSONObject responseFromServer = null;
		// Only JSON building errors are caught here; other exceptions from the server call reach
		// the caller.
		try {
			requestJSONObject = new JSONObject();
			actionsJSONObject.put("region_status", regionStatusJSONObject);
			requestJSONObject.put("actions", actionsJSONObject);
			requestJSONObject.put("key", MelrerelManager.getDeviceID());
			Log.d(GeoFencingAPI_TAG , "Report to Server : " + requestJSONObject.toString());
			responseFromServer = MelrerelManager.getClient().call_V3(requestJSONObject);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		// fetch response from call
		if(responseFromServer != null && responseIsValid(responseFromServer)){
			Log.d(GeoFencingAPI_TAG , "got a correct response from server after sending Geofencing request");
			return responseFromServer;
		}else{
			Log.d(GeoFencingAPI_TAG , "got a bad response from server after sending Geofencing request");
			return null;
		}
    }

    /**
     * Expects payload.get_regions.regions; any missing level or a parse error gives null instead
     * of a partial result.
     */
    public static RegionsData getRegionsFromPayload(JSONObject response){
        try {
            JSONObject payload = response.getJSONObject("payload");
            JSONObject regionPayload = payload.getJSONObject(GEO_GET_REGIONS);
            JSONArray regions = regionPayload.getJSONArray("regions");
            List<Region> regionsList = Region.parseRegionsListFromJson(regions);
            //fetch NEW version
            int version = getVersion(regionPayload);
            return new RegionsData(regionsList,version);

        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }


    //###		HELPER							###//
    //###########################################//
    private static boolean responseIsValid(JSONObject callResult) {
        if (null != callResult) {
            JSONObject metadata;
            try {
                metadata = callResult.getJSONObject("metadata");
                if (metadata.getBoolean("error")) {
                    return false;
                } else {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    private static int getVersion(JSONObject regionPayload){
        // optInt gives 0 when "version" is absent or not numeric, the same as the device's default
        // stored version.
        return regionPayload.optInt(CONF_VERSION_KEY);
    }

    // Helper End.

}
