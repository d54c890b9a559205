package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult: the outcome codes the app reads; an
 * instance is what a failed connect hands to OnConnectionFailedListener.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
