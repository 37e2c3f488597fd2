// Stand-in for Play Services' availability check, a device service: isGooglePlayServicesAvailable
// answers SERVICE_MISSING, as on a machine without Play Services, unless a test sets another code
// with setStatus. SERVICE_MISSING and SERVICE_INVALID are user-resolvable errors; getErrorDialog
// gives a plain dialog saying Play Services are missing.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;

public class GoogleApiAvailability {

    private static final String TAG = "GoogleApiAvailability";

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();
    private static volatile int status = ConnectionResult.SERVICE_MISSING;

    private GoogleApiAvailability() {
    }

    /** For tests: the code isGooglePlayServicesAvailable answers from now on. */
    public static void setStatus(int code) {
        status = code;
    }

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        Log.d(TAG, "isGooglePlayServicesAvailable: " + status);
        return status;
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING || errorCode == ConnectionResult.SERVICE_INVALID;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        Log.d(TAG, "getErrorDialog: error " + errorCode + " request " + requestCode);
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services are missing on this device (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
