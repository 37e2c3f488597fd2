// Stand-in for the Facebook SDK: hands activity results to the callback registered for their
// request code. Whatever plays Facebook's screens (a test) calls onActivityResult:
// RESULT_OK with the data's extras gives onSuccess, RESULT_CANCELED gives onCancel, and an
// EXTRA_ERROR extra (the error message) gives onError.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
    private static final String TAG = "CallbackManager";

    /** Extra of a result's data Intent: an error message, which makes the result an error. */
    public static final String EXTRA_ERROR = "error";

    /** Turns a successful result's extras into the callback's result; throws FacebookException when they lack something. */
    public interface ResultReader<RESULT> {
        RESULT read(Bundle extras);
    }

    private final Map<Integer, Registration<?>> registrations = new HashMap<Integer, Registration<?>>();

    public <RESULT> void registerCallback(int requestCode, FacebookCallback<RESULT> callback,
                                          ResultReader<RESULT> reader) {
        registrations.put(requestCode, new Registration<RESULT>(callback, reader));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Registration<?> registration = registrations.get(requestCode);
        if (registration == null) {
            Log.d(TAG, "onActivityResult: no callback for request code " + requestCode);
            return;
        }
        Log.d(TAG, "onActivityResult: request code " + requestCode + ", result code " + resultCode
                + ", data " + data);
        registration.deliver(resultCode, data);
    }

    private static class Registration<RESULT> {
        private final FacebookCallback<RESULT> callback;
        private final ResultReader<RESULT> reader;

        Registration(FacebookCallback<RESULT> callback, ResultReader<RESULT> reader) {
            this.callback = callback;
            this.reader = reader;
        }

        void deliver(int resultCode, Intent data) {
            String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
            if (error != null) {
                callback.onError(new FacebookException(error));
            } else if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
            } else {
                Bundle extras = data == null || data.getExtras() == null ? new Bundle() : data.getExtras();
                RESULT result;
                try {
                    result = reader.read(extras);
                } catch (FacebookException e) {
                    callback.onError(e);
                    return;
                }
                callback.onSuccess(result);
            }
        }
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
