package com.bradero.analytics.implementation.util;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * The Google advertising ID, fetched through Play Services' AdvertisingIdClient.
 */
public class GoogleAdvertisingID {

    public static class Info {

        private final String id;
        private final boolean enabled;

        public Info(String id, boolean enabled)
        {
            this.id = id;
            this.enabled = enabled;
        }

        public String getId()
        {
            return id;
        }

        /**
         * Whether the user allows ad tracking with this ID.
         */
        public boolean isEnabled()
        {
            return enabled;
        }
    }

    /**
     * Blocks, so never call it on the main thread. Returns null when Play Services give no ID.
     */
    public static Info fetchInfo(Context context)
    {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);

            if (info.getId() == null)
                return null;

            return new Info(info.getId(), !info.isLimitAdTrackingEnabled());
        }
        catch (Exception e) {
            Log.logException(e, "Can't get the Google advertising ID");
            return null;
        }
    }
}
