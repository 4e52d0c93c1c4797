/*
 * Keeps the registered geofences in step with region lists fetched through GeoFencingAPI, keeping
 * regions, version and update date in GeoDataDb. The static start and stop methods only check
 * permission and data age, then send intents to this service. onHandleIntent then re-registers
 * stored regions after the boot action, clears everything on a stop request, or fetches newer
 * regions and applies the difference. Each Play services call builds a fresh GoogleApiClient into
 * mGoogleApiClient and connects with blockingConnect. All geofences report to
 * GeofenceTransitionsIntentService through one PendingIntent.
 */
package com.melrerel.geo;

import android.Manifest;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.melrerel.geo.model.Region;
import com.melrerel.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Work runs on the IntentService worker thread, one intent at a time. That is what allows
 * blockingConnect and await to be used below.
 */
public class MelrerelGeofencingManager extends IntentService implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status>
{
    public static final String TAG = MelrerelGeofencingManager.class.getSimpleName();

    public static final String GEOFENCE_TAG = "apx_geofence_";

    /**
     * Stored data older than three days (259,200,000 ms) makes startGeofencing send a refresh
     * intent.
     */
    private static final long GEODATA_MAX_VALID_AGE_MILLIS = TimeUnit.DAYS.toMillis(3);

    /**
     * A boolean extra that marks a stop request; without it, a non-boot intent means refresh.
     */
    private static final String STOP_REQUEST_FLAG = "MelrerelGeofencingManager.STOP_REQUEST_FLAG";

    /**
     * Intent action that re-registers the stored regions without calling GeoFencingAPI.
     */
    static final String BOOT_COMPLETE = "MelrerelGeofencingManager.BOOT_COMPLETE";

    /**
     * Replaced on every connectToGoogleApiClient call and used right after by the method that made
     * that call.
     */
    private GoogleApiClient mGoogleApiClient;

    public MelrerelGeofencingManager() {
        super(TAG);
    }

    /**
     * A non-null callbackClass has its canonical name saved in GeoDataDb before the usual start;
     * null leaves any saved name untouched.
     */
    public static boolean startGeofencing(Context context, Class<? extends AbsGeofenceIntentService> callbackClass) {
        if (callbackClass != null) {
            String callbackClassName = callbackClass.getCanonicalName();
            GeoDataDb.getInstance(context).setClientCallbackClass(callbackClassName);
        }

        return startGeofencing(context);
    }

    /**
     * Returns false only when ACCESS_FINE_LOCATION is missing; true means the permission is held,
     * not that a refresh was sent.
     */
    public static boolean startGeofencing(Context context) {
        if(!isGeoPermissionsGranted(context))
        {
            Utils.Error("Cannot start Geofencing Service, Permission ACCESS_FINE_LOCATION missing");
            return false;
        }

        // if data is too old, check from server if new version is available
        if(isRegionsDataTooOld(context))
        {
            // A stop request sets the update date to the epoch, so the next start after it always
            // counts as too old and sends this intent.
            Intent startMonitoringIntent = new Intent(context, MelrerelGeofencingManager.class);
            context.startService(startMonitoringIntent);
        }
        else
        {
            Utils.Debug("geofencing update is not needed");
        }

        return true;
    }

    /**
     * The stop request goes to the service instead of removing geofences here, so the removal runs
     * on the worker thread, where blockingConnect may be called.
     */
    public static void stopGeofencing(Context context)
    {
        Intent stopMonitoringIntent = new Intent(context, MelrerelGeofencingManager.class);
        stopMonitoringIntent.putExtra(STOP_REQUEST_FLAG, true);
        context.startService(stopMonitoringIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        GeoDataDb geoDataDb = GeoDataDb.getInstance(this);

        String action = intent.getAction();
        if(BOOT_COMPLETE.equals(action))
        {
            // will monitor the last loaded regions again
            int lastLoadedVersion = geoDataDb.getGeoVersion();
            // A version of 0, as left by a stop request, means nothing is re-registered after
            // boot.
            if(lastLoadedVersion > 0)
            {
                List<Region> regions = geoDataDb.getRegions();
                monitorRegions(regions);
            }
        }
        else
        {
            boolean isStopRequest = intent.getBooleanExtra(STOP_REQUEST_FLAG, false);
            if (isStopRequest) {
                // Version and date are reset before the Play services connection, so even if
                // removal cannot connect, the next start refetches from version 0.
                geoDataDb.setGeoVersion(0);
                geoDataDb.setGeoDataUpdateDate(new Date(0));
                clearAllMonitoredRegions();
            }
            else
                {
                // check if regions has new version, and start monitoring accordingly
                int lastLoadedVersion = geoDataDb.getGeoVersion();
                GeoFencingAPI.RegionsData regionsData = GeoFencingAPI.getRegions(lastLoadedVersion);
                // Only a strictly newer version is applied. For example, with stored version 4, a
                // reply with version 5 is applied, while version 4 or a null reply changes
                // nothing.
                if (regionsData != null && regionsData.version > lastLoadedVersion) {
                    updateRegions(regionsData.regions, regionsData.version);
                    Log.d(TAG,"geofences registered");
                }
            }
        }
    }

    /**
     * Applies the difference between the stored and new region lists. The stored regions, version
     * and date are updated only when location services accept the added regions, whatever happens
     * with removal.
     */
    private void updateRegions(List<Region> regionsToMonitor, int version)
    {
        // clear monitored regions..
        List<Region> currentMonitoredRegions = GeoDataDb.getInstance(this).getRegions();
        // Both diffs rely on Region.equals. For example, current {A,B} and new {B,C} give
        // regionsToAdd [C] and remove A's id, and the stored list becomes {B,C}.
        List<Region> regionsToAdd = getRegionsToAdd(currentMonitoredRegions, regionsToMonitor);
        List<String> regionsIdsToRemove = getRegionIdsToRemove(currentMonitoredRegions, regionsToMonitor);

        clearMonitoredRegions(regionsIdsToRemove);
        boolean isMonitorSuccess = monitorRegions(regionsToAdd);

        if (isMonitorSuccess) {
            // The whole new list is stored, not only the added regions, so GeoDataDb mirrors the
            // fetched list.
            updateRegionsDb(regionsToMonitor, version);
        }
    }

    private void updateRegionsDb(List<Region> regions, int version) {
        GeoDataDb geoDataDb = GeoDataDb.getInstance(this);
        geoDataDb.setRegions(regions);
        geoDataDb.setGeoVersion(version);
        Date now = Calendar.getInstance().getTime();
        geoDataDb.setGeoDataUpdateDate(now);
    }

    private List<Region> getRegionsToAdd(List<Region> currentMonitoredRegions, List<Region> regionsToMonitor) {
        List<Region> newRegionsToAdd = new ArrayList<>();
        for (Region region : regionsToMonitor) {
            if (!currentMonitoredRegions.contains(region)) {
                newRegionsToAdd.add(region);
            }
        }
        return newRegionsToAdd;
    }

    private List<String> getRegionIdsToRemove(List<Region> currentMonitoredRegions, List<Region> newRegionsToMonitor) {
        if(currentMonitoredRegions == null)
        {
            return null;
        }

        List<String> idsToRemove = new ArrayList<>();

        // removeAll changes the list passed in, so after this it holds only the regions to drop.
        currentMonitoredRegions.removeAll(newRegionsToMonitor);
        for (Region regionToRemove : currentMonitoredRegions) {
            long id = regionToRemove.id;
            // Removal ids are the decimal text of Region.id.
            String idString = String.valueOf(id);
            idsToRemove.add(idString);
        }

        return idsToRemove;
    }

    private void clearMonitoredRegions(List <String>regionsIdsToRemove) {
        // A null or empty list means there is nothing to remove, so no Play services connection is
        // made.
        if (regionsIdsToRemove == null || regionsIdsToRemove.size() == 0)
            return;

        ConnectionResult connectionResult = connectToGoogleApiClient();
        if (connectionResult.isSuccess()) {
            // Its pending result is not awaited, so this method reports nothing back to
            // updateRegions.
            LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, regionsIdsToRemove);
        } else {
            Log.e(TAG, "failed removing geofences");
        }
    }

    private void clearAllMonitoredRegions() {
        ConnectionResult connectionResult = connectToGoogleApiClient();
        if (connectionResult.isSuccess()) {
            // Removing by PendingIntent drops every geofence registered with that intent, not only
            // the stored ones.
            LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, getGeofencePendingIntent());
            GeoDataDb geoDataDb = GeoDataDb.getInstance(this);
            // Regions and version are cleared only after a successful connection.
            geoDataDb.setRegions(null);
            geoDataDb.setGeoVersion(0);
        } else {
            Log.e(TAG, "failed removing geofences");
        }
    }

    private static boolean isGeoPermissionsGranted(Context context) {
        String pkgName = context.getPackageName();
        String fineLocation = Manifest.permission.ACCESS_FINE_LOCATION;
        // Only fine location counts; an app holding just coarse location gets false.
        int permissionCode = context.getPackageManager().checkPermission(fineLocation, pkgName);

        if(permissionCode == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private static boolean isRegionsDataTooOld(Context context)
    {
        Date updateDate = GeoDataDb.getInstance(context).getGeoDataUpdateDate();
        Date now = Calendar.getInstance().getTime();
        // The age is in milliseconds, so an update made 4 days ago gives 345,600,000 > 259,200,000
        // and is too old; exactly 3 days is not, because the test is strict.
        long timeDiffInMillis = now.getTime() - updateDate.getTime();
        if(timeDiffInMillis > GEODATA_MAX_VALID_AGE_MILLIS){
            return true;
        }
        else
        {
            return false;
        }
    }

    private boolean monitorRegions(List<Region> regions) {
        // Nothing to add counts as success, so updateRegions still stores the new version when
        // only removals were needed.
        if(regions == null || regions.size() == 0) {
            return true;
        }

        ConnectionResult connectionResult = connectToGoogleApiClient();
        if (connectionResult.isSuccess()) {
            List<Geofence> geoFencesList = new ArrayList<>();
            for (Region region : regions) {
                geoFencesList.add(region.toGeofence());
            }

            GeofencingRequest request = buildGeofencingRequest(geoFencesList);

            // The worker thread waits for the result, so only regions that location services
            // took count as monitored.
            Status status = LocationServices.GeofencingApi.addGeofences(
                    mGoogleApiClient,
                    request,
                    getGeofencePendingIntent()
            ).await();
            // The status goes to onResult only for logging.
            onResult(status);

            return status.isSuccess();
        } else {
            Log.e(TAG, "cannot connect to play services. error code: " + connectionResult.getErrorCode());
        }

        return false;
    }

    private PendingIntent getGeofencePendingIntent() {
        Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT returns the matching PendingIntent on each call,
        // so removal by intent targets the same one used when adding.
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private GeofencingRequest buildGeofencingRequest(List<Geofence> list) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.addGeofences(list);
        // INITIAL_TRIGGER_ENTER makes Play services fire an enter transition right away for a
        // region the device is already inside.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        Log.d(TAG, "getGeofencingRequest , GeoFences size :" + list.size());
        return builder.build();
    }

    private ConnectionResult connectToGoogleApiClient() {
        Log.i(TAG, "buildGoogleApiClient called");

        // The connection callbacks registered here only log.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // blockingConnect blocks until connected or failed and cannot be called on the main
        // thread; every caller runs from onHandleIntent.
        return mGoogleApiClient.blockingConnect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.w(TAG, "Play Services connection failed: " + connectionResult.toString());
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.w(TAG, "Play Services connected");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "Play Services connection suspended: " + cause);
    }

    @Override
    public void onResult(Status status) {
        // The status code is turned into readable text for the log only.
        Log.d(TAG, "Geofence Request StatusCodes: " + GeofenceStatusCodes.getStatusCodeString(status.getStatusCode()));
    }

}
