package com.bradero.analytics.implementation.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class ServiceUtils {

    /**
     * Returns null when the device has no telephony service.
     */
    public static TelephonyManager getTelephonyManager(Context context)
    {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
