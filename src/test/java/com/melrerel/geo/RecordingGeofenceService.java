package com.melrerel.geo;

import com.melrerel.geo.model.RegionTransitionReport;

import java.util.ArrayList;
import java.util.List;

/** An app's geofence callback service that keeps what it was given. */
public class RecordingGeofenceService extends AbsGeofenceIntentService {

    /**
     * Static because each intent is handled by a new service instance; tests clear it in setUp.
     */
    static final List<RegionTransitionReport> reports = new ArrayList<>();

    @Override
    public void onHandleGeoData(RegionTransitionReport geoData) {
        reports.add(geoData);
    }
}
