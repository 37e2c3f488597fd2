// Stand-in for the Facebook SDK's login: logInWith...Permissions opens no screen and waits under
// REQUEST_CODE. Whatever plays the login screen (a test) calls CallbackManager.onActivityResult
// with that code: RESULT_OK with the extras EXTRA_TOKEN, EXTRA_USER_ID, EXTRA_EXPIRES (epoch
// milliseconds, a long) and, optionally, EXTRA_PERMISSIONS (a string array list) makes that token
// the current one and gives onSuccess; RESULT_CANCELED gives onCancel; CallbackManager.EXTRA_ERROR
// gives onError.
package com.facebook.login;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {
    private static final String TAG = "LoginManager";

    public static final int REQUEST_CODE = 64201;
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_EXPIRES = "expires";

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback, new CallbackManager.ResultReader<LoginResult>() {
            public LoginResult read(Bundle extras) {
                String token = extras.getString(EXTRA_TOKEN);
                String userId = extras.getString(EXTRA_USER_ID);
                if (token == null || userId == null || !extras.containsKey(EXTRA_EXPIRES)) {
                    throw new FacebookException("login result lacks token, user id or expiry");
                }
                Set<String> permissions = new HashSet<String>();
                ArrayList<String> granted = extras.getStringArrayList(EXTRA_PERMISSIONS);
                if (granted != null) {
                    permissions.addAll(granted);
                }
                AccessToken accessToken = new AccessToken(token, userId, permissions,
                        new Date(extras.getLong(EXTRA_EXPIRES)));
                AccessToken.setCurrentAccessToken(accessToken);
                return new LoginResult(accessToken);
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Log.d(TAG, "logInWithReadPermissions " + permissions + ": waiting for request code " + REQUEST_CODE);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        Log.d(TAG, "logInWithPublishPermissions " + permissions + ": waiting for request code " + REQUEST_CODE);
    }
}
