// Stand-in for Play Services' advertising id client, a device service: getAdvertisingIdInfo
// throws IOException while Play Services are missing (see GoogleApiAvailability), else gives an
// id made once per process (a random UUID), with ad tracking not limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    private static final String TAG = "AdvertisingIdClient";

    private static String advertisingId = null;

    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return false;
        }
    }

    public static synchronized Info getAdvertisingIdInfo(Context context) throws IOException {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            Log.d(TAG, "getAdvertisingIdInfo: Google Play services unavailable (" + status + ")");
            throw new IOException("Google Play services unavailable: " + status);
        }
        if (advertisingId == null) {
            advertisingId = UUID.randomUUID().toString();
        }
        Log.d(TAG, "getAdvertisingIdInfo: " + advertisingId);
        return new Info(advertisingId);
    }
}
