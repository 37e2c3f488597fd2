// Stand-in for Supersonic's AdColony adapter config: one config object that logs the rewarded
// video client options it is given.
package com.supersonic.adapters.adcolony;

import android.util.Log;

public class AdColonyConfig {

    private static final String TAG = "Supersonic";

    private static final AdColonyConfig configObj = new AdColonyConfig();

    private AdColonyConfig() {
    }

    public static AdColonyConfig getConfigObj() {
        return configObj;
    }

    public void setRVClientOptions(String options) {
        Log.d(TAG, "AdColonyConfig.setRVClientOptions: " + options);
    }
}
