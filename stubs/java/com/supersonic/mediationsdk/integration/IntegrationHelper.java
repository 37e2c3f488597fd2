// Stand-in for Supersonic's integration checker: logs that it was asked; there are no adapters
// to check.
package com.supersonic.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

public class IntegrationHelper {

    private static final String TAG = "Supersonic";

    public static void validateIntegration(Activity activity) {
        Log.d(TAG, "IntegrationHelper.validateIntegration: " + activity);
    }
}
