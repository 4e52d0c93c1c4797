/*
 * Holds one region status event for an app and serializes it to a flat JSON object; the
 * constructor sets all seven package-visible fields and toJson writes each under its key.
 */
package com.melrerel.geo.model;

import com.melrerel.utils.Utils;

import org.json.JSONObject;

public class RegionStatusDatagram {




    int eventType;
    long appId;
    int version;
    String alias;
    String timeStamp;
    String timeZone;
    long regionId;
    
    
    
    
    
    public RegionStatusDatagram(int eventType, long appId, int version, String alias, String timeStamp, String timeZone, long regionId) {
        super();
        this.eventType = eventType;
        this.appId = appId;
        this.version = version;
        this.alias = alias;
        this.timeStamp = timeStamp;
        this.timeZone = timeZone;
        this.regionId = regionId;
    }





    

    public static final String REGION_STATUS_REGION_ID = "region_id";
    public static final String REGION_STATUS_ALIAS = "alias";
    public static final String REGION_STATUS_EVENT_TYPE = "event_type";
    /**
     * This key is camel case while the other keys use underscores; a receiver must match it
     * exactly.
     */
    public static final String REGION_STATUS_TIME_STAMP = "timeStamp";
    public static final String REGION_STATUS_TIME_ZONE = "time_zone";

    
    public JSONObject toJson() {
        try {
            JSONObject jsonRegionStatus = new JSONObject();
            
            jsonRegionStatus.put("application_id", appId);
            jsonRegionStatus.put("version", version);
            jsonRegionStatus.put(REGION_STATUS_REGION_ID, regionId);
            // org.json drops a key whose value is null, so a null alias, time stamp or time zone
            // is left out of the object rather than written as null.
            jsonRegionStatus.put(REGION_STATUS_ALIAS, alias);
            jsonRegionStatus.put(REGION_STATUS_EVENT_TYPE, eventType);
            jsonRegionStatus.put(REGION_STATUS_TIME_STAMP, timeStamp);
            jsonRegionStatus.put(REGION_STATUS_TIME_ZONE, timeZone);
            
            return jsonRegionStatus;
    
        } catch (Exception e) {
            Utils.DebugException(e);
        }
    
        return null;
    }

}
