package com.drametor.luckystreak;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.drametor.luckystreak.utils.StringUtils;
import com.bradero.analytics.BradeRoAnalytics;
import com.swrve.sdk.SwrveIAPRewards;
import com.swrve.sdk.SwrveSDK;
import com.swrve.sdk.messaging.ISwrveCustomButtonListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Wraps Swrve, Adjust and BradeRoAnalytics behind static helpers; the host activity must forward
 * its lifecycle callbacks to the instance methods here.
 */
public class BI
{
    private static String TAG = "C2G_BI";
    private static String _Adjust_AppID = "";

    /**
     * Set by onCreate and never cleared here. Null means onCreate has not run yet. purchase,
     * userProperties and event check it before calling Swrve, and the pause, resume, destroy and
     * low-memory handlers check it before forwarding.
     */
    public static Activity _ctx = null;

    public final static String EVENT_AD_DISPLAY = "ad_display";

    //=========================================================================
    public void onCreate(Activity ctx)
    {
        // Assigned before the try, so the lifecycle methods below see a non-null context even when
        // SDK setup later throws.
        _ctx = ctx;

        // A single try covers every SDK, so a throw in one step skips all later ones, e.g. a Swrve
        // failure leaves Adjust and BradeRo uninitialised.
        try
        {
            // Runs before SwrveSDK.onCreate. It registers the button listener only if SwrveSDK
            // already has an instance; otherwise it logs and returns.
            setupDeepLinkTracking();
            SwrveSDK.onCreate(_ctx);

            _Adjust_AppID = BI._ctx.getString(R.string.adjust_app_id);
            if (_Adjust_AppID.equals("TODO"))
                _Adjust_AppID = "";

            // Adjust is always configured for the production environment. With no id it is never
            // created, and later Adjust calls are skipped by the same length check.
            if (_Adjust_AppID.length() > 0)
            {
                String env = AdjustConfig.ENVIRONMENT_PRODUCTION;

                AdjustConfig config = new AdjustConfig(_ctx.getApplicationContext(), _Adjust_AppID, env);
                Adjust.onCreate(config);
            }

            // The game id, app id and token all come from string resources. A missing resource
            // throws, which skips initialize and the startup event.
            Map<String, String> config = new HashMap<>();
            config.put(BradeRoAnalytics.PARAM_GAME_ID, _ctx.getString(R.string.bwa_gameid));
            config.put(BradeRoAnalytics.PARAM_APP_ID, _ctx.getString(R.string.bwa_appid));
            config.put(BradeRoAnalytics.PARAM_TOKEN, _ctx.getString(R.string.bwa_apikey));
            BradeRoAnalytics.initialize(_ctx, config);
            // Must follow BradeRoAnalytics.initialize, because logEvent goes straight to that
            // SDK.
            BI.logEvent("startup", "appstart");
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error initializing Swrve/Bi/Adj: " + e);
        }
    }

    //=========================================================================
    private void setupDeepLinkTracking()
    {
        // With no Swrve instance no listener is set, so Swrve custom buttons never reach this
        // class.
        if (SwrveSDK.getInstance() == null)
        {
            Log.e(TAG, "Error setupDeepLinkTracking() SwrveSDK not initialized ");
            return;
        }

        // Setup your ISwrveCustomButtonListener.
        SwrveSDK.setCustomButtonListener(new ISwrveCustomButtonListener(){
            @Override
            public void onAction(final String customAction) {
                // JSON actions understood by the game are forwarded to the in-app browser
                try {
                    Log.d(TAG, "SwrveSDK.setCustomButtonListener: " + customAction);

                    // Only text starting with '{' is parsed as JSON. For example,
                    // {"action":"store"} goes to InAppBrowser and returns. {"action":"other"}, or
                    // JSON that fails to parse (logged below), falls through to the delayed
                    // deeplink path.
                    if(customAction.indexOf("{", 0) == 0) {
                        JSONObject jObj = new JSONObject(customAction);
                        // The "" default makes a missing action fail the isEmpty test rather than
                        // throw.
                        String actionStr = jObj.optString("action", "");
                        if(!actionStr.isEmpty() &&
                                (actionStr.equals("launchgame") || actionStr.equals("openstore") || actionStr.equals("store") || actionStr.equals("campaign"))) {
                            Log.d(TAG, "SwrveSDK.setCustomButtonListener eating action");
                            // The return skips the delayed deeplink handling, so each action is
                            // handled by exactly one path.
                            InAppBrowser.sendJS(InAppBrowser.jsCmd.eDeepLink, jObj);
                            return;
                        }
                    }
                }
                catch (Exception e) {
                    Log.d(TAG, "SwrveSDK.setCustomButtonListener Not a json obj: " + e.toString());
                }

                // Otherwise handle it as a swrve:// deeplink after a short delay
                ScheduledExecutorService taskExecutor = Executors.newSingleThreadScheduledExecutor();
                // Each action gets its own single-thread executor and runs 250 ms later, off the
                // calling thread; the shutdown below lets its thread end once the action has run.
                taskExecutor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Handle the processing of your deeplink here.
                            Uri deeplink = Uri.parse(customAction);
                            // Uri.getScheme() gives null for text with no scheme, such as JSON
                            // that fell through. The equals call then throws, and the catch below
                            // only logs it.
                            if (deeplink.getScheme().equals("swrve")) {
                                Set<String> qps = deeplink.getQueryParameterNames();
                                for (String qp : qps) {
                                    String value = deeplink.getQueryParameter(qp);
                                    if (qp.equals("event")) {
                                        SwrveSDK.event(value);
                                    }
                                    // Flush the event queue
                                    SwrveSDK.sendQueuedEvents();
                                }
                            }

                        }
                        catch (Exception e) {
                            Log.e(TAG, "Swrve deeplink threw: " + e.toString());
                        }


                    }
                }, 250, TimeUnit.MILLISECONDS);
                taskExecutor.shutdown();
            }
        });
    }

    //=========================================================================
    public void onPause()
    {
        // Swrve is forwarded only when it has an instance and Adjust only when an app id is set.
        // BradeRo is called whenever onCreate has run.
        if (BI._ctx != null)
        {
            if (SwrveSDK.getInstance() != null)
            {
                SwrveSDK.onPause();
            }

            if (BI._Adjust_AppID.length() > 0)
            {
                Adjust.onPause();
            }
            BradeRoAnalytics.onActivityPause(_ctx);
        }
    }

    /**
     * Mirrors onPause with the same guards, calling each SDK's resume hook instead.
     */
    public void onResume()
    {
        if (BI._ctx != null)
        {
            if (SwrveSDK.getInstance() != null)
            {
                SwrveSDK.onResume(BI._ctx);
            }

            if (BI._Adjust_AppID.length() > 0)
            {
                Adjust.onResume();
            }
            BradeRoAnalytics.onActivityResume(_ctx);
        }
    }

    /**
     * Adjust gets no destroy call here. _ctx stays set after this runs.
     */
    public void onDestroy()
    {
        if (BI._ctx != null)
        {
            if (SwrveSDK.getInstance() != null)
            {
                SwrveSDK.onDestroy( BI._ctx );
            }
            BradeRoAnalytics.destroy();
        }
    }

    /**
     * Requests a garbage collection before passing the signal to Swrve.
     */
    public void onLowMemory()
    {
        if (BI._ctx != null)
        {
            Log.w(TAG, "onLowMemory");
            System.gc();

            if (SwrveSDK.getInstance() != null)
            {
                SwrveSDK.onLowMemory();
            }
        }
    }

    /**
     * Unlike the other lifecycle handlers, this checks only the Swrve instance, not _ctx.
     */
    public void onNewIntent(Intent intent)
    {
        if (SwrveSDK.getInstance() != null)
        {
            SwrveSDK.onNewIntent(intent);
        }
    }

    //=========================================================================
    public static void purchase(String productId, double price, String priceFormatted, String currency, String receipt, String signature, String orderId, long coins, long tickets, JSONObject product)
    {
        // Only _ctx is checked, not the Swrve instance, before the purchase is sent.
        if (BI._ctx == null)
        {
            Log.e(TAG, "purchase: Swrve not initialized");
            return;
        }

        // The coin and ticket counts become two Swrve reward currencies named "coins" and
        // "tickets", which BISwrve.IAP attaches to the purchase.
        SwrveIAPRewards iapRewards = new SwrveIAPRewards();
        iapRewards.addCurrency("coins", coins);
        iapRewards.addCurrency("tickets", tickets);

        BISwrve.IAP(productId, price, currency, iapRewards, receipt, signature);
    }

    // ---------------------------------------------------------------------------------------------
    public static void logFacebookConnect(JSONObject graphUser)
    {
        try
        {
            // Any exception from BradeRo is logged and not rethrown.
            BradeRoAnalytics.logFBGraphUser(graphUser);
        }
        catch(Exception ex)
        {
            com.drametor.luckystreak.debug.Log.logException(ex, "Can't logFBGraphUser");
        }
    }

    // ---------------------------------------------------------------------------------------------
    private static void logAdjustEvent(String name, String se1, String se2)
    {
        try
        {
            if (BI._Adjust_AppID.length() != 0)
            {
                AdjustEvent event = new AdjustEvent(name);
                // Revenue is set only when both strings are non-empty. se1 is the amount and se2
                // the currency, so "4.99" and "USD" give revenue 4.99 USD. A non-numeric se1
                // throws NumberFormatException, which the catch below logs, and the event is not
                // tracked.
                if ((se1 != null) && (se2 != null) && (se1.length() > 0) && (se2.length() > 0))
                    event.setRevenue(Float.parseFloat(se1), se2);
                Adjust.trackEvent(event);
            }
        }
        catch(Exception ex)
        {
            com.drametor.luckystreak.debug.Log.logException(ex, "Can't log Adjust event: '%s'", name);
        }
    }

    //---------------------------------------------------------------------------------------------
    public static void logEvent(JSONObject jo)
    {
        try
        {
            // name and target are required; if either is missing the JSONException drops the whole
            // event with a debug log. Target routing, case-insensitive: "adjust" goes to Adjust
            // only, "swrve-attrib" goes to Swrve user attributes only, and anything else goes to
            // BradeRo, plus a Swrve event when it is "swrve".
            String nameField = jo.getString("name");
            String targetField = jo.getString("target");
            // A missing se field stays null instead of becoming an empty string.
            String se1 = jo.optString("se1", null);
            String se2 = jo.optString("se2", null);
            String se3 = jo.optString("se3", null);

            // Choosing a machine also triggers a garbage collection request before the event is
            // logged.
            if (StringUtils.equal(nameField, "machine_select"))
                System.gc();

            if (StringUtils.equalIgnoreCase(targetField, "adjust"))
            {
                // ---------------------------------------------------------------------------------
                logAdjustEvent(nameField, se1, se2);
            }
            else
            {
                // ---------------------------------------------------------------------------------
                // Ext:
                JSONObject ext = jo.optJSONObject("ext");
                Map<String, Object> extValues = null;
                // A missing or empty ext leaves extValues null. The swrve-attrib branch then does
                // nothing, and BradeRo gets a null ext map.
                if ((ext != null) && (ext.length() > 0))
                {
                    extValues = new HashMap<>();
                    Iterator<String> keyItr = ext.keys();
                    while (keyItr.hasNext())
                    {
                        String key = keyItr.next();
                        // Values are stored as the raw JSON values, so nested objects and arrays
                        // reach BradeRo unconverted.
                        extValues.put(key, ext.get(key));
                    }
                }

                if (StringUtils.equalIgnoreCase(targetField, "swrve-attrib"))
                {
                    // ---------------------------------------------------------------------------------
                    // Ext values become Swrve user attributes.
                    if (extValues != null)
                    {
                        Map<String, String> swrveAttributes = new HashMap<>();
                        Iterator<Map.Entry<String, Object>> itr = extValues.entrySet().iterator();
                        while (itr.hasNext())
                        {
                            Map.Entry<String, Object> entry = itr.next();
                            // Swrve attributes take only strings, so each value is converted
                            // through StringUtils.
                            swrveAttributes.put(entry.getKey(), StringUtils.toString(entry.getValue()));
                        }
                        try
                        {
                            // Has its own try, so a Swrve failure is logged at error level rather
                            // than falling to the outer debug-level catch.
                            SwrveSDK.userUpdate(swrveAttributes);
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "Error while SwrveSDK.userUpdate", e);
                        }
                    }
                }
                else
                {
                    // ---------------------------------------------------------------------------------
                    logEvent(nameField, se1, se2, se3, extValues);

                    if (StringUtils.equalIgnoreCase(targetField, "swrve"))
                    {
                        // ---------------------------------------------------------------------------------
                        // Swrve works on a 'flattened' map: ext values are merged into the top level.

                        try
                        {
                            Map<String, String> values = new HashMap<>();

                            Iterator<String> joIter = jo.keys();
                            while (joIter.hasNext())
                            {
                                String key = joIter.next();
                                // target, action and name are left out, and every other top-level
                                // key, se1 to se3 included, is copied as text. For example,
                                // {"name":"spin","target":"swrve","se1":"5","ext":{"bet":"10"}}
                                // gives {se1:"5", bet:"10"}. If an ext key matches a top-level
                                // key, the value put last wins.
                                if((!key.equals("target")) && (!key.equals("action")) && (!key.equals("name")))
                                {
                                    String value = jo.get(key).toString();

                                    // optJSONObject gives null when ext is not an object. Such an
                                    // ext takes the else branch and is copied as plain text under
                                    // the key "ext".
                                    if((key.equals("ext")) && (ext != null)) {
                                        Iterator<String> extItr = ext.keys();
                                        while (extItr.hasNext())
                                        {
                                            String extKey = extItr.next();
                                            String extValue = ext.get(extKey).toString();
                                            if(!extValue.isEmpty())
                                                values.put(extKey, extValue);
                                        }
                                    }
                                    else {
                                        // Empty values are dropped, so a key with "" is absent
                                        // from the Swrve payload rather than sent empty.
                                        if(!value.isEmpty())
                                        values.put(key, value);
                                    }
                                }
                            }

                            // BradeRo has already received this event, so a Swrve failure here
                            // does not affect it.
                            SwrveSDK.event(nameField, values);
                        }
                        catch(Exception ex)
                        {
                            com.drametor.luckystreak.debug.Log.logException(ex, "Can't log SwrveSDK event: '%s'", nameField);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // A missing name or target, or any other uncaught failure, is logged only at debug
            // level, and nothing more is sent.
            Log.d(TAG, "Can't log BI event", e);
        }
    }

    //=========================================================================
    public static void logEvent(String name)
    {
        // Each shorter overload passes null for the fields it lacks and goes straight to the
        // five-argument form.
        logEvent(name, null, null, null, null);
    }

    //=========================================================================
    public static void logEvent(String name,
                                String se1)
    {
        logEvent(name, se1, null, null, null);
    }

    //=========================================================================
    public static void logEvent(String name,
                                String se1,
                                String se2)
    {
        logEvent(name, se1, se2, null, null);
    }

    //=========================================================================
    public static void logEvent(String name,
                                String se1,
                                String se2,
                                String se3)
    {
        logEvent(name, se1, se2, se3, null);
    }

    //=========================================================================
    public static void logEvent(String name,
                                String se1,
                                String se2,
                                String se3,
                                Map<String, Object> ext)
    {
        // Every string overload, and every JSON event whose target is neither adjust nor
        // swrve-attrib, reaches BradeRo through this call.
        BradeRoAnalytics.logEvent(name, se1, se2, se3, ext);
        com.drametor.luckystreak.debug.Log.d(2, "Event:\n name=%s\n se1=%s\n se2=%s\n se3=%s\n ext=%s",
                name, se1, se2, se3, ext);
    }

    //=========================================================================
    public static void userProperties(Map<String, String> properties)
    {
        // Only _ctx is checked. Unlike event(), this does not test for a Swrve instance.
        if (BI._ctx == null)
        {
            Log.e(TAG, "userProperties: Swrve not initialized");
            return;
        }

        SwrveSDK.userUpdate(properties);
    }

    //=========================================================================
    public static void userProperties(JSONObject jo)
    {
        // Values are turned into strings by toMap before the update.
        userProperties(toMap(jo));
    }


    //=========================================================================
    public static void event(String eventName, Map<String, String> payload)
    {
        // Checks both that onCreate has run and that Swrve has an instance, and drops the event
        // with an error log otherwise.
        if ((BI._ctx == null) || (SwrveSDK.getInstance() == null))
        {
            Log.e(TAG, "event: Swrve not initialized");
            return;
        }

        SwrveSDK.event(eventName, payload);
    }

    //=========================================================================
    public static void event(String eventName, JSONObject jo)
    {
        event(eventName, toMap(jo));
    }

    //=========================================================================
    // To convert JSONObject to Map
    public static Map<String, String> toMap(JSONObject object)
    {
        // Each value is stored as its toString text, so 3 becomes "3" and a nested object becomes
        // its JSON text. A key that throws is logged and skipped, and the loop goes on with the
        // rest.
        Map<String, String> map = new HashMap<>();

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext())
        {
            try
            {
                String key = keysItr.next();

                String value = object.get(key).toString();

                map.put(key, value);
            }
            catch (Exception e)
            {
                Log.e(TAG, "Err converting map json= " + object.toString());
            }
        }

        return map;
    }
}
