/*
 * Reports a single-item in-app purchase to Swrve, with the product, price, currency and rewards
 * built by BI.purchase.
 */
package com.drametor.luckystreak;

import com.swrve.sdk.SwrveIAPRewards;
import com.swrve.sdk.SwrveSDK;

public class BISwrve
{
    public static void IAP(String productId, double price, String currency, SwrveIAPRewards iapRewards, String receipt, String signature)
    {
        SwrveSDK.iap(1, productId, price, currency, iapRewards);
    }
}
