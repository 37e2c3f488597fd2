/*
 * Connects the app to Google Play in-app billing through a single static IabHelper and reports
 * every store outcome to the web client as a JSON message with action "store", sent through
 * InAppBrowser.sendJS. init builds the helper and starts asynchronous setup; setup success sets
 * _isStoreSetup and replays any queryStore request that arrived early, while failure records the
 * response code and reports an error. queryStore asks for SKU details, and the inventory listener
 * caches them, sends the price list and consumes any owned items. purchase starts the buy flow
 * with the client's request JSON as developer payload, and the purchase listener sends the
 * receipt, records stats and consumes the item. The activity must forward onActivityResult here,
 * and after onDestroy nulls mHelper every pending listener returns early.
 */
package com.drametor.luckystreak;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.iap.Base64;
import com.google.iap.IabHelper;
import com.google.iap.IabResult;
import com.google.iap.Inventory;
import com.google.iap.Purchase;
import com.google.iap.SkuDetails;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IAP {

    static final String TAG = "GoogleIAP";

    /**
     * Passed to launchPurchaseFlow so the helper can recognise the returning result when
     * onActivityResult forwards it.
     */
    static final int RC_REQUEST = 10101; // request code for purchase flow
    /**
     * Play reports prices in micros, so 990000 micros divided by this gives 0.99.
     */
    private static final double PRICE_MICROS_DIVIDER = 1000000.0d;

    /**
     * Used for resources, runOnUiThread and launching the purchase flow; every method besides the
     * getters dereferences it, so init must run first.
     */
    static Activity _MainActivity = null;
    /**
     * Null before init and after onDestroy; each listener checks for null to drop callbacks that
     * arrive after disposal.
     */
    public static IabHelper mHelper = null;
    /**
     * Cached by the inventory listener on a successful query and read by the three price getters;
     * null until the first query succeeds.
     */
    public static Inventory _iapInventory = null;

    static boolean _isStoreSetup = false; // True if we're connected to Google Play
    /**
     * Once true, queryStore answers with sendSetupError at once instead of deferring the request.
     */
    static boolean _didStoreSetupFail = false;
    /**
     * Holds the latest client request received while setup is still running; a later call
     * overwrites it, and the setup listener replays it.
     */
    static JSONObject _queryStoreObj = null;
    /**
     * The last billing response code; 0 means setup has not reported yet, which sendSetupError
     * turns into the "setupInProgress" reason.
     */
    static int _errorCode = 0;

    /**
     * Must be called before any other method in this class; it resets the setup flags so the store
     * counts as in progress until the listener fires.
     */
    public static void init(Activity mainActivity)
    {
        _MainActivity = mainActivity;
        String base64EncodedPublicKey = _MainActivity.getString(R.string.google_license_key);
        _isStoreSetup = false;
        _errorCode = 0;

        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper( mainActivity.getApplicationContext(), base64EncodedPublicKey );
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished( IabResult result ) {
                Log.d( TAG, "Setup finished." );

                // The code is stored even on success so that a later sendSetupError reports the
                // most recent response.
                _errorCode = result.getResponse();

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.e(TAG, "Problem setting up in-app billing: " + result);
                    _didStoreSetupFail = true;
                    // The error is only pushed when the client has already asked; otherwise the
                    // client gets it from its next queryStore call.
                    if(_queryStoreObj != null) {
                        sendSetupError();
                    }
                } else if(mHelper != null) {
                    _isStoreSetup = true;
                    if(_queryStoreObj != null) {
                        // Replays the deferred request; _isStoreSetup is now true, so this call
                        // dispatches the query instead of saving it again.
                        queryStore(_queryStoreObj);
                    }
                }
            }
        });
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Caches the inventory, sends one entry per returned SKU with sku, price and currency, and
        // then consumes every owned purchase.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            Log.d(TAG, "QueryInventoryFinishedListener");

            // Have we been disposed of in themeantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.e(TAG, "Failed to query inventory: " + result);
                // Recording the response lets sendSetupError map it, e.g. code 6 becomes
                // "billingUnavailable".
                _errorCode = result.getResponse();
                sendSetupError();
                return;
            }

            Log.d(TAG, "Query inventory was successful.  Sending to client");
            // Cached before anything is sent so the price getters used by the purchase listener
            // can find these SKUs.
            _iapInventory = inventory;

            // Send the sku/price information to the client
            try {
                JSONObject jObj = new JSONObject();
                JSONArray ja = new JSONArray();
                for(SkuDetails sku : inventory.mSkuMap.values()){
                    JSONObject jElem = new JSONObject();
                    jElem.put("sku", sku.getSku());
                    jElem.put("price", sku.getPrice());
                    jElem.put("currency", sku.getCurrencyCode());
                    ja.put(jElem);
                }
                jObj.put("items", ja);
                jObj.put("action", "store");
                jObj.put("endpoint", "inventory");
                InAppBrowser.sendJS(InAppBrowser.jsCmd.eStoreResponse, jObj);
            } catch(Exception e) {
                Log.e(TAG, "Error sending store inventory to client: " + e);
            }

            // Check for items we own. Consume any we found
            List<String> owned = inventory.getAllOwnedSkus();
            // These leftover purchases are consumed so they can be bought again; no purchase
            // message is sent to the client for them.
            for (int i = 0; i < owned.size(); i++) {
                Log.w(TAG, "Found unconsumed purchase, consuming it.");
                mHelper.consumeAsync(inventory.getPurchase(owned.get(i)), mConsumeFinishedListener);
            }
            Log.d(TAG, "Query inventory finished");
        }
    };

    // Called when the client wants the pricing data for a comma separated list of skus
    static public void queryStore(JSONObject jObj)
    {
        try{
            final String commaSeparatedSkus = jObj.getString("skus");

            // Three cases: setup failed, so report the error; setup pending, so save the request;
            // setup done, so query now.
            if(!_isStoreSetup)
            {
                if(_didStoreSetupFail)
                    sendSetupError();
                else
                    _queryStoreObj = jObj; // if the initial setup hasn't completed yet, try again later
            }
            else
            {
                _MainActivity.runOnUiThread(new Runnable() {
                    public void run(){
                        try{
                            // The split does no trimming, so "coins_a,coins_b" gives two SKUs
                            // while "coins_a, coins_b" keeps the leading space on the second.
                            List<String> skuList = Arrays.asList(commaSeparatedSkus.split(","));
                            mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
                        } catch(Exception e) {
                            Log.e(TAG , "queryStore: " + e.toString());
                        }
                    }
                });
            }
        } catch(Exception e) {
            Log.e(TAG , "queryStore (client json bug?): " + e.toString());
        }
    }

    // Called if there's an error while initializing the store or if
    // we check on the store too early before it's initialized
    static public void sendSetupError()
    {
        try{
            JSONObject jObj = new JSONObject();
            jObj.put("action", "store");
            jObj.put("endpoint", "error");

            switch(_errorCode) {
                case 0: // queryStore was called before Google onIabSetupFinished yet
                    jObj.put("reason", "setupInProgress");
                    break;
                case 3: // BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                case 6: // BILLING_RESPONSE_RESULT_ERROR
                    // BILLING_RESPONSE_RESULT_ERROR may also happen if the user does not have a payment method set up
                    jObj.put("reason", "billingUnavailable");
                    break;
                case 1: // BILLING_RESPONSE_RESULT_USER_CANCELED
                case 2: // BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE,
                case 4: // BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE
                case 5: // BILLING_RESPONSE_RESULT_DEVELOPER_ERROR
                case 7: // BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED,
                case 8: // BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED
                default:
                    jObj.put("reason", "unknown");
                    break;
            }
            InAppBrowser.sendJS(InAppBrowser.jsCmd.eStoreResponse, jObj);
        } catch(Exception e) {
            Log.e(TAG , "Error sending store accountError to client: " + e);
        }
    }

    // Called when the client wants to purchase a product
    // The client's request json is passed in as the developerPayload
    static public void purchase(final String jsonStr)
    {
        try {
            JSONObject jObj = new JSONObject(jsonStr);
            final String sku = jObj.getString("sku");
            if (_isStoreSetup) {
                _MainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try{
                            mHelper.launchPurchaseFlow(_MainActivity, sku, "inapp",
                                    RC_REQUEST, mPurchaseFinishedListener, jsonStr);
                        } catch(Exception e) {
                            Log.e(TAG, "purchase (purchase in progress?): " + e.toString());
                        }
                    }
                });
            }
        } catch(Exception e) {
            Log.e(TAG , "purchase: " + e.toString());
        }
    }

    /**
     * Returns the store's display price, or "$0.00" when no inventory is cached or the SKU is not
     * in it.
     */
    static String getIapFormattedPrice(String sku) {
        if (_iapInventory == null) {
            return "$0.00";
        }
        if (_iapInventory.mSkuMap.containsKey(sku)) {
            SkuDetails det = _iapInventory.mSkuMap.get(sku);
            return det.getPrice();
        }
        return "$0.00";
    }

    /**
     * Converts micros to units, e.g. "1990000" gives 1.99; returns 0.0 when the inventory or SKU
     * is absent.
     */
    static double getIapPrice(String sku) {
        double ret = 0.0d;
        if (_iapInventory != null) {
            if (_iapInventory.mSkuMap.containsKey(sku)) {
                SkuDetails det = _iapInventory.mSkuMap.get(sku);
                ret = Double.parseDouble(det.getPriceMicros()) / PRICE_MICROS_DIVIDER;
            }
        }

        return ret;
    }

    static String getIapCurrencyCode(String sku) {
        if (_iapInventory == null) {
            // "XXX" is the ISO 4217 code for no currency, returned when nothing is cached for the
            // SKU.
            return "XXX";
        }
        if (_iapInventory.mSkuMap.containsKey(sku)) {
            SkuDetails det = _iapInventory.mSkuMap.get(sku);
            return det.getCurrencyCode();
        }
        return "XXX";
    }

    // Listener that's called when we finish a purchase
    static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // A failed result, including a cancelled purchase, is only logged and the client receives
        // no message.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                // Handle error
                Log.e(TAG, "Error purchasing: " + result);
                return;
            }
            Log.d(TAG, "Purchase successful.");

            // Create a purchase record to return to the client
            try{
                String sku = purchase.getSku();
                // If the payload lacks "coins" or "tickets", or they are not integers, the catch
                // below runs, so nothing is sent and the purchase is not consumed here; the next
                // inventory query consumes it.
                JSONObject jPayload = new JSONObject(purchase.getDeveloperPayload());

                long coins = Integer.parseInt(jPayload.getString("coins"));
                long tickets = Integer.parseInt(jPayload.getString("tickets"));

                JSONObject jObj = new JSONObject();
                jObj.put("status", "completed");
                jObj.put("sku", sku);
                jObj.put("token", purchase.getToken());
                jObj.put("packageName", purchase.getPackageName());

                // The raw purchase JSON is Base64-encoded using the platform default charset and
                // sent with its signature; both fields are omitted when there is no JSON.
                String receipt = purchase.getOriginalJson();
                if(receipt != null) {
                    byte[] jData = receipt.getBytes();
                    String jBase64 = Base64.encode(jData);
                    jObj.put("receipt", jBase64);
                    jObj.put("signature", purchase.getSignature());
                }
                jObj.put("action", "store");
                jObj.put("endpoint", "purchase");
                InAppBrowser.sendJS(InAppBrowser.jsCmd.eStoreResponse, jObj);

                // gather stats
                BI.purchase(sku, getIapPrice(sku), getIapFormattedPrice(sku),
                            getIapCurrencyCode(sku), purchase.getToken(), purchase.getSignature(),
                            purchase.getOrderId(),
                            coins, tickets, jPayload);

                FacebookMgr.logPurchase(getIapPrice(sku), getIapCurrencyCode(sku));


                // immediately consume the purchase
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);

            } catch(Exception e) {
                Log.e(TAG , "Error sending purchase to client: " + e);
            }
        }
    };

    // Called when consumption is complete
    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Only logs the outcome; a failed consumption is not retried here, and the owned item
        // remains for the next inventory query to consume.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");
            }
            else {
                Log.e(TAG, "Error while consuming: " + result);
            }
            Log.d(TAG, "End consumption flow.");
        }
    };

    static public void onResume() {
    }

    /**
     * Nulling mHelper makes in-flight listeners return early, and clearing _isStoreSetup turns
     * purchase into a no-op until init runs again.
     */
    static public void onDestroy() {
        Log.d(TAG, "Destroying helper.");
        try {
            if (mHelper != null) {
                mHelper.dispose();
                mHelper = null;
            }
            _isStoreSetup = false;
        } catch(Exception e) {
            Log.e(TAG , "onDestroy threw: " + e.toString());
        }
    }

    /**
     * Must be called from the activity's onActivityResult; returns true only when the helper
     * handled the result, and false when the helper is absent or throws, so the caller handles it.
     */
    static public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean bRet = false;
        try {
            if (mHelper != null) {
                // Pass on the activity result to the helper for handling
                if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
                    Log.d(TAG, "onActivityResult handled by IABUtil.");
                    bRet = true;
                }
            }
        } catch(Exception e) {
            Log.e(TAG , "onActivityResult threw: " + e.toString());
        }
        return bRet;
    }
}
