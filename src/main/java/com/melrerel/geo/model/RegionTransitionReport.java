/*
 * Records one entry into or exit from a region together with the device location at that moment,
 * and round-trips it through JSON. The Location constructor copies the fix into the
 * package-private constructor, toJSON writes it out, and createFromJson or createFromJsonString
 * read it back with defaults for missing keys. getTransitionType renders the stored flag as
 * "enter" or "exit".
 */
package com.melrerel.geo.model;

import android.location.Location;

import com.melrerel.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class RegionTransitionReport {

    public static final String TRANSITION_ENTER = "enter";
    public static final String TRANSITION_EXIT = "exit";


    private static final String REGION_ID = "id";
    private static final String LAT = "lat";
    private static final String LON = "lon";
    /**
     * The transition is stored as a boolean under this key, not as the "enter" or "exit" strings
     * that getTransitionType returns.
     */
    private static final String TRANSITION_TYPE = "transitionTypeIsEnter";
    private static final String PROVIDER = "provider";
    private static final String ALTITUDE = "altitude";
    private static final String SPEED = "speed";
    private static final String BEARING = "bearing";
    private static final String ACCURACY = "accuracy";



    private final long regionId;
    private final boolean transitionTypeIsEnter;
    private final double lon;
    private final double lat;

    private final String provider;
    private final double altitude;
    private final double speed;
    private final double bearing;
    private final double accuracy;




    /**
     * Longitude comes before latitude in this parameter list.
     */
    RegionTransitionReport(long regionId, boolean transitionTypeIsEnter, double lon, double lat,String provider,double altitude,double speed,double bearing,double accuracy){
        this.regionId = regionId;
        this.transitionTypeIsEnter = transitionTypeIsEnter;
        this.lon = lon;
        this.lat = lat;
        this.provider = provider;

        this.altitude = altitude;
        this.speed = speed;
        this.bearing = bearing;
        this.accuracy = accuracy;
    }

    public RegionTransitionReport(long regionID, boolean isEnter, Location location) {
       // Speed, bearing and accuracy are floats on Location and are widened to double here.
       this(regionID, isEnter,location.getLongitude(),location.getLatitude(),location.getProvider(),
                location.getAltitude(),location.getSpeed(),location.getBearing(),location.getAccuracy());
    }



    /**
     * Never throws and never returns null: a missing id reads as 0, a missing number as NaN, a
     * missing provider as "" and a missing flag as false, which means exit.
     */
    public static RegionTransitionReport createFromJson(JSONObject geoData) {
        long regionID = geoData.optLong(REGION_ID);
        double lon = geoData.optDouble(LON);
        double lat = geoData.optDouble(LAT);
        boolean isEnter= geoData.optBoolean(TRANSITION_TYPE);

        String provider = geoData.optString(PROVIDER);
        double altitude = geoData.optDouble(ALTITUDE);
        double speed = geoData.optDouble(SPEED);
        double bearing = geoData.optDouble(BEARING);
        double accuracy = geoData.optDouble(ACCURACY);

        return new RegionTransitionReport(regionID, isEnter, lon, lat,provider,altitude,speed,bearing,accuracy);
    }


    /**
     * Returns null when the string is not a JSON object; otherwise the result is as lenient as
     * createFromJson.
     */
    public static RegionTransitionReport createFromJsonString(String geoDataString) {
        RegionTransitionReport report = null;
        try {

            JSONObject json = new JSONObject(geoDataString);
            report = RegionTransitionReport.createFromJson(json);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return report;

    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

    /**
     * JSONObject rejects NaN, so a number that was missing from the JSON the report was built from
     * (NaN here) is left out again, and createFromJson reads it back as NaN.
     */
    public JSONObject toJSON() {

        try {
            JSONObject json = new JSONObject();
            json.put(REGION_ID, regionId);
            json.put(LAT, Double.isNaN(lat) ? null : lat);
            json.put(LON, Double.isNaN(lon) ? null : lon);
            json.put(TRANSITION_TYPE, transitionTypeIsEnter);
            // A null provider is dropped by put, and createFromJson then reads it back as "".
            json.put(PROVIDER, provider);
            json.put(ALTITUDE, Double.isNaN(altitude) ? null : altitude);
            json.put(SPEED, Double.isNaN(speed) ? null : speed);
            json.put(BEARING, Double.isNaN(bearing) ? null : bearing);
            json.put(ACCURACY, Double.isNaN(accuracy) ? null : accuracy);

            return json;
        } catch (JSONException ex) {
            Utils.Warn("Cannot create JSON represntation of GeoData");
        }

        // Reached only if a put threw, e.g. for an infinite value, which the NaN checks above do
        // not cover.
        return null;

    }

    public long getRegionId() {
        return regionId;
    }

    public double getLon() {
        return lon;
    }

    public double getLat() {
        return lat;
    }

    /**
     * Maps the stored flag back to the public constants, so callers compare against
     * TRANSITION_ENTER or TRANSITION_EXIT.
     */
    public String getTransitionType() {
        return transitionTypeIsEnter ? TRANSITION_ENTER : TRANSITION_EXIT;
    }
    public String getProvider(){
        return provider;
    }
    public double getAltitude(){
        return  altitude;
    }
    public double getSpeed(){
        return speed;
    }

    public double getBearing(){
        return bearing;
    }

    public double getAccuracy(){
        return accuracy;
    }


}
