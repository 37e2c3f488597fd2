package com.bradero.analytics.implementation.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

public class IdentifierUtils {

    public static String systemAndroidID(Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The Wi-Fi MAC address, or null when there is no Wi-Fi service or the app may not read it
     * (ACCESS_WIFI_STATE). Android 6 and later answer a constant placeholder.
     */
    public static String deviceMacID(Context context)
    {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiManager == null)
                return null;

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            return wifiInfo != null ? wifiInfo.getMacAddress() : null;
        }
        catch (SecurityException e) {
            Log.logException(e, "Can't read the Wi-Fi MAC address");
            return null;
        }
    }
}
