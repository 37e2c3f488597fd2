/*
 * Holds the key names for the Google Play update URL and minimum app version.
 */
package com.drametor.luckystreak;

public class Constants {
		public static final String INIT_REQUEST_APP_UPDATE_URL = "android_app_update_url_google_play";
		public static final String INIT_REQUEST_MIN_APP_VERSION_KEY = "android_app_min_version_google_play";
}
