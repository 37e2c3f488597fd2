/*
 * Maps the active network to a coarse connection type with a lowercase label, and gives its
 * subtype name. Both public methods go through one private lookup, which answers null when the
 * service or the network is missing.
 */
package com.bradero.analytics.implementation.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The active network as ConnectivityManager reports it. Needs ACCESS_NETWORK_STATE.
 */
public class Connectivity {

    public enum ConnectionType {
        None("none"),
        Wifi("wifi"),
        Carrier("carrier"),
        Other("other");

        /**
         * The label getName returns, unlike the constant's name(), e.g. "carrier" for Carrier.
         */
        private final String name;

        ConnectionType(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }
    }

    /**
     * None when no network is connected. Mobile networks of every kind are Carrier.
     */
    public static ConnectionType getConnectionType(Context context)
    {
        NetworkInfo info = getActiveNetworkInfo(context);

        // A network that exists but is not connected, e.g. one still connecting, also counts as
        // None.
        if (info == null || !info.isConnected())
            return ConnectionType.None;

        switch (info.getType())
        {
            case ConnectivityManager.TYPE_WIFI:
                return ConnectionType.Wifi;

            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return ConnectionType.Carrier;

            // Types not listed above, e.g. Ethernet or Bluetooth, come out as Other.
            default:
                return ConnectionType.Other;
        }
    }

    /**
     * The active network's subtype name, e.g. "LTE", or null without an active network.
     */
    public static String getConnectionSubTypeName(Context context)
    {
        NetworkInfo info = getActiveNetworkInfo(context);

        // Unlike getConnectionType, this does not check isConnected, so an active network that is
        // not connected still gives its subtype name.
        return info != null ? info.getSubtypeName() : null;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Both callers treat null here as no network.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
