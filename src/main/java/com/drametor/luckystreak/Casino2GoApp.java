/*
 * Starts the Swrve SDK when the application is created, using a push sender ID, an app ID and an
 * API key read from string resources. It also registers a push listener that only logs each
 * payload and its custom_key value. Extending MultiDexApplication enables multidex loading before
 * this runs.
 */
package com.drametor.luckystreak;

import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.swrve.sdk.SwrveSDK;
import com.swrve.sdk.config.SwrveConfig;
import com.swrve.sdk.gcm.ISwrvePushNotificationListener;

public class Casino2GoApp extends MultiDexApplication {

    private static final String TAG = "C2G_APP";

    @Override
    public void onCreate() {
        super.onCreate();

        // Any failure, such as a swrve_appid string that parseInt rejects, is logged and the app
        // keeps starting without the SDK.
        try {
            Log.d(TAG, "App onCreate");
            SwrveConfig config = new SwrveConfig();
            config.setSenderId(getString(R.string.gcm_senderid));
            int appId = Integer.parseInt(getString(R.string.swrve_appid));
            String apiKey = getString(R.string.swrve_apikey);
            SwrveSDK.createInstance(this, appId, apiKey, config);

            SwrveSDK.setPushNotificationListener(new ISwrvePushNotificationListener() {
                @Override
                public void onPushNotification(Bundle payload) {
                    Log.d(TAG, "onPushNotification: " + payload.toString());
                    // Payloads without this key are logged once above and otherwise ignored.
                    if (payload.containsKey("custom_key")) {
                        String customValue = payload.getString("custom_key");
                        Log.d(TAG, "Received push payload " + customValue);
                    }
                }
            });
        } catch (Exception exp) {
            Log.e(TAG, "Could not initialize the Swrve SDK", exp);
        }
    }

}
