// Stand-in for Supersonic's factory: hands out the one stand-in Supersonic agent.
package com.supersonic.mediationsdk.sdk;

public class SupersonicFactory {

    private static Supersonic instance = null;

    public static Supersonic getInstance() {
        if (instance == null) {
            instance = new Supersonic();
        }
        return instance;
    }
}
