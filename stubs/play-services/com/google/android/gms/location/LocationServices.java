// Stand-in for Google Play Services: the entry points of location services.
package com.google.android.gms.location;

public class LocationServices {

    public static final Object API = new Object();

    public static final GeofencingApi GeofencingApi = new GeofencingApi();
}
