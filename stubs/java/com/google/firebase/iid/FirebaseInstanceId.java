// Stand-in for Firebase's instance id: getToken is null, since no registration service answers
// here.
package com.google.firebase.iid;

import android.util.Log;

public class FirebaseInstanceId {

    private static final String TAG = "FirebaseInstanceId";

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        Log.d(TAG, "getToken: no token, no registration service");
        return null;
    }
}
