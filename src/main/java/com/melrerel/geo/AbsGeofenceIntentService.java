/*
 * Base IntentService for client callbacks on region transition reports. Each intent is handled in
 * turn on the worker thread named GeoDataIntentService. Its Geo_Data extra, a JSON string, is
 * parsed with RegionTransitionReport.createFromJsonString and passed to the subclass's
 * onHandleGeoData. onHandleIntent is final, so subclasses implement only onHandleGeoData; intents
 * without that extra are logged and dropped.
 */
package com.melrerel.geo;

import android.app.IntentService;
import android.content.Intent;

import com.melrerel.geo.model.RegionTransitionReport;
import com.melrerel.utils.Utils;

public abstract class AbsGeofenceIntentService extends IntentService
{
    static final String GEO_DATA_KEY = "Geo_Data";
    private static final String THREAD_NAME = "GeoDataIntentService";

    public AbsGeofenceIntentService()
    {
        super(THREAD_NAME);
    }

    @Override
    final protected void onHandleIntent(Intent intent) {
        String geoDataJson = intent.getStringExtra(GEO_DATA_KEY);
        if(geoDataJson != null)
        {
            RegionTransitionReport transitionData = RegionTransitionReport.createFromJsonString(geoDataJson);
            onHandleGeoData(transitionData);
        }
        else
        {
            Utils.Warn("No Geo Data was found in intent, nothing to report");
        }
    }

    /**
     * Called with the region transition report carried by the received intent.
     * @param geoData The RegionTransitionReport parsed from the intent's geo data.
     */
    public abstract void onHandleGeoData(RegionTransitionReport geoData);
}
