// Stand-in for the Swrve SDK's static entry point. createInstance makes the one instance
// (getInstance() is null before); events, user updates, purchases, queue flushes and lifecycle
// calls are only logged. The custom button and push listeners are kept, so whatever plays a
// campaign or a push (a test) can fetch them with getCustomButtonListener() and
// getPushNotificationListener() and call them.
package com.swrve.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.swrve.sdk.config.SwrveConfig;
import com.swrve.sdk.gcm.ISwrvePushNotificationListener;
import com.swrve.sdk.messaging.ISwrveCustomButtonListener;

import java.util.Map;

public class SwrveSDK {

    private static final String TAG = "SwrveSDK";

    private static SwrveSDK instance = null;
    private static ISwrveCustomButtonListener customButtonListener = null;
    private static ISwrvePushNotificationListener pushNotificationListener = null;

    private SwrveSDK() {
    }

    /**
     * Returns nothing here, while the Swrve SDK's createInstance returns the instance it made.
     */
    public static void createInstance(Context context, int appId, String apiKey, SwrveConfig config) {
        Log.d(TAG, "createInstance appId: " + appId + " apiKey: " + apiKey);
        instance = new SwrveSDK();
    }

    public static SwrveSDK getInstance() {
        return instance;
    }

    public static void setCustomButtonListener(ISwrveCustomButtonListener listener) {
        Log.d(TAG, "setCustomButtonListener");
        customButtonListener = listener;
    }

    public static ISwrveCustomButtonListener getCustomButtonListener() {
        return customButtonListener;
    }

    public static void setPushNotificationListener(ISwrvePushNotificationListener listener) {
        Log.d(TAG, "setPushNotificationListener");
        pushNotificationListener = listener;
    }

    public static ISwrvePushNotificationListener getPushNotificationListener() {
        return pushNotificationListener;
    }

    /**
     * Works here even before createInstance, while the Swrve SDK's static calls throw a
     * RuntimeException until an instance exists.
     */
    public static void event(String name) {
        Log.d(TAG, "event: " + name);
    }

    public static void event(String name, Map<String, String> payload) {
        Log.d(TAG, "event: " + name + " payload: " + payload);
    }

    public static void userUpdate(Map<String, String> attributes) {
        Log.d(TAG, "userUpdate: " + attributes);
    }

    public static void iap(int quantity, String productId, double price, String currency, SwrveIAPRewards rewards) {
        Log.d(TAG, "iap: " + quantity + " x " + productId + " " + price + " " + currency + " rewards: " + rewards);
    }

    public static void sendQueuedEvents() {
        Log.d(TAG, "sendQueuedEvents");
    }

    public static void onCreate(Activity activity) {
        Log.d(TAG, "onCreate: " + activity);
    }

    public static void onPause() {
        Log.d(TAG, "onPause");
    }

    public static void onResume(Activity activity) {
        Log.d(TAG, "onResume: " + activity);
    }

    public static void onDestroy(Activity activity) {
        Log.d(TAG, "onDestroy: " + activity);
    }

    public static void onLowMemory() {
        Log.d(TAG, "onLowMemory");
    }

    public static void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent: " + intent);
    }
}
