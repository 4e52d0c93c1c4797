package com.melrerel.geo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.melrerel.geo.model.Region;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages Shared-Preferences (in order to persist the geo data on device). Enum singleton.
 * saving 2 types of data: geo fencing definitions data + region reporting in-out status.
 *
 */
public enum GeoDataDb{
	
	INSTANCE; //singleton
	
	private static final String TAG = "GeoDataDb";
	
	private final static String MELREREL_GEO_PREFS = "MELREREL_GEO_PREFS";
	
	private final static String REGIONS_PREFS_KEY = "REGIONS_PREFS_KEY";
	private final static String GEO_DATA_UPDATE_UNIXTIME_PREFS_KEY = "GEO_DATA_UPDATE_UNIXTIME_PREFS_KEY";
    private final static String GEO_VERSION_PREFS_KEY = "GEO_VERSION_PREFS_KEY";
	private final static String REGIONS_STATUS_MAP_PREFS_KEY = "REGIONS_STATUS_MAP_PREFS_KEY";
	private final static String GEO_CALLBACK_CLASSNAME_PREFS_KEY = "GEO_CALLBACK_CLASSNAME_PREFS_KEY";
	
	
	//variables
	private Context mContext;
	
	//lock and synchronize access the the map of regions statuses
	private CountDownLatch mMapLockedLatch;
	private final static long MAX_WAITING_TIME_MILLIS = 3000;
	
	
	/**
	 * sets the context for the usage of this instance, on every call.
	 * @param context - android context
	 * @return the singleton instance
	 */
	static GeoDataDb getInstance(Context context){
		// The context is replaced on every call, so the shared instance always uses the most
		// recent caller's context.
		GeoDataDb.INSTANCE.mContext = context;
        return GeoDataDb.INSTANCE;
	}


	Date getGeoDataUpdateDate(){
		SharedPreferences sharedPrefs = getSharedPrefs();
		// With nothing stored this is 0, the epoch, which reads as older than any real update.
		long lastUpdate = sharedPrefs.getLong(GEO_DATA_UPDATE_UNIXTIME_PREFS_KEY, 0);
		return new Date(lastUpdate);
	}
	void setGeoDataUpdateDate(Date date){
		SharedPreferences sharedPrefs = getSharedPrefs();
		sharedPrefs.edit().putLong(GEO_DATA_UPDATE_UNIXTIME_PREFS_KEY, date.getTime()).commit();
	}

    int getGeoVersion(){
        SharedPreferences sharedPrefs = getSharedPrefs();
        // Defaults to 0 when no version has been saved yet; this is the value sent to the server
        // as the current version.
        return sharedPrefs.getInt(GEO_VERSION_PREFS_KEY, 0);
    }
    void setGeoVersion(int newGeoVersion){
        SharedPreferences sharedPrefs = getSharedPrefs();
        sharedPrefs.edit().putInt(GEO_VERSION_PREFS_KEY, newGeoVersion).commit();
    }

	List<Region> getRegions(){
		SharedPreferences sharedPrefs = getSharedPrefs();
		// A missing key reads as an empty JSON array, so with nothing stored the result is an
		// empty list, not an error.
		String regionsJsonString = sharedPrefs.getString(REGIONS_PREFS_KEY, "[]");
		try {
            JSONArray regionsJson = new JSONArray(regionsJsonString);
            return Region.parseRegionsListFromJson(regionsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
		return new ArrayList<Region>();
	}
	
	
	/**
	 * saves the region list to preferences, in an ordered fashion.
	 * a null list removes the stored regions.
	 * @param regions
	 */
	void setRegions(List<Region> regions){
		SharedPreferences.Editor editor = getSharedPrefs().edit();
		
		if(regions == null){
			// A null list deletes the key, so the next getRegions returns an empty list.
			editor.remove(REGIONS_PREFS_KEY).commit();
			return;
		}
		
		JSONArray regionsJson = new JSONArray();
		for(Region r : regions){
			regionsJson.put(r.toJson());
		}
		editor.putString(REGIONS_PREFS_KEY, regionsJson.toString()).commit();
	}
	
	
	/**
	 * store in cache the latest <b>regions GPS-crossing statuses</b>
	 * @param inputMap
	 */
	void saveRegionsReportingMap(Map<String, Boolean> inputMap){
		// Without a pending lock this still writes the map; a load that ran without the matching
		// save leaves no latch to release.
		if (null == mMapLockedLatch){
			Log.w(TAG, "saving regions map,but no lock!"); //keep going anyway
		} else{
			//unlock current lock
			CountDownLatch latch = mMapLockedLatch;
			mMapLockedLatch=null;
			latch.countDown();
		}
		
		SharedPreferences sharedPreferences = getSharedPrefs();
		JSONObject jsonObject = new JSONObject(inputMap);
		String jsonString = jsonObject.toString();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(REGIONS_STATUS_MAP_PREFS_KEY, jsonString);
		editor.commit();
	}
	
	/**
	 * retrieve the latest <b>regions GPS-crossing statuses</b>
	 * @return
	 */
	synchronized Map<String, Boolean> loadRegionsReportingMap(){
		
		//if a previous lock exists, wait for its release before taking a new one.
		if (null != mMapLockedLatch){
			
			//await lock realease:
			try {
				// Waits at most 3000 ms for the previous load's save; on timeout or interrupt the
				// load still goes ahead, so two read-modify-write cycles can overlap.
				boolean isSaveFinishedBeforeTimeout = mMapLockedLatch.await(MAX_WAITING_TIME_MILLIS, TimeUnit.MILLISECONDS);
				if (!isSaveFinishedBeforeTimeout){
					Log.w(TAG, "RegionsMap lock released because of timeout");
				}
			} catch (InterruptedException e) {
				Log.e(TAG, "Error: ", e);
			}
		}
		// Each load takes a fresh one-count latch that the next saveRegionsReportingMap releases,
		// so every load must be followed by one save.
		mMapLockedLatch = new CountDownLatch(1);
		
		
		Map<String, Boolean> outputMap = new HashMap<String, Boolean>();
		SharedPreferences sharedPreferences = getSharedPrefs();
		try{
			String jsonString = sharedPreferences.getString(REGIONS_STATUS_MAP_PREFS_KEY, "{}");
			JSONObject jsonObject = new JSONObject(jsonString);
			@SuppressWarnings("unchecked")
			Iterator<String> keysItr = jsonObject.keys();
	        while(keysItr.hasNext())
	        {
	            String key = keysItr.next();
	            // Values are cast straight to Boolean; a stored non-boolean throws
	            // ClassCastException, which is caught below and leaves a partly filled map.
	            Boolean value = (Boolean) jsonObject.get(key);
	            outputMap.put(key,value); 
	        }
		} catch(Exception e){
			e.printStackTrace();
		}
		return outputMap;
	}
	
	private SharedPreferences getSharedPrefs(){
        // MODE_MULTI_PROCESS is used so other processes' writes to this file are picked up when
        // the preferences are fetched.
        return mContext.getSharedPreferences(MELREREL_GEO_PREFS,Context.MODE_MULTI_PROCESS);
	}

    @SuppressWarnings("unused")
	String getClientCallbackClass(){
        SharedPreferences sharedPrefs = getSharedPrefs();
        return sharedPrefs.getString(GEO_CALLBACK_CLASSNAME_PREFS_KEY, null);
    }
    @SuppressWarnings("unused")
	void setClientCallbackClass(String geoCallbackClassname){
        SharedPreferences sharedPrefs = getSharedPrefs();
        sharedPrefs.edit().putString(GEO_CALLBACK_CLASSNAME_PREFS_KEY, geoCallbackClassname).commit();
    }
}
