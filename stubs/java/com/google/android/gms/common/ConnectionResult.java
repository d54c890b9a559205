package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult: the outcome codes the app reads.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }
}
