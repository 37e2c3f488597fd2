// Stand-in for the Facebook SDK's app events: logs what it gets.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    public static void activateApp(Context context) {
        Log.d(TAG, "activateApp: " + context);
    }

    public static void deactivateApp(Context context) {
        Log.d(TAG, "deactivateApp: " + context);
    }

    public static AppEventsLogger newLogger(Context context) {
        Log.d(TAG, "newLogger: " + context);
        return new AppEventsLogger();
    }

    /**
     * This stub only logs; the real SDK records and sends a purchase app event.
     */
    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.d(TAG, "logPurchase: " + purchaseAmount + " " + currency.getCurrencyCode());
    }

    public void flush() {
        Log.d(TAG, "flush");
    }
}
