// Stand-in for Play Services' connection result: the codes the app names, with Play Services'
// values, and the error code of a failed connection.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int SERVICE_INVALID = 9;
    public static final int API_UNAVAILABLE = 16;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
