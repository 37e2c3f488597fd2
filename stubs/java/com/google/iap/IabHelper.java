// Stand-in for the in-app billing helper and the store behind it, a billing service. It answers
// unpaid: startSetup reports response 3 (billing unavailable) unless a test's own call has opened
// the store with openStore. Then queryInventoryAsync answers the asked skus' details and the owned,
// unconsumed purchases; launchPurchaseFlow opens no screen and waits under its request code until
// handleActivityResult(code, RESULT_OK, data) brings the store's purchase JSON (EXTRA_PURCHASE_DATA)
// and signature (EXTRA_SIGNATURE), which becomes an owned purchase; RESULT_CANCELED gives failure
// -1005. consumeAsync removes a purchase from the owned ones. No signature is checked. Listener
// calls are synchronous.
package com.google.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    private static final String TAG = "IabHelper";

    public static final String EXTRA_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String EXTRA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    private static final int BILLING_UNAVAILABLE = 3;
    private static final int USER_CANCELLED = -1005;
    private static final int BAD_RESPONSE = -1002;

    private static final Map<String, SkuDetails> catalog = new HashMap<>();
    private static final Map<String, Purchase> owned = new HashMap<>();

    private boolean setUp = false;
    private int purchaseRequestCode = -1;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** For tests: opens the store, with this item in its catalog (price in micros, as text). */
    public static void openStore(String sku, String price, String priceMicros, String currencyCode) {
        catalog.put(sku, new SkuDetails(sku, price, priceMicros, currencyCode));
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        setUp = !catalog.isEmpty();
        Log.d(TAG, "startSetup: store " + (setUp ? "open" : "closed"));
        listener.onIabSetupFinished(setUp ? new IabResult(0, "Setup successful.")
                : new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    QueryInventoryFinishedListener listener) {
        Log.d(TAG, "queryInventoryAsync: " + moreSkus);
        Inventory inventory = new Inventory();
        for (String sku : moreSkus) {
            if (catalog.containsKey(sku)) {
                inventory.mSkuMap.put(sku, catalog.get(sku));
            }
        }
        inventory.mPurchaseMap.putAll(owned);
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        if (!setUp) {
            throw new IllegalStateException("IAB helper is not set up.");
        }
        Log.d(TAG, "launchPurchaseFlow " + sku + " (" + itemType + "), payload " + extraData
                + ": waiting for request code " + requestCode);
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        purchaseRequestCode = -1;
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(USER_CANCELLED, "User canceled."), null);
            return true;
        }
        Purchase purchase;
        try {
            purchase = new Purchase(data.getStringExtra(EXTRA_PURCHASE_DATA), data.getStringExtra(EXTRA_SIGNATURE));
        } catch (Exception e) {
            listener.onIabPurchaseFinished(new IabResult(BAD_RESPONSE, "Failed to parse purchase data: " + e), null);
            return true;
        }
        owned.put(purchase.getSku(), purchase);
        listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        Log.d(TAG, "consumeAsync: " + purchase.getSku());
        owned.remove(purchase.getSku());
        listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
    }

    public void dispose() {
        Log.d(TAG, "dispose");
        setUp = false;
        purchaseListener = null;
    }
}
