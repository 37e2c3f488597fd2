// Stand-in for Swrve's push listener: SwrveSDK keeps it; whatever plays a push (a test) calls it
// with the payload.
package com.swrve.sdk.gcm;

import android.os.Bundle;

public interface ISwrvePushNotificationListener {
    void onPushNotification(Bundle payload);
}
