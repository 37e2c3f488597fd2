/*
 * Holds the cache versions, minimum app version, update URL, cache hosts and cached file
 * extensions read from the init settings JSON. Missing numeric keys become 0 through optInt, and
 * the extension set is built from the array helper.
 */
package com.drametor.luckystreak;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class InitResponse {
    public final int cacheVersionDb;
    public final int cacheVersionWeb;
    public final int appMinVersion;
    public final String appUpdateURL;
    public final String[] cacheHosts;
    /**
     * Never null; empty when the JSON has no extensions, and duplicate extensions collapse into
     * one entry.
     */
    public final Set<String> cachedFilesExtensions;

    public InitResponse(JSONObject jsonObject) {
        // A missing or non-numeric value becomes 0, as optInt returns.
        this.cacheVersionDb     = jsonObject.optInt("cache_version_db");
        this.cacheVersionWeb    = jsonObject.optInt("cache_version_web");
        this.appMinVersion      = jsonObject.optInt(Constants.INIT_REQUEST_MIN_APP_VERSION_KEY);
        this.appUpdateURL       = jsonObject.optString(Constants.INIT_REQUEST_APP_UPDATE_URL);
        // Null when the key is missing or the array is empty.
        this.cacheHosts         = optStringArray(jsonObject, "cache_hosts");

        String[] extsArray = optStringArray(jsonObject, "android_cached_files_extensions");
        cachedFilesExtensions = new HashSet<>();
        if (extsArray != null && extsArray.length > 0) {
            for (String ext : extsArray) {
                cachedFilesExtensions.add(ext);
            }
        }
    }


    @Override
    public String toString() {
        return String.format("[InitResponse] cacheVersionDb=%d cacheVersionWeb=%d appMinVersion=%d appUpdateURL=%s cacheHosts=%s",
                             cacheVersionDb,
                             cacheVersionWeb,
                             appMinVersion,
                             appUpdateURL,
                             Arrays.toString(cacheHosts));
    }

    /**
     * Converts a JSON array to a String array, e.g. ["png","jpg"] gives {"png","jpg"}; non-string
     * elements become their text form, and a missing or empty array gives null.
     */
    private static String[] optStringArray(JSONObject jsonObject, String key) {
        String[] ret = null;
        JSONArray jsonArray = jsonObject.optJSONArray(key);
        if (jsonArray != null && jsonArray.length() > 0) {
            List<String> retList = new ArrayList<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); ++i) {
                String str = jsonArray.optString(i);
                if (str != null) {
                    retList.add(str);
                }
            }
            ret = new String[retList.size()];
            retList.toArray(ret);
        }
        return ret;
    }
}
