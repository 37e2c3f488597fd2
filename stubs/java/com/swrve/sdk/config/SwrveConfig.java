// Stand-in for Swrve's configuration: the push sender id is only logged, since no push service
// runs here.
package com.swrve.sdk.config;

import android.util.Log;

public class SwrveConfig {

    private static final String TAG = "SwrveSDK";

    public void setSenderId(String senderId) {
        Log.d(TAG, "setSenderId: " + senderId);
    }
}
