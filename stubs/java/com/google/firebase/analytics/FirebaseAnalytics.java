// Stand-in for Firebase Analytics: getInstance gives the one instance; the app logs nothing to it.
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance = null;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            Log.d(TAG, "getInstance: created");
            instance = new FirebaseAnalytics();
        }
        return instance;
    }
}
