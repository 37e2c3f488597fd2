// Stand-in for the Facebook SDK's game request dialog: show opens nothing and waits under
// REQUEST_CODE. Whatever plays the dialog (a test) calls CallbackManager.onActivityResult with
// that code: RESULT_OK with EXTRA_REQUEST_ID and, optionally, EXTRA_RECIPIENTS (a string array
// list) gives onSuccess; RESULT_CANCELED gives onCancel; CallbackManager.EXTRA_ERROR gives onError.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {
    private static final String TAG = "GameRequestDialog";

    public static final int REQUEST_CODE = 64202;
    public static final String EXTRA_REQUEST_ID = "request_id";
    public static final String EXTRA_RECIPIENTS = "recipients";

    public GameRequestDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback, new CallbackManager.ResultReader<Result>() {
            public Result read(Bundle extras) {
                String requestId = extras.getString(EXTRA_REQUEST_ID);
                if (requestId == null) {
                    throw new FacebookException("game request result lacks the request id");
                }
                List<String> recipients = extras.getStringArrayList(EXTRA_RECIPIENTS);
                return new Result(requestId, recipients == null ? new ArrayList<String>() : recipients);
            }
        });
    }

    public void show(GameRequestContent content) {
        Log.d(TAG, "show " + content + ": waiting for request code " + REQUEST_CODE);
    }

    public static class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = requestRecipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }
}
