// Stand-in for the Facebook SDK: sdkInitialize keeps the application context.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {
    private static final String TAG = "FacebookSdk";

    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context;
        Log.d(TAG, "sdkInitialize: " + context);
    }
}
