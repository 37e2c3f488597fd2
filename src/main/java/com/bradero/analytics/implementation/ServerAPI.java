/*
 * Builds the HTTP requests the analytics layer sends. One is a plain request to the configured
 * settings base URL. The other is a POST tracking request whose path comes from the app info and
 * whose body is a JSON array holding one URL-encoded string per event. Each event string carries
 * the event name, up to three se fields and an "ext" field, which is itself an encoded map of app,
 * connectivity, identifier, locale and system params plus the event's custom fields. Both URLs are
 * read from Vars, so Vars.create must have run first. Package data is cached in static fields on
 * first use, and the advertising ID info is static state set from outside.
 */
package com.bradero.analytics.implementation;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.bradero.analytics.BradeRoAnalytics;
import com.bradero.analytics.implementation.network.URLRequest;
import com.bradero.analytics.implementation.util.Connectivity;
import com.bradero.analytics.implementation.util.Debug;
import com.bradero.analytics.implementation.util.GoogleAdvertisingID;
import com.bradero.analytics.implementation.util.IdentifierUtils;
import com.bradero.analytics.implementation.util.Log;
import com.bradero.analytics.implementation.util.ServiceUtils;
import com.bradero.analytics.implementation.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

public class ServerAPI {

    /**
     * These keys go into the ext map exactly as written, brackets included, and
     * StringUtils.encodeURLParams encodes them.
     */
    private static final String REQUEST_PARAM_PACKAGE_NAME = "app_id[package_name]";
    private static final String REQUEST_PARAM_ANDROID_ID = "device_id[android_id]";
    private static final String REQUEST_PARAM_MAC_ID = "device_id[mac_id]";
    private static final String REQUEST_PARAM_GOOGLE_ID = "device_id[google_aid]";
    private static final String REQUEST_PARAM_GOOGLE_ID_TRACK = "device_id[google_aid_track]";
    private static final String REQUEST_PARAM_VERSION_CODE = "app[version_code]";
    private static final String REQUEST_PARAM_VERSION_NAME = "app[version_name]";
    private static final String REQUEST_PARAM_CONNECTION_TYPE = "connection_type";
    private static final String REQUEST_PARAM_CONNECTION_SUBTYPE = "connection_subtype";
    private static final String REQUEST_PARAM_SYSTEM_DEVICE = "system[device]";
    private static final String REQUEST_PARAM_SYSTEM_VERSION = "system[version]";
    private static final String REQUEST_PARAM_SYSTEM_PRODUCT = "system[product]";
    private static final String REQUEST_PARAM_SYSTEM_MANUFACTURER = "system[manufacturer]";
    private static final String REQUEST_PARAM_PLATFORM = "system[platform]";
    private static final String REQUEST_PARAM_COUNTRY = "country";
    private static final String REQUEST_PARAM_CARRIER = "carrier";
    private static final String REQUEST_PARAM_SDK_VERSION = "sdk_version";
    private static final String REQUEST_PARAM_WRAPPER_NAME = "wrapper[name]";
    private static final String REQUEST_PARAM_WRAPPER_VERSION = "wrapper[version]";

    /**
     * Filled once per process by resolvePackageParams. A non-null packageName marks the cache as
     * done, so if the version lookup failed, versionCode and versionName stay null for the rest of
     * the run.
     */
    private static String packageName;
    private static String versionCode;
    private static String versionName;
    /**
     * While this is null, events carry the MAC ID instead of the advertising ID and its tracking
     * flag.
     */
    private static GoogleAdvertisingID.Info googleAidInfo;

    /**
     * No HTTP method or body is set here, so the request keeps whatever defaults URLRequest has.
     */
    public static URLRequest settingsRequest()
    {
        URLRequest request = null;

        String baseURL = Vars.baseURL().getValue();

        if (baseURL == null)
        {
            Log.logCrit("Can't create settings request: base URL is undefined");
        }
        else {
            request = new URLRequest(baseURL);
        }

        return request;
    }

    /**
     * Returns null (after logging) when the tracking URL is unset, BradeRoAnalytics is not
     * initialized, or it has no app info. Example URL: trackURL/gameId/appId/userId?token=tok,
     * where the userId segment appears only when it is non-null.
     */
    public static URLRequest trackingRequest(Context context, List<EventEntry> events)
    {
        if (context == null)
            throw new NullPointerException("'context' is null");

        if (events == null)
            throw new NullPointerException("'events' is null");

        URLRequest result = null;

        String trackURL = Vars.trackURL().getValue();

        if (trackURL == null) {

            Log.logCrit("Can't create tracking request: tracking URL is null");
        }
        else if (BradeRoAnalytics.isNull()) {

            Log.logCrit("Can't create tracking request: BradeRoAnalytics is not initialized");
        }
        else {

            AppInfo appInfo = BradeRoAnalytics.getInstance().getAppInfo();

            if (appInfo == null) {
                Log.logCrit("Can't create tracking request: app info is null");
            }
            else {

                // The optional userId segment must be appended before the token, because the token
                // starts the query string and anything added after it would become part of that
                // query.
                StringBuilder absoluteURLString = new StringBuilder(StringUtils.tryFormatString("%s/%s/%s", trackURL, appInfo.gameId, appInfo.appId));

                if (appInfo.userId != null) {
                    absoluteURLString.append(StringUtils.tryFormatString("/%s", appInfo.userId));
                }

                absoluteURLString.append(StringUtils.tryFormatString("?token=%s", appInfo.token));

                result = new URLRequest(absoluteURLString.toString());

                // Events whose encoded string is null are dropped, so an empty list, or one where
                // every event is dropped, still yields a valid body of "[]".
                byte[] postData = serializeEvents(context, events);

                result.setHTTPMethod("POST");
                result.setHTTPBody(postData);
            }
        }

        return result;
    }

    /**
     * Each array element is a JSON string, not a nested object. For example, an element looks like
     * "e=...&ext=...", already URL-encoded, and the whole array is sent as UTF-8 bytes.
     */
    private static byte[] serializeEvents(Context context, List<EventEntry> events)
    {
        if (context == null)
            throw new NullPointerException("'context' is null");

        if (events == null)
            throw new NullPointerException("'events' is null");

        JSONArray array = new JSONArray();

        for (EventEntry event : events)
        {
            String eventString = serializeEventToString(context, event);

            // A null result from encoding is skipped rather than stored as a JSON null.
            if(eventString != null)
                array.put(eventString);
        }

        String string = array.toString();

        Log.d(5, "POST body: %s", string);

        return StringUtils.getUTF8Bytes(string);
    }

    private static String serializeEventToString(Context context, EventEntry event)
    {
        if (context == null)
            throw new NullPointerException("'context' is null");

        if (event == null)
            throw new NullPointerException("'event' is null");

        //event name
        String name = event.getName();
        Debug.assertNotNull(name, "name");

        //params
        Map<String, Object> params = new HashMap<>();

        // "e" is always present. se1 to se3 are added only when non-null, so the server sees those
        // keys missing rather than empty.
        params.put("e", name);
        if(event.getSe1() != null)
            params.put("se1", event.getSe1());
        if(event.getSe2() != null)
            params.put("se2", event.getSe2());
        if(event.getSe3() != null)
            params.put("se3", event.getSe3());

        // The ext value is one encoded param string nested inside the outer encoding, so its '&'
        // and '=' characters are encoded a second time. An empty ext is left out.
        String ext = createExtForEvent(context, event);
        if (ext != null && ext.length() > 0)
            params.put("ext", ext);

        return StringUtils.encodeURLParams(params, true);
    }

    private static String createExtForEvent(Context context, EventEntry event)
    {
        return StringUtils.encodeURLParams(createParamsForEvent(context, event), true);
    }

    private static Map<String, Object> createParamsForEvent(Context context, EventEntry event)
    {
        if (context == null) throw new NullPointerException("context is null");
        if (event == null) throw new NullPointerException("'event' is null");

        // update app package params (once per execution)
        resolvePackageParams(context);

        // Custom event fields are merged last with putAll, so a custom key equal to a built-in
        // key, such as "timestamp", overwrites the built-in value.
        Map<String, Object> params = new HashMap<>();

        // The instance field is the event's session number. The timestamp is taken when the event
        // is serialized, not when it was recorded.
        params.put("instance", event.getSessionNumber());
        params.put("apiversion", "2");
        params.put("timestamp", getTimestamp());
        params.put("sdk_version", "1.4.0");
        // setParam drops null and empty values. For example, if the package lookup failed, the
        // version keys are simply left out.
        setParam(params, REQUEST_PARAM_PACKAGE_NAME, packageName);
        setParam(params, REQUEST_PARAM_VERSION_CODE, versionCode);
        setParam(params, REQUEST_PARAM_VERSION_NAME, versionName);

        /*
            Connectivity
         */
        Connectivity.ConnectionType connectionType = Connectivity.getConnectionType(context);
        setParam(params, REQUEST_PARAM_CONNECTION_TYPE, connectionType.getName());
        // The subtype is looked up and sent only for carrier connections.
        if (connectionType == Connectivity.ConnectionType.Carrier)
            setParam(params, REQUEST_PARAM_CONNECTION_SUBTYPE, Connectivity.getConnectionSubTypeName(context));

        /*
            Identifiers
         */
        String androidID = IdentifierUtils.systemAndroidID(context);
        setParam(params, REQUEST_PARAM_ANDROID_ID, androidID);

        // google ID or device mac ID
        if (googleAidInfo != null) {

            setParam(params, REQUEST_PARAM_GOOGLE_ID_TRACK, googleAidInfo.isEnabled());
            setParam(params, REQUEST_PARAM_GOOGLE_ID, googleAidInfo.getId());
        }
        else {

            String macID = IdentifierUtils.deviceMacID(context);

            setParam(params, REQUEST_PARAM_MAC_ID, macID);
        }

        // country
        Locale locale = Locale.getDefault();
        if (locale != null) {
            String country = locale.getCountry();
            // An empty country string, which a language-only locale gives, is filtered out by
            // setParam.
            setParam(params, REQUEST_PARAM_COUNTRY, country);
        }

        // carrier
        TelephonyManager telephonyManager = ServiceUtils.getTelephonyManager(context);
        if (telephonyManager != null) {

            String carrier = telephonyManager.getNetworkOperatorName();
            setParam(params, REQUEST_PARAM_CARRIER, carrier);
        }

        // system params
        params.put(REQUEST_PARAM_PLATFORM, "Android");
        params.put(REQUEST_PARAM_SYSTEM_DEVICE, Build.MODEL);
        params.put(REQUEST_PARAM_SYSTEM_VERSION, Build.VERSION.RELEASE);
        params.put(REQUEST_PARAM_SYSTEM_PRODUCT, Build.PRODUCT);
        params.put(REQUEST_PARAM_SYSTEM_MANUFACTURER, Build.MANUFACTURER);

        // wrappers params
        String name = Vars.wrapperName().getValue();
        String version = Vars.wrapperVersion().getValue();
        // Both wrapper values must be set. If only one is set, neither is sent.
        if(name != null && version != null)
        {
            setParam(params, REQUEST_PARAM_WRAPPER_NAME, name);
            setParam(params, REQUEST_PARAM_WRAPPER_VERSION, version);
        }

        // custom server api params
        Map<String, Object> customFields = event.getExt();
        if (customFields != null && customFields.size() > 0) {

            params.putAll(customFields);
        }

        return params;
    }

    /**
     * Emptiness is tested on toString(), but the original object is what gets stored. For example,
     * Integer 0 gives "0", so it is kept, while "" is dropped.
     */
    private static void setParam(Map<String, Object> params, String key, Object value)
    {
        if (value != null) {

            String s = value.toString();

            if (s.length() > 0) {
                params.put(key, value);
            }
        }
    }

    private static long getTimestamp()
    {
        // Unix time in whole seconds, truncated by integer division. For example, 1700000000999 ms
        // becomes 1700000000.
        return System.currentTimeMillis() / 1000;
    }

    private static void resolvePackageParams(Context context)
    {
        if (packageName == null) {

            // packageName is assigned before the try block, so a failing lookup still counts as
            // resolved and is not retried on later events.
            packageName = context.getPackageName();

            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo pkgInfo = pm.getPackageInfo(packageName, 0);

                versionCode = Integer.toString(pkgInfo.versionCode);
                versionName = pkgInfo.versionName;
            }
            catch (Exception e) {

                Log.logException(e, "Error while getting package params");
            }
        }
    }

    /**
     * Replaces the identifier used by every later event. Passing null switches serialization back
     * to the MAC ID.
     */
    public static void setGoogleAidInfo(GoogleAdvertisingID.Info info)
    {
        googleAidInfo = info;
    }

    public static GoogleAdvertisingID.Info getGoogleAidInfo()
    {
        return googleAidInfo;
    }
}
