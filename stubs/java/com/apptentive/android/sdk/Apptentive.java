// Stand-in for Apptentive, a feedback service. register keeps the key; the unread-messages
// listener is kept (getUnreadMessagesListener, for whatever plays new messages: a test); engage
// answers false, since no interaction is configured without the service; showMessageCenter logs
// and answers true; the person's name and e-mail and the rating provider are kept and logged.
package com.apptentive.android.sdk;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.apptentive.android.sdk.module.messagecenter.UnreadMessagesListener;
import com.apptentive.android.sdk.module.rating.impl.AmazonAppstoreRatingProvider;

public class Apptentive {

    private static final String TAG = "Apptentive";

    private static String apiKey = null;
    private static UnreadMessagesListener unreadMessagesListener = null;
    private static AmazonAppstoreRatingProvider ratingProvider = null;
    private static String personName = null;
    private static String personEmail = null;

    public static void register(Application application, String key) {
        Log.d(TAG, "register: " + key);
        apiKey = key;
    }

    public static void addUnreadMessagesListener(UnreadMessagesListener listener) {
        Log.d(TAG, "addUnreadMessagesListener");
        unreadMessagesListener = listener;
    }

    public static UnreadMessagesListener getUnreadMessagesListener() {
        return unreadMessagesListener;
    }

    public static void setRatingProvider(AmazonAppstoreRatingProvider provider) {
        Log.d(TAG, "setRatingProvider: " + provider);
        ratingProvider = provider;
    }

    public static boolean showMessageCenter(Context context) {
        Log.d(TAG, "showMessageCenter");
        return true;
    }

    public static boolean engage(Context context, String event) {
        Log.d(TAG, "engage: " + event + " (no interaction configured)");
        return false;
    }

    public static void setPersonName(String name) {
        Log.d(TAG, "setPersonName: " + name);
        personName = name;
    }

    public static void setPersonEmail(String email) {
        Log.d(TAG, "setPersonEmail: " + email);
        personEmail = email;
    }
}
