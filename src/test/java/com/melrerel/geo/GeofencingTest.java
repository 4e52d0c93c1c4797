/*
 * Robolectric tests of the SDK's geofencing against the Play Services stubs. Each test writes the
 * server's regions into the settings, starts MelrerelGeofencingManager, and checks which request
 * ids the GeofencingApi stub has registered. Robolectric records started services but does not run
 * them, so runNextService takes each started intent in order and runs its onHandleIntent by hand.
 * Crossings are simulated with the stub's crossGeofences; each crossing is then reported to
 * sdk.device() as region_status and to RecordingGeofenceService. The version stored in GeoDataDb
 * shows whether a region set was accepted.
 */
package com.melrerel.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.melrerel.SdkTestSupport;
import com.melrerel.geo.model.RegionTransitionReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeofencingTest {

    @Rule
    public final SdkTestSupport sdk = new SdkTestSupport();

    @Before
    public void setUp() throws Exception {
        // Writes regions 7 and 8 at version 1 before the SDK starts.
        setRegions(1, 7, 8);
        sdk.startSdk();
        // The recorded reports and the registered geofences are held in static fields. Both are
        // cleared so that no test sees what another test left behind.
        RecordingGeofenceService.reports.clear();
        LocationServices.GeofencingApi.removeGeofences(null, LocationServices.GeofencingApi.getRegisteredRequestIds());
    }

    /**
     * Region n sits at latitude 32 + n and longitude 34 with radius 100. Region 7 is therefore at
     * 39.0, 34.0, the point that cross() reports.
     */
    private void setRegions(int version, long... ids) throws Exception {
        JSONArray regions = new JSONArray();
        for (long id : ids) {
            regions.put(new JSONObject().put("id", id).put("lat", 32.0 + id).put("lng", 34.0).put("radius", 100).put("name", "region " + id));
        }
        sdk.settings.put("regions", new JSONObject().put("version", version).put("regions", regions));
        sdk.writeSettings();
    }

    /** Runs the next service the SDK or the location device started, as Android would. */
    private void runNextService() {
        // Takes the oldest started service not yet taken. If none was started, this throws
        // NullPointerException, so every call must match a service the SDK actually started.
        Intent intent = shadowOf(sdk.app).getNextStartedService();
        String name = intent.getComponent().getClassName();
        if (name.equals(MelrerelGeofencingManager.class.getName())) {
            Robolectric.buildService(MelrerelGeofencingManager.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(GeofenceTransitionsIntentService.class.getName())) {
            Robolectric.buildService(GeofenceTransitionsIntentService.class, intent).create().get().onHandleIntent(intent);
        } else {
            Robolectric.buildService(RecordingGeofenceService.class, intent).create().get().onHandleIntent(intent);
        }
    }

    private void start() {
        // startGeofencing returns true and queues the manager service. Running that service
        // registers the regions.
        assertTrue(MelrerelGeofencingManager.startGeofencing(sdk.app, RecordingGeofenceService.class));
        runNextService();
    }

    /**
     * Tells the location stub that the given region was crossed at 39.0, 34.0, then runs the
     * transitions service this starts.
     */
    private void cross(int transition, String regionId) throws Exception {
        Location location = new Location("gps");
        location.setLatitude(39.0);
        location.setLongitude(34.0);
        LocationServices.GeofencingApi.crossGeofences(sdk.app, transition, location, regionId);
        runNextService();
    }

    private JSONObject regionStatus(int index) {
        return (JSONObject) sdk.device().received("region_status").get(index);
    }

    @Test
    public void theServersRegionsAreWatchedAndCrossingsReported() throws Exception {
        start();
        // Request ids are the region ids as strings, and the stored version matches the settings'
        // version 1.
        assertEquals(Arrays.asList("7", "8"), LocationServices.GeofencingApi.getRegisteredRequestIds());
        assertEquals(1, GeoDataDb.getInstance(sdk.app).getGeoVersion());
        assertEquals(2, GeoDataDb.getInstance(sdk.app).getRegions().size());

        cross(Geofence.GEOFENCE_TRANSITION_ENTER, "7");
        // The transitions service starts the app's callback service, and this second run executes
        // it.
        runNextService();
        SdkTestSupport.waitFor(() -> sdk.device().received("region_status").size() == 1);
        assertEquals(7, regionStatus(0).getLong("region_id"));
        // In region_status, event_type 0 means enter; further down, 1 means exit.
        assertEquals(0, regionStatus(0).getInt("event_type"));
        assertEquals(7, RecordingGeofenceService.reports.get(0).getRegionId());
        assertEquals("enter", RecordingGeofenceService.reports.get(0).getTransitionType());
    }

    @Test
    public void aRepeatedCrossingIsReportedOnce() throws Exception {
        start();
        cross(Geofence.GEOFENCE_TRANSITION_ENTER, "7");
        runNextService();
        // A second enter for a region that was already entered starts no service, so nothing more
        // is reported.
        cross(Geofence.GEOFENCE_TRANSITION_ENTER, "7");
        assertNull(shadowOf(sdk.app).getNextStartedService());
        cross(Geofence.GEOFENCE_TRANSITION_EXIT, "7");
        runNextService();

        // Only the first enter and the exit reach the server and the callback, which makes two
        // reports each.
        SdkTestSupport.waitFor(() -> sdk.device().received("region_status").size() == 2);
        assertEquals(1, regionStatus(1).getInt("event_type"));
        assertEquals(2, RecordingGeofenceService.reports.size());
    }

    @Test
    public void aNewVersionReplacesTheRegions() throws Exception {
        start();
        // The new set drops region 7 and adds region 9, at version 2.
        setRegions(2, 8, 9);
        // What startGeofencing sends once the stored regions are old.
        Intent refresh = new Intent(sdk.app, MelrerelGeofencingManager.class);
        Robolectric.buildService(MelrerelGeofencingManager.class, refresh).create().get().onHandleIntent(refresh);

        // The registered geofences are replaced rather than merged, and the new version is stored.
        assertEquals(Arrays.asList("8", "9"), LocationServices.GeofencingApi.getRegisteredRequestIds());
        assertEquals(2, GeoDataDb.getInstance(sdk.app).getGeoVersion());
    }

    @Test
    public void regionsTheDeviceRefusesAreTakenUpLater() throws Exception {
        // The location device watches at most 100 geofences.
        long[] ids = new long[101];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = 100 + i;
        }
        // With 101 regions the whole set is refused. No geofence stays registered, and version 0
        // records that nothing was accepted.
        setRegions(1, ids);
        start();
        assertTrue(LocationServices.GeofencingApi.getRegisteredRequestIds().isEmpty());
        assertEquals(0, GeoDataDb.getInstance(sdk.app).getGeoVersion());

        // A later version within the limit is taken up on the next start.
        setRegions(2, Arrays.copyOf(ids, 100));
        start();
        assertEquals(100, LocationServices.GeofencingApi.getRegisteredRequestIds().size());
        assertEquals(2, GeoDataDb.getInstance(sdk.app).getGeoVersion());
    }

    @Test
    public void aReportMissingANumberStillPrints() {
        // The JSON has no speed field, which reads as NaN. The toString output must still parse
        // back with the same id and transition.
        RegionTransitionReport report = RegionTransitionReport.createFromJsonString("{\"id\":7,\"lat\":39.0,\"lon\":34.0,\"transitionTypeIsEnter\":true}");
        RegionTransitionReport again = RegionTransitionReport.createFromJsonString(report.toString());
        assertEquals(7, again.getRegionId());
        assertEquals("enter", again.getTransitionType());
        assertTrue(Double.isNaN(again.getSpeed()));
    }

    @Test
    public void stopGeofencingRemovesTheRegions() throws Exception {
        start();
        // stopGeofencing also works through the manager service, which must run before the
        // geofences are removed and the version is reset to 0.
        MelrerelGeofencingManager.stopGeofencing(sdk.app);
        runNextService();
        assertTrue(LocationServices.GeofencingApi.getRegisteredRequestIds().isEmpty());
        assertEquals(0, GeoDataDb.getInstance(sdk.app).getGeoVersion());
    }

    @Test
    public void afterBootTheStoredRegionsAreWatchedAgain() throws Exception {
        start();
        // Simulates the location device losing its geofences, as on reboot, while GeoDataDb still
        // holds the regions.
        LocationServices.GeofencingApi.removeGeofences(null, Arrays.asList("7", "8"));

        // The boot receiver starts the manager service, which registers the stored regions again.
        new GeoBootReceiver().onReceive(sdk.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        runNextService();
        assertEquals(Arrays.asList("7", "8"), LocationServices.GeofencingApi.getRegisteredRequestIds());
    }

    @Test
    public void withoutThePermissionNothingStarts() {
        // An app whose manifest lacks the location permission.
        PackageInfo info = shadowOf(sdk.app.getPackageManager()).getInternalMutablePackageInfo(sdk.app.getPackageName());
        // The array is copied into an ArrayList because the list from Arrays.asList cannot have
        // items removed and would throw.
        List<String> permissions = new ArrayList<>(Arrays.asList(info.requestedPermissions));
        permissions.remove(Manifest.permission.ACCESS_FINE_LOCATION);
        info.requestedPermissions = permissions.toArray(new String[0]);

        // Without the permission, startGeofencing returns false and starts no service at all.
        assertFalse(MelrerelGeofencingManager.startGeofencing(sdk.app, RecordingGeofenceService.class));
        assertNull(shadowOf(sdk.app).getNextStartedService());
    }
}
