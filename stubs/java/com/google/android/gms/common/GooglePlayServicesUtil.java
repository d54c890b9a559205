package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' availability check. Location here is handed on to the
 * framework's LocationManager, so the service counts as available exactly when the device has one.
 */
public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return context.getSystemService(Context.LOCATION_SERVICE) != null
                ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
