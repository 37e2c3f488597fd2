/*
 * Hosts a web-view game and drives its startup, login, pause/resume and deep-link handling.
 * onCreate checks for a deep link, starts the connection monitor and, when online, sets up the
 * SDKs and calls makeInitRequest. handleInitResponse applies version and cache rules, then
 * WebView_ServerSelect loads either the Facebook prompt page or the game page. Static state
 * (_inst, fbid, androidAdId, webviewLoadState, useFacebookLogin) is shared with JavaScript
 * callbacks, timers and worker threads. checkReadySendLogin sends the login once the game is
 * loaded and no id is "pending". Deep links found while an instance is running are written to
 * preferences and the app restarts through shutdownAndRestartApp to pick them up.
 */
package com.drametor.luckystreak;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The GoogleApiClient callbacks at the end of the class only log; nothing else here depends on
 * them.
 */
public class FullscreenActivity extends Activity  implements GoogleApiClient.ConnectionCallbacks,
														GoogleApiClient.OnConnectionFailedListener
{
	/**
	 * Set by startConnectionMonitor; isNetActive and isNetConnected read it and report false if it
	 * is still null, because the exception is caught.
	 */
	private ConnectivityManager conMgr;	
	private FirebaseAnalytics mFirebaseAnalytics;
	public static final int REQ_GOOGLE_PLAY_SERVICES=9000;
	private static String TAG="C2G_Activity";
	/**
	 * Static, so one mediator and one BI object serve every activity instance in the process until
	 * shutdownAndRestartApp ends it.
	 */
	private static AdMediator _adMediator = new AdMediator( );
	private static BI	_bi = new BI( );
	/**
	 * Every static callback below goes through this instance, so any of them called before the
	 * first onCreate would throw.
	 */
	public static FullscreenActivity _inst;
	/**
	 * "pending" means a Facebook login is awaited, "" means Facebook is not used, and anything
	 * else is the id handed to setFbid.
	 */
	public static String fbid="pending";
	public static String android_id;
	/**
	 * Stays "pending" until the ad-id thread or the Play Services check in getAndroidIds sets it;
	 * "" means no id could be read.
	 */
	public static String androidAdId="pending";
	/**
	 * Holds "loadingAsk", "loadingGame" or "gameLoaded"; WebView_FinishedLoading and
	 * checkReadySendLogin branch on it.
	 */
	public static String webviewLoadState = "loadingAsk";
	public static GoogleApiClient gpSvc;
	/**
	 * Holds "ask", "true" or "false", read from preferences by getPrefs and written by setPrefs.
	 */
	public static String useFacebookLogin;
	public static String webViewLoginURL;
	/**
	 * Built by WebView_ServerSelect; any earlier WebView_ReLogin or WebView_UseFacebookAnswer
	 * would append "null" to the URL.
	 */
	private static String webViewQueryString;
	public static String webViewURL = "";
	/**
	 * 0 means not paused, otherwise the pause time in ms; the pause monitor sets it to 1 after
	 * releasing the page, so isPauseTimeExpired reports true on the next resume.
	 */
	private static long timePaused = 0;
	public static Timer _pauseTimer;
	private static Timer connectionMonitorTimer;
	/**
	 * Stays non-null once shown; the connection monitor takes that as proof the link was lost and
	 * restarts the app when the network returns.
	 */
	private static AlertDialog connectionLostDlg = null;
	/**
	 * Last URLs passed to makeInitRequest, reused by makeInitRequestAfterResume.
	 */
	private static String currentWebServerURL, currentGameServerURL;
	private static ScreenStateReceiver _screenStateReceiver = null;
	/**
	 * Pause and resume messages go to the page only after a login has been sent; WebView_ReLogin
	 * clears it.
	 */
	private static boolean _loginSent = false;
	
	/**
	 * Marks deep-link intent extras and also forms the preferences key for stored deep-link JSON.
	 */
	private static final String DEEPLINKING_EXTRA_PREFIX = "com.drametor.luckystreak.";
	/**
	 * Shared by hasDeeplink, onResume, onNewIntent and WebView_ServerSelect; the last two set it
	 * back to null once it has been passed to the page.
	 */
	private static String deeplinkingJson;
	
	@Override
	protected void onCreate (Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate ");
		Log.d(TAG, "hashCode: "+hashCode());
		// We need to parse intent here to find if this activity has already been started as a result of deep linking:
		Intent intent = getIntent();
		// If the activity has just been started, process deeplinking information
		if (!hasDeeplink(intent)) 
		{
			// Reached only when hasDeeplink returned false; otherwise this instance has already
			// finished and the process is about to exit.
			_inst = this; // last instance is current
			_screenStateReceiver = new ScreenStateReceiver();
			_screenStateReceiver.onCreate();
			// Must run before isNetActive, since it assigns conMgr; without it isNetActive would
			// always return false.
			startConnectionMonitor();
			
			// When offline, nothing else is set up and _isNetActiveOnStartup stays false, so
			// onPause and onResume skip the SDK calls; the monitor's dialog offers a restart.
			if (isNetActive())
			{
				_isNetActiveOnStartup = true;
				getPrefs ();
				IAP.init(_inst);
				// May call checkReadySendLogin right away; that does nothing until the game page
				// reports it has loaded.
				getAndroidIds();
				_bi.onCreate(this);
				ApptentiveMgr.onCreate( this);
	
			
				FacebookMgr.initFacebook( this );
	
				// Obtain the FirebaseAnalytics instance.
				mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
				String token = FirebaseInstanceId.getInstance().getToken();
				// Only whether a token exists is logged, never its value.
				Log.d(TAG, "firebase token received: " + (token != null));
	
				
				// Started here in non-dev mode; WebView_ServerSelect calls onCreate again with a
				// flag derived from the game server URL.
				_adMediator.onCreate( false );
				// calledFromOnCreate is true, so the web view itself is created once the init
				// response arrives.
				makeInitRequest(_inst.getString(R.string.webview_url_live), _inst.getString(R.string.ctapi_url_live), true, false);
			}
		}
	}
	
	private void doDeepLinkShutDownDance() {
		// The app is already running: store the deeplinking json and restart the app so the new instance picks it up.
		Log.d(TAG, "The app already running. Storing deeplinking json..");
		// Stored with commit before the restart so the new process's onCreate finds it through
		// loadDeeplinkingJson.
		storeDeeplinkingJson(deeplinkingJson);
		finish();
		// Both the new instance and the earlier running one are finished before the process is
		// killed and relaunched.
		_inst.finish();
		Log.d(TAG, "Shutdown and restart app");
		shutdownAndRestartApp();
	}
	
	
	// Returns true if another instance was already running and the app is being restarted to handle the deeplink.
	// Returns false otherwise; any found deeplinking data is left in deeplinkingJson.
	private boolean hasDeeplink(Intent intent) {
		// Reset on every call; set again only when the link comes from the notification or the
		// intent, not from preferences.
		launchedFromDeeplinking  = false;
				
		// A link stored before a restart takes priority over anything in the current intent and is
		// removed as soon as it is read.
		deeplinkingJson = loadDeeplinkingJson();
		if (deeplinkingJson != null)
		{
			Log.d(TAG, "Loaded deeplinking json: " + deeplinkingJson);
			clearDeeplinkingJson(); // clear deeplinking json after it was read (one-time use only!)
		}
		else 
		{
			// Push notifications carry their payload as a nested "notification" bundle; when that
			// yields nothing, the intent's URI scheme and prefixed extras are tried.
			Bundle extras = intent.getExtras();
			if (extras != null) {
				Object obj = extras.get("notification");
				if (obj instanceof Bundle) {
					Bundle notification = (Bundle)obj;
					deeplinkingJson = tryExtractDeeplinkingFromNotification(notification);
				}
			}
			
			if (deeplinkingJson == null) {
				deeplinkingJson = extractDeeplinkingJson(intent);
			}
			
			if (deeplinkingJson != null)
			{
				Log.d(TAG, "Deeplinking json: " + deeplinkingJson);
				intent.setData(null); // taken once: onResume must not find the link in getIntent() again
				launchedFromDeeplinking = true; // we need to save this bool to avoid reading same info in onResume callback which happens right after onCreate callback;
				// From onNewIntent this is normally _inst, so no restart happens and onNewIntent
				// forwards the JSON to the page itself.
				if (_inst != null && _inst != this)
				{
					doDeepLinkShutDownDance();
					return true;
				}
			}
		}
		return false;
	}
	
	private String tryExtractDeeplinkingFromNotification(Bundle notification) {
		String json = null;
		Set<String> keysSet = notification.keySet();
		// only notifications carrying an "action" are deeplinks
		if (keysSet.contains("action")) {
			// No prefix is used here, so every key except the control keys becomes part of the
			// JSON.
			json = extractDeeplinkingJson(notification);
		}
		return json;
	}
	
	
	// InitRequest related stuff
	
	void makeInitRequestAfterResume()
	{
		// Both are null if onCreate never got past the network check, and then no request is made.
		if (currentWebServerURL != null && currentGameServerURL != null)
		{
			makeInitRequest(currentWebServerURL, currentGameServerURL, false, true);
		}
		else 
		{
			Log.w(TAG, "Can't make init request on resume: current web and game server URLs are undefined");
		}
	}
	
	//This method makes init request and stores the init response values to be used later.
	//calledFromOnCreate argument should be set to true if this method is called from the onCreate callback of the first activity.
	static void makeInitRequest(String webServer, String gameServer, boolean calledFromOnCreate, boolean calledFromResume)
	{
		// Recorded before the request, so a resume always repeats the most recent server pair.
		currentWebServerURL = webServer;
		currentGameServerURL = gameServer;
	
		String requestURL = webServer + _inst.getString(R.string.init_request_path);
		Log.d(TAG, "Request settings with URL: " + requestURL);
		
		// All later work happens in this callback, so the web view is not created until the
		// settings request completes or fails.
		InitRequest.requestSettings(requestURL, new InitRequest.Callback(){
			@Override
			public void onRequestFinished (InitResponse response, String errorMessage) {
				if (response != null) {
					handleInitResponse(_inst, response, calledFromResume);
				}
				else {
					Log.e(TAG, "Settings request failed: " + errorMessage);
				}
				
				//If we didn't receive the cache host in the init response we should forcefully populate the array with default host values.
				if (InAppBrowser.cacheHosts == null || InAppBrowser.cacheHosts.length == 0)
				{
					InAppBrowser.cacheHosts = new String[] {"gamehost.example", "amazonaws.com", "assethost.example"};
					Log.w(TAG, "Can't receive cached host. Falling back to defaults...");
				}
	
				//Subsequent init requests should not initialize the web view and cache
				if (!calledFromResume) {
					InAppBrowser.initCacheDb(_inst);
					WebView_ServerSelect(webServer, gameServer, calledFromOnCreate);
				}
			}       
		});     
	}
	
	//Handle init response
	private static void handleInitResponse(Context context, InitResponse response, boolean calledAfterResume)
	{
		try {
			// 0 disables the check. With appMinVersion 42, versionCode 40 and an update URL, the
			// blocking alert is shown and the cache steps are skipped.
			if (response.appMinVersion>0)
			{
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		        int currentVersion = pInfo.versionCode;
				if (response.appMinVersion > currentVersion)
				{
					Log.d(TAG, "Min required app version is " + response.appMinVersion +
							" but the current version is " + currentVersion + ". Update is required");
					
					//Make sure we have AppUpdateURL no matter what the min app value is.
					if (response.appUpdateURL == null || response.appUpdateURL.length() == 0)
					{
						Log.d(TAG, "App version is outdated but update URL is missing so we ignore that");
					}
					else
					{
						showMinAppVersionAlert(context, response.appUpdateURL);
						return;
					}
				}
			}
			
			int cacheVersionWeb = AppPreferences.getCacheVersionWeb(context);
			// Example: server 3, stored 2. On startup the cache is cleared and 3 is stored; on
			// resume the app restarts, so the clearing runs in a fresh process.
			if (response.cacheVersionWeb>cacheVersionWeb)
			{
				Log.w(TAG, "Required web cache version " + response.cacheVersionWeb + " but was " + cacheVersionWeb);
				if (calledAfterResume) 
				{
					// restart the app completely to clean up state
					shutdownAndRestartApp();
					return;
				}
				InAppBrowser.clearCache();
				AppPreferences.setCacheVersionWeb(context, response.cacheVersionWeb);
			}
			
			int cacheVersionDb = AppPreferences.getCacheVersionDb(context);
			if (response.cacheVersionDb > cacheVersionDb)
			{
				Log.w(TAG, "Required db cache version " + response.cacheVersionDb + " but was " + cacheVersionDb);
				if (calledAfterResume)
				{
					// restart app if returning from pause
					shutdownAndRestartApp(); 
					return;
				}
				CacheReaderDbHelper.deleteDBFile (context);
				AppPreferences.setCacheVersionDb(context, response.cacheVersionDb);
			}
			
			// Overwritten even when the response lists are empty; makeInitRequest then falls back
			// to defaults.
			InAppBrowser.cacheHosts = response.cacheHosts;
			InAppBrowser.cachedFilesExtensions = response.cachedFilesExtensions;
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error while handling init response: " + e.getMessage());
		}
	}
	
	/**
	 * The dialog cannot be cancelled; its only button opens the store page and finishes the
	 * current instance.
	 */
	private static void showMinAppVersionAlert(Context context, String appURL)
	{
		try
		{
			AlertDialog.Builder dlg = new AlertDialog.Builder(context);
			dlg.setTitle(context.getString(R.string.min_app_version_dialog_title));
			dlg.setMessage(context.getString(R.string.min_app_version_dialog_message));
			dlg.setCancelable(false);
			dlg.setPositiveButton(
					context.getString(R.string.min_app_version_dialog_button_positive), 
					new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog,int id) 
						{
							dialog.cancel();
							showProductPage(context, appURL);
							_inst.finish();
						}
					});
			AlertDialog dialog = dlg.create();
			dialog.show();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error displaying connection min app version warning dialog: " + e.toString());
		}
	}
	
	private static void showProductPage(Context context, String productURL)
	{
		try
		{
			// FLAG_ACTIVITY_NEW_TASK lets the view intent start from any Context; a bad URL or a
			// missing handler is only logged.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(productURL));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error while opening product's store page: " + e.getMessage());
		}
	}

	
	public  void getPrefs ()
	{
		// getPreferences uses a file private to this activity class, so these values are not
		// visible to other activities' getPreferences.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		useFacebookLogin = prefs.getString("useFacebookLogin", "ask");
	}
	public  void setPrefs( boolean useFB )
	{
		SharedPreferences settings = getPreferences( Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Stored as the strings "true"/"false", matching the "ask" default read by getPrefs.
		useFacebookLogin = useFB ? "true":"false";
		editor.putString("useFacebookLogin", useFacebookLogin);
		// commit writes synchronously, so the choice is on disk before the page reload that
		// follows.
		editor.commit();
	}
	
	//**************************************************
	//**************************************************
	// Javascript Callbacks
	//**************************************************
	//**************************************************

	// ************* clearWebView ********************
	public static void clearWebView( ){
		// Loading an empty URL drops the current page and its connection; the pause monitor uses
		// this to release the game while the app is in the background.
		InAppBrowser.LoadURL("");
	}
	
	// ************* onFinishedLoading ********************
	public static void WebView_FinishedLoading( ){
		
		// Only the "loadingGame" branch does anything, so the game start is handled once per load;
		// WebView_ReLogin and WebView_UseFacebookAnswer re-arm it by setting "loadingGame".
		if (webviewLoadState.equals("gameLoaded")) {
			Log.d( TAG, "Game loaded, ignoring subsequent onFinishedLoading");
		}
		else if (webviewLoadState.equals("server_select")) {
			// do nothing for now and wait for server selection
		}
		else if (webviewLoadState.equals("loadingAsk")) {
			// do nothing for now and wait for user prompt before fb login
		}
		else if (webviewLoadState.equals("loadingGame")) {
			BI.logEvent( "startup", "clientinit" );
			webviewLoadState = "gameLoaded";
			if(useFacebookLogin.equals("true") )
	    	{
	    		// Its result reaches setFbid, which calls checkReadySendLogin again.
	    		FacebookMgr.login( _inst );
	    	}
    		// With Facebook off, fbid is already "", so the login goes out here as soon as the ad
    		// id is known.
    		_inst.checkReadySendLogin( );
		}
    }

	
	// ************* WebView_GameServerLoggedIn ********************
	
	public static void WebView_GameServerLoggedIn( String userID ) { 
		// Reward videos are set up per logged-in user id, which is only known after the game
		// server login.
		_adMediator.initRewardVideos( userID );
	}
	
	// ************* WebView_ReLogin ********************
	
	public static void WebView_ReLogin( boolean useFB){
		_loginSent = false;
		Log.d( TAG, "WebView_ReLogin(useFacebook:"+useFB + ")" );
    	_inst.setPrefs( useFB );
    	if (useFB) 
    	{
    		// "pending" makes checkReadySendLogin wait for the new Facebook login to report an id.
    		fbid = "pending";
    	}
    	else 
    	{
    		fbid = "";					
    	}
    	
		webviewLoadState = "loadingGame";
    	// The query string still carries any &deeplinking parameter added earlier, so a relogin
    	// passes the same link again.
    	InAppBrowser.LoadURL( webViewURL + webViewQueryString );
	}
	
	// ************* WebView_ServerSelect ********************
	public static void WebView_ServerSelect( String webServer, String gameServer, boolean calledFromOnCreate ) 
	{		
		webViewURL = webServer;
		webViewLoginURL = webViewURL + _inst.getString(R.string.webview_login_path);
		webViewQueryString = "?platform=android";
		webViewQueryString += "&product=" + _inst.getString(R.string.product);
	  webViewQueryString += "&store=" + _inst.getString( R.string.store );
		webViewQueryString += "&version=" + BuildConfig.VERSION_NAME;
		webViewQueryString += "&gs="+gameServer;
		// A game server URL containing "dev" puts the ad mediator into dev mode.
		_adMediator.onCreate(gameServer.contains("dev"));
		
		if (deeplinkingJson != null) {
			// Encoded so the JSON's braces, quotes and ampersands stay within one query value.
			webViewQueryString += "&deeplinking=" + URLEncoder.encode(deeplinkingJson);
			deeplinkingJson = null; // Removing already passed json from java level
		}
		
		Log.d( TAG, "Web query URL: " + webViewQueryString);
    	// "ask" shows the login prompt page, whose answer comes back through
    	// WebView_UseFacebookAnswer; otherwise the game page loads directly.
    	if( useFacebookLogin.equals("ask") )
    	{
        	webviewLoadState = "loadingAsk";
        	BI.logEvent( "startup", "prelogin" );

        	if (calledFromOnCreate) 
        	{
        		// the web view is created only when called from onCreate
        		InAppBrowser.Initialize( _inst, false, InAppBrowser.eViewState.ViewVisible, webViewLoginURL );
        	} 
        	else
        	{
	        	InAppBrowser.LoadURL( webViewLoginURL );
        	}
    	}
    	else
    	{
    		if( useFacebookLogin.equals( "false" ) )
    		{
    			fbid = "";		// use this as a flag to tell checkSend login that we are ready to proceed.
    						// if you don't log into facebook then the checks below will wait for this.
    		}
        	// For "true", fbid keeps its value, initially "pending", so the login waits for
        	// FacebookMgr to report through setFbid.
        	webviewLoadState = "loadingGame";
        	BI.logEvent( "startup", "premain" );

        	if (calledFromOnCreate)
        	{
        		// the web view is created only when called from onCreate
        		InAppBrowser.Initialize( _inst, false, InAppBrowser.eViewState.ViewVisible, webViewURL + webViewQueryString );
        	}
        	else
        	{
	        	InAppBrowser.LoadURL( webViewURL + webViewQueryString);
        	}
    		
    	}
	}
	

	// ************* WebView_UseFacebookAnswer ********************
	public static void WebView_UseFacebookAnswer( boolean useFacebook ) 
	{
		// Repeating a "true" answer would reload the game page for no change, so it is ignored.
		if( useFacebook && useFacebookLogin.equals("true") ){
			Log.e( TAG, "WebView_UseFacebookAnswer: true, value already set");
			return;
		}
		
    	_inst.setPrefs( useFacebook );
    	if( !useFacebook )
    	{
    		fbid = "";		// use this as a flag to tell checkSend login that we are ready to proceed.
			// if you don't log into facebook then the checks below will wait for this.
    	}
		Log.d( TAG, "WebView_UseFacebookAnswer = "+useFacebook);
    	webviewLoadState = "loadingGame";
    	// Loading the game page leads to WebView_FinishedLoading, which moves the state to
    	// "gameLoaded" and tries the login.
    	InAppBrowser.LoadURL( webViewURL + webViewQueryString );
	}
	
	//**************************************************
	//**************************************************
	// END of Javascript Callbacks
	//**************************************************
	//**************************************************
	
    private boolean checkGooglePlayServices () 
    {
    	GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // A fixable error shows Google's dialog with REQ_GOOGLE_PLAY_SERVICES; onActivityResult
        // restarts the app when it ends with RESULT_OK.
        if (result != ConnectionResult.SUCCESS) 
        {
            if(googleAPI.isUserResolvableError(result)) 
            {
                googleAPI.getErrorDialog(this, result, REQ_GOOGLE_PLAY_SERVICES).show();
            }
            return false;
        }
        return true;
    }
    
    private void initGooglePlayServices () 
    {
    	checkGooglePlayServices();
    }
    
	private void getAndroidIds ()
	{
		android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID); 
		Log.d( TAG, "Android Id: " + android_id);
		// Both branches end with androidAdId no longer "pending" and a call to
		// checkReadySendLogin, so the login never waits on the ad id forever.
		int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		if (status != ConnectionResult.SUCCESS)
		{
			Log.w( TAG, "gpSvc err: "+status);
			androidAdId = "";
			checkReadySendLogin( );
		}
		else 
    	{
			// getAdvertisingIdInfo blocks and may not be called on the main thread, hence the
			// worker thread.
			new Thread(new Runnable() {
				public void run() {
					Context ctx = getApplicationContext();
					try {
						androidAdId = AdvertisingIdClient.getAdvertisingIdInfo( ctx ).getId();
						Log.d( TAG, "Recvd Ad ID: " + androidAdId);
					} catch( Exception ex ) {
						androidAdId = "";
						Log.w( TAG, "getAdvertisingIdInfo threw: ", ex );
					}
					FullscreenActivity.this.checkReadySendLogin( );
				}
			}).start();
    	}
	}
	
	public static void setFbid( String facebookUserId ) 
	{

		// Any value except "pending", including "", lets the login proceed.
		fbid = facebookUserId;
		_inst.checkReadySendLogin( );
	}
	
	private 	void checkReadySendLogin()
	{
		// Posted to the UI thread so calls from the ad-id thread, Facebook and the page run one at
		// a time against the shared state. Whichever of the game load, the ad id or the Facebook
		// id arrives last triggers the login.
		runOnUiThread( new Runnable()
		{
			@Override
			public void run() 
			{
				if( !webviewLoadState.equals("gameLoaded") )
				{	
					Log.d( TAG, "checkReadySendLogin: game not loaded yet" );
					return;
				}
				if(	androidAdId.equals( "pending" ) ){
					Log.d( TAG, "checkReadySendLogin: androidAdId pending" );
					return;
				}
				
				if( fbid.equals( "pending") ){
					Log.d( TAG, "checkReadySendLogin: fbid pending" );
					return;
				}
				
				// If all pending stuff becomes valid then send the login
				if(	!webviewLoadState.equals("gameLoaded") ){
					Log.d( TAG, "checkReadySendLogin: game load pending" );
					return;
				}
				sendWebView_Login();
			}
		});
	}
	

	// Remember to call clearDeeplinkingJson() after each call to this method.
	// This way the deep linking parameters will be used only once on the first request.
	private String loadDeeplinkingJson() {
		// Returns null when nothing is stored, which is how hasDeeplink tells that no restart
		// carried a link.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		return prefs.getString(DEEPLINKING_JSON_PREFS_KEY, null);
	}
	
	private void storeDeeplinkingJson(String json) {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(DEEPLINKING_JSON_PREFS_KEY, json);
		// commit writes synchronously: System.exit follows the store.
		editor.commit();
	}
	
	private void clearDeeplinkingJson() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(DEEPLINKING_JSON_PREFS_KEY);
		// apply is enough here, since the process keeps running after the clear.
		editor.apply();
	}
	
	private static final String DEEPLINKING_JSON_PREFS_KEY =  DEEPLINKING_EXTRA_PREFIX + "DeeplinkingJson";
	/**
	 * Set by hasDeeplink and cleared in onStop; while true, onResume does not look for a link in
	 * the intent.
	 */
	private boolean launchedFromDeeplinking;
	
	// Collect the prefixed extras of a deep link intent as json
	private String extractDeeplinkingJson(Intent intent) {
		String json = null;
		// Only lss and luckystreakslots URIs count, and the link content comes from the prefixed
		// extras, not from the URI. Extras with no prefixed key still yield "{}" rather than null.
		Uri data = intent.getData();
		if (data != null) {
			String scheme = data.getScheme();
			if ("lss".equals(scheme) || "luckystreakslots".equals(scheme)) {
				Bundle extras = intent.getExtras();
				if (extras != null)
				{
					json = extractDeeplinkingJson(extras, DEEPLINKING_EXTRA_PREFIX);	
				}
			}
		}
		return json;
	}
	
	private String extractDeeplinkingJson(Bundle extras) {
		// Without a prefix, all keys are kept except the push control keys.
		return extractDeeplinkingJson(extras, null);
	}
	
	// Converts the extras to json, skipping some control values
	private String extractDeeplinkingJson(Bundle extras, String prefix) 
	{
		Set<String> keysSet = extras.keySet();
		// An empty bundle gives null, which callers read as "no deep link".
		if (keysSet.size() == 0) return null;
		
		Map<String, String> map = new HashMap<String, String>();

		// if prefix has a length, then only values tagged with the prefix get returned
		if (prefix != null && prefix.length() > 0) 
		{
			// put stripped key, value pairs in map
			for (String key : keysSet) 
			{
				// Only prefixed keys are kept, with the prefix removed:
				// "com.drametor.luckystreak.action" becomes "action".
				if (key.startsWith(prefix)) {
					String strippedKey = key.substring(prefix.length());
					// Bundle.getString returns null for values that are not strings.
					String value = extras.getString(key);
					map.put(strippedKey, value);
				}
			}
		} 
		else 
		{
			// control keys are omitted
            for (String key : keysSet) 
            {
                // Skips "collapse_key", "_p", "sound" and any key containing "google.", such as
                // "google.message_id"; a key like "action" is kept.
                if (key.contains("google.") || key.equals("collapse_key") || 
                        key.equals("_p") || key.equals("sound")) {
                    continue;
                }
                String value = extras.getString(key);
    			map.put(key, value);
    		}

		}
		
		return (new JSONObject(map)).toString();
	}
	
	public static void crashTest(String crashString) 
	{
	}
	
	/**
	 * Sends
	 * {"action":"login","facebook":{...},"deviceDesc":{"os":"28","deviceModel":..,"manufacturer":..,"deviceID":[{"type":"android","id":..},{"type":"googleAd","id":..}]}}.
	 * "facebook" appears only with a non-empty fbid and an auth response; the googleAd entry only
	 * with a non-empty ad id.
	 */
	private void sendWebView_Login() 
	{
		JSONObject cred = new JSONObject();
    	try 
    	{
        	cred.put("action", "login");
        	
        	if (fbid.length()>0) 
        	{
        		JSONObject authResponse = FacebookMgr.getAuthResponse();
            	if (authResponse != null) {
            		cred.put("facebook", authResponse);
            	}
        	}
        	JSONObject deviceCred = new JSONObject();

        	// add OS SDK level
        	deviceCred.put( "os", Integer.toString(Build.VERSION.SDK_INT) );
        	// add device model e.g. "HTC One M8"
        	deviceCred.put( "deviceModel", android.os.Build.MODEL);
        	// add manufacturer e.g. "Motorola"
        	deviceCred.put( "manufacturer", android.os.Build.MANUFACTURER);
            
            JSONArray jArrayIDS = new JSONArray();
            JSONObject androidID = new JSONObject();
            androidID.put("type", "android");
            androidID.put("id", android_id);
            jArrayIDS.put(androidID);
            
            
            // only include the advertising id when one was received
             if (androidAdId.length() > 0)
            {
                JSONObject googleAdID= new JSONObject();
                googleAdID.put("type", "googleAd");
                googleAdID.put("id", androidAdId);                                  
                jArrayIDS.put(googleAdID);
            }

             deviceCred.put("deviceID", jArrayIDS);
            cred.put("deviceDesc", deviceCred);
            
            Log.d(TAG, "sendWebView_Login");
    		// Set before the send so that onPause and onResume start forwarding pause and resume
    		// messages; a JSON error below leaves it false.
    		_loginSent = true;
        	InAppBrowser.sendJS( InAppBrowser.jsCmd.eLogin, cred );
    	}
    	catch (Exception e)
        {
    	  Log.d( TAG, "sendWebView_Login Exception: "+ e.toString() );
        }
	}
	
	public static void rateApp () 
	{
		Uri uri;
		// The google store flavour opens the market app; every other flavour opens the Amazon
		// store web address.
		if (BuildConfig.FLAVOR_store.equals("google"))
	    	uri = Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID);
		else
			uri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + BuildConfig.APPLICATION_ID);
			
		Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			_inst.startActivity(myAppLinkToMarket);
		} 
		catch (ActivityNotFoundException e) {
			Toast.makeText(_inst, " unable to find market app", Toast.LENGTH_LONG).show();
		}
	}

	public static void updateApp () 
	{
		Uri uri = Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID);
		Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			_inst.startActivity(myAppLinkToMarket);
		} 
		catch (ActivityNotFoundException e) {
			Toast.makeText(_inst, " unable to find market app", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart " + hashCode());
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop " + hashCode());
		// hasDeeplink already removed the intent's URI, so a later onResume finds no link in the
		// same intent.
		launchedFromDeeplinking = false;
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy " + hashCode());
		// Failures are only logged so that super.onDestroy, which Android requires, always runs.
		try {
			if(_screenStateReceiver != null) {
				_screenStateReceiver.onDestroy();
			}
			_bi.onDestroy();
			IAP.onDestroy();
		}
		catch (Exception e)
		{
			Log.d(TAG, "exception in onDestroy: " + e.toString());
		}
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	     super.onActivityResult(requestCode, resultCode, data);
	     Log.d(TAG, "onActivityResult");
		 // Results consumed by IAP are not passed to Facebook.
		 if( IAP.onActivityResult(requestCode, resultCode, data) )
		 {
			 // 	do nothing here for now
		 }
		 else 
		 {
		     FacebookMgr.onActivityResult(requestCode, resultCode, data);
		     if(REQ_GOOGLE_PLAY_SERVICES==requestCode && RESULT_OK==resultCode) 
		     {	
		         shutdownAndRestartApp();
		     }
		 }
	}

	public static void startPauseMonitor()
	{
		Date now = new Date();
		// Example: screen on, paused at t. The timer runs at t, t+20 s and so on; at t+300 s the
		// elapsed time is not yet over 300000, so the release happens at t+320 s.
		timePaused = now.getTime();
		int minDelayToClearWebViewMS = 20000;	// dropping connection to web view to avoid having to block start up while connection closes. this delay can be adjusted if it cause problems.
		_pauseTimer = new Timer();
	    _pauseTimer.schedule(new TimerTask()
	    {
	      @Override
	      public void run( )
	      {

	        // && binds tighter than ||, so this reads (receiver exists and screen off) or pause
	        // expired; with the screen already off, the first run at delay 0 releases right away.
	        if( null != _screenStateReceiver && !_screenStateReceiver.isScreenOn || isPauseTimeExpired() )	// avoid null reference exception during start up and shutdown
	        {
	        	Log.d(TAG, "Releasing connection");
	        	FullscreenActivity.clearWebView(); 
	        	endPauseMonitor();
	        	timePaused = 1; // prevent long release times from constantly clearing the webview. 
	        }
	      }
	    }, 0, minDelayToClearWebViewMS );
	}
	
	public static void endPauseMonitor()
	{
		try
		{
			// Safe to call repeatedly; the field is nulled so later calls do nothing.
			if( null != _pauseTimer )
			{
				_pauseTimer.cancel();
				_pauseTimer.purge();
				_pauseTimer = null;
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "Error releasing pauseMonitor" + e.toString());
		}
	}
	
	/**
	 * Per instance and set only in onCreate, so an offline start keeps onPause and onResume out of
	 * the SDK calls for this instance's lifetime.
	 */
	private boolean _isNetActiveOnStartup = false;
	
	@Override
	public void onPause() {
		super.onPause();

		Log.d(TAG, "onPause " + hashCode());
		if (_isNetActiveOnStartup) {
			_adMediator.onPause();
			_bi.onPause();
			FacebookMgr.onPause(); 
			// No pause monitor is started while only the login prompt is shown.
			if( webviewLoadState.equals("loadingGame") || webviewLoadState.equals("gameLoaded") )
			{
				startPauseMonitor();
				if( _loginSent) {
					InAppBrowser.sendJS( InAppBrowser.jsCmd.ePauseApp);
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Intent intent = getIntent();
		Log.d(TAG, "onResume " + hashCode());
		// Skipped right after a deep-link launch and while a link is still held; otherwise a link
		// in the intent is stored and the app restarts so a fresh process handles it.
		if(intent != null && deeplinkingJson == null && !launchedFromDeeplinking) // not just launched from deeplinking
		{
			deeplinkingJson = extractDeeplinkingJson(intent);
			if (deeplinkingJson != null) // app was launched or resumed from deep link. We should end this activity and start a new one to handle the link parameters.
			{	
				Log.d(TAG, "The app resumed from deep linking URL. Storing deep linking json..");
				storeDeeplinkingJson(deeplinkingJson);
				finish();
				Log.d(TAG, "Shutdown and restart app");
				shutdownAndRestartApp();
				return;
			}
		}
		
		if (_isNetActiveOnStartup) {	
			IAP.onResume();
			_adMediator.onResume();
			_bi.onResume();
			FacebookMgr.onResume();
			// Expired means the page was released or more than five minutes passed; settings are
			// fetched again and the game page reloaded with the stored Facebook choice.
			if( isPauseTimeExpired() )
			{
				makeInitRequestAfterResume();
				WebView_ReLogin( useFacebookLogin.equals("true") );
			}  
			else if ( 0!=timePaused && _loginSent) // otw send resume if we got a real backgrounding event
			{
				InAppBrowser.sendJS( InAppBrowser.jsCmd.eResumeApp);
			}
			// The monitor and the pause time are always reset, so the next pause starts from zero.
			endPauseMonitor();
			timePaused = 0;
		}
	}
	
	public static boolean isPauseTimeExpired()
	{
		boolean expired = false;
		
		// Example: paused at 1,000,000 and now 1,300,001 gives 300,001 > 300,000, so expired;
		// exactly 300,000 is not. timePaused 1 always counts as expired.
		if( 0!= timePaused )
		{
			Date now = new Date();
			long timeResumed = now.getTime();				
			long maxPausedTime = 300000; // releasing after 5 minutes which is 300000 milliseconds
			if( (timeResumed - timePaused ) > maxPausedTime )
			{
				expired = true;
			}
		}
		
		return expired;
	}
	
	@Override
	public void onLowMemory() 
	{
		super.onLowMemory(); 
		_bi.onLowMemory();
		Log.d( TAG, "onLowMemory" );
	}
	
	@Override
	protected void onNewIntent(Intent intent) 
	{ 
		// setIntent is not called, so getIntent() in onResume still returns the original launch
		// intent.
		super.onNewIntent( intent );
		try
		{
			Log.d( TAG, "onNewIntent"+intent.toString());
			_bi.onNewIntent( intent );
		}
		catch (Exception e)
		{
			Log.e( TAG, "onNewIntent toString() exception: "+e.toString());
		}
		
		// Also picks up a link stored in preferences first; the JSON then goes straight to the
		// page instead of through a restart.
		hasDeeplink(intent);
		if (deeplinkingJson != null && _inst != null) {
			try {
				JSONObject deeplinkingObj = new JSONObject(deeplinkingJson);
				// A link without an "action" key throws here, so nothing is sent and
				// deeplinkingJson is left set.
				String action = deeplinkingObj.getString("action");
				Log.d(TAG, "Received deeplink action: " + action);

				InAppBrowser.sendJS(InAppBrowser.jsCmd.eDeepLinkURL, deeplinkingObj);
			} catch (Exception e) {
				Log.e(TAG, "Err creating deeplink json");
				return;
			}
			
			// Removing already passed json from java level
			deeplinkingJson = null;
		}
		
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}
	
	public static void sendAdAvailableState( )
	{
		_adMediator.sendAdAvailableState( );
	}
	
	
	public static void playFreeCoinAd( JSONObject jObj )
	{
		_adMediator.playFreeCoinAd( jObj );
	}
	
	
	//**************************************************
	// Google Play Services
	
	//callbacks for GooglePlayService connection
	@Override
	public void onConnected(Bundle bundle) 
	{
	    Log.d(TAG, "Google Play Services connected : "+bundle);
	}
	
	@Override
	public void onConnectionSuspended(int cause) 
	{
	    Log.d(TAG, "Google Play Services ConnectionSuspended: "+cause);
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) 
	{
	    // Known codes are logged by name; any other code is logged as a number.
	    int errCode=connectionResult.getErrorCode();
	    switch (errCode) 
	    {
	        case ConnectionResult.SERVICE_MISSING:
	        	Log.e(TAG, "Google Play Services failed = SERVICE_MISSING");
	    	break;
	        case ConnectionResult.SERVICE_INVALID:
	        	Log.e(TAG, "Google Play Services failed = SERVICE_INVALID");
	    	break;
	        case ConnectionResult.RESOLUTION_REQUIRED:
	        	Log.e(TAG, "Google Play Services failed = RESOLUTION_REQUIRED");
	    	break;
	        case ConnectionResult.API_UNAVAILABLE:
	        	Log.e(TAG, "Google Play Services failed = API_UNAVAILABLE");
	    	break;
	        default:
	        	Log.e(TAG, "Google Play Services failed = "+connectionResult.getErrorCode());
	    	break;
	    }
	}
	
	public static void showConnectionLostDialog( )
    {
    	_inst.runOnUiThread( new Runnable( )
		{
			@Override
			public void run() 
			{
		    	// Checked on the UI thread, so repeated five-second checks show one dialog, not a
		    	// stack of them.
		    	if (connectionLostDlg == null)
		    	{
			    	try
			    	{
						AlertDialog.Builder dlg = new AlertDialog.Builder(_inst);
						dlg.setTitle("No Network Connection");
						dlg.setMessage("Game will resume when data connection resumes or click 'Retry Now' button to try again");
						dlg.setCancelable(false);
						dlg.setPositiveButton("Retry Now",
									new DialogInterface.OnClickListener() 
							    {
									public void onClick(DialogInterface dialog,int id) 
									{
										dialog.cancel();
										// The retry button only restarts; the dialog itself is
										// never dismissed back into the game.
										shutdownAndRestartApp(); 
									}
								});
						connectionLostDlg = dlg.create();
						connectionLostDlg.show();
			    	}
			    	catch (Exception e)
			    	{
			    		Log.e(TAG, "Error displaying connection lost dialog: " + e.toString());
			    	}
		    	}
			}
		});
    }
	
	
	public boolean isNetActive( ) 
	{
		boolean isActive = false;
		try 
		{
		    NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		    if( activeNetwork != null )
		    {
		    	// Counts a network that is still connecting as active, unlike isNetConnected.
		    	isActive = activeNetwork.isConnectedOrConnecting();
		    }
		} 
		catch( Exception e ) 
		{
			Log.e(TAG, "isNetActive() exception: "+e);
		}
		
		if( ! isActive )
		{
			Log.d(TAG, "network isActive: "+isActive);
		}
        return isActive;
	}

	public boolean isNetConnected( ) 
	{
		boolean isConnected = false;
		try 
		{
		    NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		    if( activeNetwork != null )
		    {
		    	// Stricter than isNetActive: a network that is still connecting counts as not
		    	// connected.
		    	isConnected = activeNetwork.isConnected();
		    }
		} 
		catch( Exception e ) 
		{
			Log.e(TAG, "isNetConnected() exception: "+e);
		}
		
		if( ! isConnected )
		{
			Log.d(TAG, "network isConnected: "+isConnected);
		}
        return isConnected;
	}
	
	//Re-launch the app
	public static void shutdownAndRestartApp() 
	{
		// Needs _inst to be non-null; every static field is lost once the process exits.
		Intent mStartActivity = new Intent(_inst, FullscreenActivity.class);
		int mPendingIntentId = 123456;
		PendingIntent mPendingIntent = PendingIntent.getActivity(_inst, mPendingIntentId,    
                mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager)_inst.getSystemService(Context.ALARM_SERVICE);
		// The plain RTC alarm fires 100 ms later without waking the device; System.exit then ends
		// the process before the relaunch.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
		System.exit(0);
	}
	
	public static void startConnectionMonitor()
	{
		_inst.conMgr = (ConnectivityManager) _inst.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // Checks every 5000 ms, starting immediately, until a later start replaces it.
	    if (connectionMonitorTimer != null) {
	    	connectionMonitorTimer.cancel();
	    }
	    connectionMonitorTimer = new Timer();
	    connectionMonitorTimer.schedule(new TimerTask()
	    {
	      @Override
	      public void run( )
	      {
	    	  // The dialog appears only when the network is neither connected nor connecting; a
	    	  // network that is still connecting is left alone.
	    	  if (!_inst.isNetConnected())
	    	  {
	    		  if (!_inst.isNetActive()) 
	    		  {
	    			  showConnectionLostDialog();
	    		  }
	    	  }
	    	  else
    		  {
	    		  // The dialog field is checked again on the UI thread before restarting.
	    		  if (connectionLostDlg != null)
	    		  {
	    			  // connection lost before but now the net is back
			      	_inst.runOnUiThread( new Runnable( )
						{
							@Override
							public void run() 
							{
								// if dialog still on screen
								if (connectionLostDlg != null)
								{
									// restart app to avoid irrecoverable disconnection problems
									shutdownAndRestartApp();
								}
							}
						});
	    		  }
    		  }
	      }
	    }, 0, 5000 );
	}
	
	/**
	 * Inner class, so registerReceiver and unregisterReceiver act on the owning activity; screen
	 * on/off broadcasts must be registered at runtime like this.
	 */
	public class ScreenStateReceiver extends BroadcastReceiver 
	{
	   /**
	    * Starts true because the screen is on while the app starts; the pause timer thread reads
	    * it.
	    */
	   public boolean isScreenOn = true;
	   
	   public void onCreate( )
	   {
		   IntentFilter filter = new IntentFilter( Intent.ACTION_SCREEN_ON);
		   filter.addAction(Intent.ACTION_SCREEN_OFF);
		   registerReceiver( this, filter );
		   // no need to getval for screen state because it is always on during startup
	   }
			   
	   public void onDestroy( )
	   {
		   try
		   {
			   unregisterReceiver( this );
		   }
		   catch(Exception e )
		   {
			   Log.d(TAG, "Error unregistering ScreenStateReceiver" + e.toString());
		   }
	   }
	   
	   @Override
	   public void onReceive(Context context, Intent intent) 
	   {
	       if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
	    	   Log.d(TAG, "Screen state OFF"); 
	    	   isScreenOn = false;
	       } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
	    	   Log.d(TAG, "Screen state ON");    
	    	   isScreenOn = true;
	       }
	   }
	}
}
