// Stand-in for the Facebook SDK's app invite dialog: show opens nothing and waits under
// REQUEST_CODE. Whatever plays the dialog (a test) calls CallbackManager.onActivityResult with
// that code: RESULT_OK gives onSuccess with a Result holding the data's extras; RESULT_CANCELED
// gives onCancel; CallbackManager.EXTRA_ERROR gives onError.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
    private static final String TAG = "AppInviteDialog";

    public static final int REQUEST_CODE = 64203;

    public AppInviteDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback, new CallbackManager.ResultReader<Result>() {
            public Result read(Bundle extras) {
                return new Result(extras);
            }
        });
    }

    public void show(AppInviteContent content) {
        Log.d(TAG, "show " + content + ": waiting for request code " + REQUEST_CODE);
    }

    public static class Result {
        private final Bundle data;

        Result(Bundle data) {
            this.data = data;
        }

        @Override
        public String toString() {
            return "{AppInviteDialog.Result: " + data + "}";
        }
    }
}
