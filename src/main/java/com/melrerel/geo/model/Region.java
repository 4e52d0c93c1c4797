/*
 * Models a circular region read from server JSON and turns it into a Play Services geofence.
 * createFromJSON and parseRegionsListFromJson build immutable instances, toJson writes the same
 * keys back, and toGeofence uses the id as the fence's request id. Equality and hashing rest on
 * the id alone.
 */
package com.melrerel.geo.model;

import com.melrerel.utils.Utils;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Region {


    public final long id;
    public final double lat;
    public final double lon;
    public final long radius;
    public final String name;

    public static final String ID = "id";
    public static final String LAT = "lat";
    /**
     * Longitude uses the key "lng", unlike the "lon" key of RegionTransitionReport.
     */
    public static final String LON = "lng";
    public static final String RADIUS = "radius";
    public static final String NAME = "name";


    /**
     * Returns null rather than throwing when id, lat, lng or radius is missing or not numeric; a
     * missing name reads as "", which the constructor replaces.
     */
    public static Region createFromJSON(JSONObject regionJSON) {

        Region target = null;

        try {
            long regionId = regionJSON.getLong(ID);
            double regionLat = regionJSON.getDouble(LAT);
            double regionLon = regionJSON.getDouble(LON);
            long regionRadius = regionJSON.getLong(RADIUS);
            String name  = regionJSON.optString(NAME);
            target = new Region(regionId, regionLat, regionLon, regionRadius,name);
        } catch (Exception e) {
            Utils.DebugException(e);
        }

        return target;

    }


    public Geofence toGeofence() {

        // The request id is the id in decimal, so a geofence event can be mapped back to its
        // region; the long radius is widened to the float the builder takes.
        return new Geofence.Builder()
                .setRequestId(String.valueOf(id))
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setCircularRegion(lat, lon, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }


    public Region(long id, double lat, double lon, long radius,String name) {
        this.id = id;
        this.lat = lat;
        this.lon = lon;
        this.radius = radius;
        // A null or empty name becomes a default built from the id, e.g. id 42 gives "region_42",
        // so name is never null or empty.
        this.name = (name == null || "".equals(name))?"region_" + this.id:name;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    public JSONObject toJson() {

        try {
            JSONObject json = new JSONObject();
            json.put(ID, id);
            json.put(LAT, lat);
            json.put(LON, lon);
            json.put(RADIUS, radius);
            json.put(NAME,name);
            return json;
        } catch (JSONException ex) {
            Utils.Warn("Cannot create JSON representation of GeoData");
        }

        // Reached only if a put threw, which for a double means lat or lon was NaN or infinite.
        return null;

    }


    public static List<Region> parseRegionsListFromJson(JSONArray regionsJson) {

        ArrayList<Region> arrayOfRegions = new ArrayList<Region>();

        int arraySize = regionsJson.length();
        for (int index = 0; index < arraySize; index++) {
            try {
                JSONObject regionJsonObj = regionsJson.getJSONObject(index);
                // createFromJSON returns null for a malformed object, and that null is added as an
                // entry; only an element that is not a JSON object at all is skipped.
                Region region = Region.createFromJSON(regionJsonObj);
                arrayOfRegions.add(region);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return arrayOfRegions;

    }


    @Override
    public boolean equals(Object obj) {

        if (obj == null || !(obj instanceof Region)) {
            return false;
        }

        return this.id == ((Region) obj).id;
    }

    /** From the id alone, as equals is. */
    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }


}
