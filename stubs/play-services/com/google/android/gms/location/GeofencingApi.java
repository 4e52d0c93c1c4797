// Stand-in for Google Play Services and the location device: keeps the registered geofences,
// up to the device's limit, with the PendingIntent each was registered with, and, as the device
// does when it crosses one, sends that PendingIntent an intent that GeofencingEvent.fromIntent
// reads.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {

    /** As on a device, an app has at most this many geofences. */
    private static final int MAX_GEOFENCES = 100;
    private static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;

    private final Map<String, PendingIntent> registered = new LinkedHashMap<>();

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
            PendingIntent pendingIntent) {
        int count = registered.size();
        for (Geofence geofence : request.geofences) {
            if (!registered.containsKey(geofence.getRequestId())) {
                count++;
            }
        }
        // Only the geofence count is checked here; Play Services also fails with 1002 once more
        // than five distinct PendingIntents are in use.
        if (count > MAX_GEOFENCES) {
            return new PendingResult<>(new Status(GEOFENCE_TOO_MANY_GEOFENCES));
        }
        for (Geofence geofence : request.geofences) {
            registered.put(geofence.getRequestId(), pendingIntent);
        }
        return new PendingResult<>(new Status(0));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        registered.keySet().removeAll(requestIds);
        return new PendingResult<>(new Status(0));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        registered.values().removeIf(pendingIntent::equals);
        return new PendingResult<>(new Status(0));
    }

    /** The request ids registered now, in the order they were added. */
    public synchronized List<String> getRegisteredRequestIds() {
        return new ArrayList<>(registered.keySet());
    }

    /** The device crosses the given geofences: their PendingIntent is sent the transition. */
    public synchronized void crossGeofences(Context context, int transition, Location location, String... requestIds)
            throws PendingIntent.CanceledException {
        PendingIntent pendingIntent = registered.get(requestIds[0]);
        Intent event = new Intent();
        event.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
        event.putExtra(GeofencingEvent.EXTRA_LOCATION, location);
        ArrayList<String> ids = new ArrayList<>();
        for (String id : requestIds) {
            if (registered.containsKey(id)) {
                ids.add(id);
            }
        }
        event.putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, ids);
        pendingIntent.send(context, 0, event);
    }
}
