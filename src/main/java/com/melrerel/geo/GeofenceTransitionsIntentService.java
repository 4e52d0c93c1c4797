package com.melrerel.geo;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;
import com.melrerel.geo.model.RegionStatusDatagram;
import com.melrerel.geo.model.RegionTransitionReport;
import com.melrerel.utils.Utils;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Receieves system notifications if the devices enters or exits geoFence locations.
 * Its onHandleIntent() is called every time a geofence transition is detected by the Google services.
 * After handling a transition it calls startGeofencing() again.
 *
 */
public class GeofenceTransitionsIntentService extends IntentService {

    protected static final String TAG = "GeofenceTransition";


    private static final String GEO_VERSION_KEY = "geoVersion";
    

    //time,date formatting
    private static final String TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
	
	// single thread queue for server reports
	private ExecutorService mNetworkRequestsQueue = Executors.newSingleThreadExecutor();

  
	/**
     * C'tor
     */
    public GeofenceTransitionsIntentService() {
        super(TAG);
    }

    /** Queued reports still go out; the queue's thread then ends. */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mNetworkRequestsQueue.shutdown();
    }

    /**
     * Handles incoming intents.
     * @param intent sent by Location Services. This Intent is provided to Location
     *               Services (inside a PendingIntent) when addGeofences() is called.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (null == intent){
    		onError("Geofence INTERNAL_ERROR (8)");
    		return;
    	}
    	
    	// fromIntent can give null when the intent holds no geofencing data; that case is logged
    	// and then skipped.
    	GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (null == event){
        	 onError("Empty event data");
        	 return;
        }
    	
        // Call when error
        if (event.hasError()) {
        	onError("Bad event data, error code:" + event.getErrorCode());
        	return;
        }
        
        //got transition event
        handleTransition(event);
        
        //register geofences again for the next transition events
        MelrerelGeofencingManager.startGeofencing(this);
    }
    
   
    
    //###   HANDLING GEO TRANSITION      ###//
    //###   i.e. "Arriving location X"   ###//
    //######################################//
    private synchronized void handleTransition(GeofencingEvent event) {
		int transition = event.getGeofenceTransition();
		Location triggeringLocation = event.getTriggeringLocation();

		Log.d(TAG, "handling transition ("+transition+"), location: " + triggeringLocation);
		
		//only handle IN/OUT transition, "dwell" for example is ignorable
    	if ((transition != Geofence.GEOFENCE_TRANSITION_ENTER) && (transition != Geofence.GEOFENCE_TRANSITION_EXIT)){
    		Log.e(TAG, "unsupported transition");
    		return;
    	}
    	
        // Get the geofences that were triggered.
		List<Geofence> crossedGeofences = event.getTriggeringGeofences();
		//there are at least 1 geofence in list
		if (null == crossedGeofences || 0 == crossedGeofences.size()){
			Log.e(TAG, "Error - empty geofences list");
			return;
		}
		
		// Get the transition type
		boolean isEntering = (transition == Geofence.GEOFENCE_TRANSITION_ENTER);
		
		//Keep the regions' in/out status
		GeoDataDb geoDataDb = GeoDataDb.getInstance(this); //create Db facade
		// Loading takes the map lock; the save below must run on every path after it, or the next
		// load waits the full timeout.
		Map<String, Boolean> regionsStatusMap = geoDataDb.loadRegionsReportingMap();
		
		for (Geofence geofence : crossedGeofences){
			onGeofenceCrossed(geofence,triggeringLocation,isEntering,regionsStatusMap);
		}

		geoDataDb.saveRegionsReportingMap(regionsStatusMap);
    }


	private void onGeofenceCrossed(Geofence geofence, Location location, boolean isEntering, Map<String, Boolean> regionsStatusMap) {
		String regionRequestId = geofence.getRequestId();
		// Request ids have the form "apx_geofence_<number>"; the remainder must parse as a long,
		// otherwise parseLong throws.
		String regionIdString = regionRequestId.replace(MelrerelGeofencingManager.GEOFENCE_TAG, "");
		
		//filter out duplicated events:
		//event should be ignored if this crossing event has already happened in the past
		Boolean regionStatus = regionsStatusMap.get(regionIdString);
		// A region that has never been seen counts as outside, so a first exit is treated as a
		// duplicate and is not reported.
		boolean isInsideRegion = (null == regionStatus)? false: regionStatus.booleanValue();
		long regionId = Long.parseLong(regionIdString);
		
		// Reports only real state changes; repeated enter or exit events for the same region are
		// dropped.
		if (isEntering != isInsideRegion){
			//report server + client application
			reportRegionStatusToServer(regionId,isEntering,location);
			broadcastGeoEvent(regionId, isEntering, location);
		} else {
			Log.w(TAG, "geofence double cross");
		}
		// The new state is stored even for duplicates, so the map always ends up holding the last
		// event type.
		regionsStatusMap.put(regionIdString, isEntering);
	}


	private void reportRegionStatusToServer(long regionId, boolean didEnter, Location location) {
		MelrerelManager.setmContext(getApplicationContext());
		// The version is read now, on the handler thread, so the report carries the version active
		// at crossing time even if the queue sends it later.
		int currentGeoVersion = GeoDataDb.getInstance(this).getGeoVersion();
		// The single-thread executor sends reports one at a time in the order they were queued.
		mNetworkRequestsQueue.submit(new RegionStatusReportRequest(regionId, didEnter, currentGeoVersion));
	}


	private static class RegionStatusReportRequest implements Runnable{
		
		private final long regionId;
		private final boolean didEnter;
		private final int geoVersion;

		
		public RegionStatusReportRequest(long regionId, boolean didEnter, int geoVersion){
			this.regionId = regionId;
			this.didEnter = didEnter;
			this.geoVersion = geoVersion;
		}
		

		@SuppressLint("SimpleDateFormat")
		@Override
		public void run() {
			// Encodes enter as 0 and exit as 1, the event_type values used by the request format.
			int eventType = didEnter?0:1;
			long appId = MelrerelManager.getAppId_V3();
			String alias = Melrerel.getDeviceAlias();
			// The timestamp is local time with no zone suffix; the zone is sent separately as a
			// time zone ID.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TIME_PATTERN);
		    String timestamp = simpleDateFormat.format(new Date());
		    String timeZone = TimeZone.getDefault().getID();
		    
			RegionStatusDatagram regionStatus = new RegionStatusDatagram(eventType,appId,geoVersion,alias,timestamp,timeZone,regionId);
			
			JSONObject response = GeoFencingAPI.reportRegionCrossing(regionStatus, didEnter);
			Log.d(TAG, "Geo event report response: " + response);
	
		}
		
	}


	private void onError(String errorMessage) {
		Utils.Error(TAG + "Geo error: " + errorMessage);
	}


	//notify the client application's callback IntentService, if one was registered
	private void broadcastGeoEvent(long regionID, boolean didEnter, Location location) {
		String geoClientCallbackClassName = GeoDataDb.getInstance(this).getClientCallbackClass();
		// The extra is only sent when a class name was stored; the default is null, which means no
		// callback.
		if (geoClientCallbackClassName != null) {
			RegionTransitionReport data = new RegionTransitionReport(regionID, didEnter, location);
			Intent geoCallbackIntent = new Intent();
			geoCallbackIntent.setClassName(this, geoClientCallbackClassName);
			geoCallbackIntent.putExtra(AbsGeofenceIntentService.GEO_DATA_KEY, data.toString());
			startService(geoCallbackIntent);
			Log.d(TAG, "called client geo callback IntentService: " + geoCallbackIntent);
		} else {
			Log.d(TAG, "no client geo callback");
		}
	}

}
