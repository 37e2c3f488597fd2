// Stand-in for Swrve's campaign custom button listener: SwrveSDK keeps it; whatever plays a
// campaign (a test) calls it with the button's action.
package com.swrve.sdk.messaging;

public interface ISwrveCustomButtonListener {
    void onAction(String customAction);
}
