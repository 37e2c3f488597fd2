/*
 * Hosts the game page in one static WebView and bridges it to native code in both directions.
 * Initialize builds the single InAppBrowser on the UI thread; after that the static LoadURL,
 * ViewChange and sendJS post their work through runOnUiThread to the shared _Inst and
 * _mainActivity. ViewChange shows the view either in a dedicated BrowserActivity or as the main
 * activity's content view, chosen by the flag captured in Initialize, and records the result in
 * _ViewState. Page script calls callNative on the jsBridgeToNative interface, and native code
 * answers through native_callback calls. A nested WebViewClient keeps navigation on the game host
 * and serves selected static files from a local cache database; clearCache and initCacheDb called
 * before Initialize only set flags that Initialize applies once the view exists.
 */
package com.drametor.luckystreak;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is both the WebView and the object exposed to page script, so callNative runs on the
 * same instance that renders the page.
 */
@SuppressLint("SetJavaScriptEnabled")
public class InAppBrowser extends WebView {
    /**
     * Page script reaches native code as jsBridgeToNative.callNative(jsonText) once LoadURL has
     * registered this name.
     */
    private static final String JS_INTERFACE_NAME = "jsBridgeToNative";

    /**
     * Returns null until the runnable posted by Initialize has run, and stays null if the
     * constructor threw.
     */
    public static WebView GetWebView() { return _Inst; }

    /**
     * Substrings matched against each request URL in shouldCacheUrl; null or empty leaves only the
     * game URL eligible for caching.
     */
    public static String[] cacheHosts;
    /**
     * Extensions without the dot, compared with the text after the last '.' of a URL.
     */
    public static Set<String> cachedFilesExtensions;

    /**
     * Must be called before any other static method, since they all post to _mainActivity and a
     * null activity throws in the caller. A second call only applies a pending cache clear. The
     * view is built inside the posted runnable because a WebView has to be created on the UI
     * thread.
     */
    public static void Initialize(final Activity MainActivity, final boolean useDedicatedActivity, final eViewState initialState, final String initialURL) {
        if (_Inst != null) {
            Log.w(TAG, "Already initialized");
            if (clearCacheOnInit) {
                clearCache();
            }
            return;
        }
        // Set before posting because createLayout, run by the constructor, and ViewChange both
        // read this flag.
        _isSeparateActivity = useDedicatedActivity;
        _mainActivity = MainActivity;

        _mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    _Inst = new InAppBrowser(_mainActivity);
                    // Applies requests that clearCache or initCacheDb recorded while _Inst was
                    // still null.
                    if (clearCacheOnInit) {
                        clearCache();
                    }
                    if (initCacheOnInit) {
                        initCacheDb(_mainActivity);
                    }
                    // update state
                    _ViewState = eViewState.ViewDettached;
                    // LoadURL posts its own runnable, so the load runs after this one returns but
                    // before the ViewChange runnable posted just after it.
                    if (initialURL != null) {
                        LoadURL(initialURL);
                    }
                    ViewChange(initialState);
                } catch (Exception e) {
                    Log.e(TAG, "InAppBrowser.Initialize = " + e.toString());
                    // _Inst may already be set here even though the state is marked destroyed.
                    setViewState(eViewState.ViewDestroyed);
                }
            }
        });
    }

    private static final String TAG = "InAppBrowser";
    /**
     * Owner of the UI thread used by every posted runnable and the activity whose content view
     * shows the layout in main mode.
     */
    static private Activity _mainActivity;
    static private InAppBrowser _Inst;
    /**
     * Built only in main-activity mode; it stays null when a dedicated activity is used.
     */
    static private LinearLayout _layout;
    /**
     * Pending-request flags: set by clearCache or initCacheDb while _Inst is null, cleared once
     * the action runs.
     */
    static private boolean clearCacheOnInit;
    static private boolean initCacheOnInit;

    /**
     * Written only through setViewState; both ViewChange paths compare each request with it and
     * return early when they match.
     */
    private static eViewState _ViewState = eViewState.ViewDestroyed;
    public enum eViewState {
        ViewDestroyed,
        ViewErrVersion,
        ViewDettached,
        ViewHidden,
        ViewVisible,
    }

    public enum eHttpState {
        HttpNone,
        HttpLoading,
        HttpLoadingProgress,
        HttpComplete,
        HttpErrTimeOut,
        HttpErrUnreachable
    }

    private static boolean _isSeparateActivity = false;
    /**
     * Ensures addJavascriptInterface runs once, on the first LoadURL, before any page is loaded.
     */
    private static boolean _isJSInterfaceLoaded = false;

    /**
     * Kept so the static initCacheDb can reach this client's cache database.
     */
    private final Browser_WebViewClient webViewClient;

    /**
     * With no _Inst the request is logged and dropped. Any exception while loading marks the view
     * destroyed.
     */
    public static void LoadURL( final String url ) {
        _mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, "Loading url: " + url);
                    if (_Inst == null) {
                        Log.e(TAG, "Loading url: Found null _WebView");
                        setHttpState(eHttpState.HttpNone);
                        return;
                    }
                    // Registered before loadUrl because an added interface only becomes visible to
                    // pages loaded after the call.
                    if (!_isJSInterfaceLoaded) {
                        _Inst.addJavascriptInterface(_Inst, JS_INTERFACE_NAME);
                        _isJSInterfaceLoaded = true;
                    }
                    _Inst.loadUrl(url);
                } catch (Exception e) {
                    Log.e(TAG, "destroyWebView = " + e.toString());
                    setViewState(eViewState.ViewDestroyed);
                }
            }
        });
    }

    /**
     * Builds the fixed message for actions without data; toJsonString("pauseApp") gives
     * {"action":"pauseApp"}. Returns an empty string if building fails.
     */
    private static String toJsonString(String action) {
        String jsonStr = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("action", action);
            jsonStr = jObj.toString();
        } catch (Exception e) {
            Log.e(TAG, "err processing permissions: " + e.toString());
        }
        return jsonStr;
    }

    /**
     * Only the four action-only commands work without data; the others read jObj, so null makes
     * them throw inside sendJS's try, where the error is only logged.
     */
    public static void sendJS(jsCmd cmd) {
        sendJS(cmd, null);
    }

    /**
     * Does nothing when _Inst is null. Action-only commands are sent as a literal in a javascript:
     * URL; the others pass the JSON text of jObj, which the page receives as a string, not an
     * object.
     */
    public static void sendJS(final jsCmd cmd, final JSONObject jObj) {
        _mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (_Inst != null) {
                        switch ( cmd ) {
                            case eLogin:
                            // Sent without the quote replacement applied to the later group.
                            case eDeepLinkURL:// send to js as a login
                                callNativeCallback(jObj.toString());
                                break;
                            case ePauseApp:
                                // The JSON of a single known word holds no single quote, so
                                // wrapping it in single quotes keeps the script valid.
                                _Inst.loadUrl("javascript:native_callback('" + toJsonString("pauseApp") + "')");
                                break;
                            case eResumeApp:
                                _Inst.loadUrl("javascript:native_callback('" + toJsonString("resumeApp") + "')");
                                break;
                            case eBackKeyPressed:
                                _Inst.loadUrl("javascript:native_callback('" + toJsonString("backKeyPressed") + "')");
                                break;
                            case eOnPageFinished:
                                _Inst.loadUrl("javascript:native_callback('" + toJsonString("pageLoaded") + "')");
                                break;
                            case eDeepLink:
                            case eApptentive:
                            case eStoreResponse:
                            case eFacebookResponse:
                                // Each single quote in the JSON text becomes the five characters
                                // &apos before delivery; for example {"n":"O'Neil"} arrives as
                                // {"n":"O&aposNeil"}.
                                String formattedStr = jObj.toString().replaceAll("'","&apos");
                                callNativeCallback(formattedStr);
                                break;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "sendJS : " + e.toString());
                }
            }
        });
    }

    /**
     * JSONObject.quote turns the payload into a JavaScript string literal with quotes and
     * backslashes escaped, so {"a":1} becomes native_callback("{\"a\":1}"). From KitKat the script
     * is evaluated directly and its result ignored. Older versions use a javascript: URL, whose
     * percent escapes are decoded, so each % is sent as %25. Callers must be on the UI thread with
     * _Inst set.
     */
    private static void callNativeCallback(String payload) {
        String script = "native_callback(" + JSONObject.quote(payload) + ")";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            _Inst.evaluateJavascript(script, null);
        } else {
            _Inst.loadUrl("javascript:" + script.replace("%", "%25"));
        }
    }

    /**
     * Messages native code sends to the page; sendJS decides which ones carry a JSON payload.
     */
    public enum jsCmd {
        eApptentive,
        eBackKeyPressed,
        eLogin,
        eOnPageFinished,
        eFacebookResponse,
        eStoreResponse,
        eDeepLink,
        eDeepLinkURL,
        ePauseApp,
        eResumeApp
    }

    /**
     * The client is created after the settings and kept in a field for initCacheDb. createLayout
     * runs last: in main mode it wraps this view in _layout and replaces the transparent
     * background with the splash drawable, while with a dedicated activity the background stays
     * transparent.
     */
    public InAppBrowser( Context context ) {
        super(context);
        addSettings();
        webViewClient = new Browser_WebViewClient(context);
        setWebViewClient(webViewClient);
        setWebChromeClient(new Browser_WebChromeClient());
        setBackgroundColor(Color.TRANSPARENT);
        setHorizontalScrollBarEnabled( false );
        setVerticalScrollBarEnabled( false );
        createLayout(context);
    }

    private void addSettings() {
        // CookieManager is process-wide, so accepting cookies here applies to every WebView; the
        // third-party setting is per view and exists only from Lollipop.
        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        }

        // JavaScript is needed for the bridge in both directions; DOM storage and the database let
        // the page keep its own data.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setAllowFileAccess(true);
        getSettings().setDefaultTextEncodingName("UTF-8");
        getSettings().setDomStorageEnabled(true);
        getSettings().setDatabaseEnabled(true);
    }

    /**
     * Runs only in main-activity mode. The full-size vertical LinearLayout is what
     * makeWebViewVisible installs as the activity's content view.
     */
    private void createLayout (Context context) {
        if (_isSeparateActivity) {
            return;
        }
        Log.d(TAG, "createLayout");

        _layout = new LinearLayout(context);
        _layout.setOrientation(LinearLayout.VERTICAL);
        _layout.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout.LayoutParams params;
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Log.d(TAG, "addView to layout");
        _layout.addView(this, params);

        Drawable bg = context.getResources().getDrawable(R.drawable.background_splash);
        setBackground(bg);
    }

    private void destroyWebView () {
        if ((_ViewState == eViewState.ViewDestroyed) || _ViewState == eViewState.ViewErrVersion) {
            setViewState(_ViewState);
        }

        Log.w(TAG, "ViewChange ViewDestroyed not implemented");
    }

    /**
     * Posts again even when called from the UI thread, so the state changes in a later message.
     * Only the ViewDettached branch calls setContentView; later changes just toggle visibility.
     * For example, ViewDettached with false installs an invisible layout and records ViewHidden,
     * and a later true only makes it visible. ViewDestroyed and ViewErrVersion stay as they are.
     */
    private void makeWebViewVisible( final boolean makeVisible ) {
        _mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    switch (_ViewState) {
                        case ViewErrVersion:
                        case ViewDestroyed:
                            setViewState(_ViewState);
                            break;
                        case ViewDettached:
                            if (makeVisible) {
                                _layout.setVisibility(View.VISIBLE);
                                _mainActivity.setContentView(_layout);
                                setViewState(eViewState.ViewVisible);
                            } else {
                                _layout.setVisibility(View.INVISIBLE);
                                _mainActivity.setContentView(_layout);
                                setViewState(eViewState.ViewHidden);
                            }
                            break;
                        case ViewHidden:
                            if (makeVisible) {
                                _layout.setVisibility(View.VISIBLE);
                                setViewState(eViewState.ViewVisible);
                            } else {
                                setViewState(eViewState.ViewHidden);
                            }
                            break;
                        case ViewVisible:
                            if (makeVisible) {
                                setViewState(eViewState.ViewVisible);
                            } else {
                                _layout.setVisibility(View.INVISIBLE);
                                setViewState(eViewState.ViewHidden);
                            }
                            break;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "makeWebViewVisible = " + e.toString());
                }
            }
        });
    }

    /**
     * Changes only the recorded state; the layout stays as the content view, so a later show
     * passes through the ViewDettached branch and calls setContentView again.
     */
    private void removeWebView () {
        _mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    switch( _ViewState ) {
                        case ViewErrVersion:
                        case ViewDestroyed:
                        case ViewDettached:
                            setViewState( _ViewState );
                            break;
                        default:
                            setViewState( eViewState.ViewDettached );
                            break;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error removeWebView = " + e.toString());
                }
            }
        });
    }

    private static ViewGroup getViewGroup() {
        View v = (View) _mainActivity.getCurrentFocus().getParent();
        if (v instanceof ViewGroup) {
            Log.i(TAG, "Found ViewGroup: " + v.toString());
        } else {
            Log.e(TAG, "Err focused view is of type: " + v.toString());
            v = null;
        }
        return (ViewGroup)v;
    }

    /**
     * The only writer of _ViewState; calls that pass the current state leave it unchanged.
     */
    private static void setViewState(eViewState state) {
        _ViewState = state;
    }

    private static void setHttpState(eHttpState state) {

    }

    /**
     * Records ViewDettached after the killMeNow call whatever state was requested, so a ViewHidden
     * or ViewDestroyed request in dedicated-activity mode ends as ViewDettached.
     */
    public static void killActivity() {
        BrowserActivity.killMeNow();
        setViewState(eViewState.ViewDettached);
    }

    /**
     * The state becomes ViewVisible as soon as startActivity returns, before the new activity is
     * shown; if starting fails the state is left as it was.
     */
    private static void LaunchBrowserActivity() {
        Log.d(TAG, "LaunchBrowserActivity...");
        _mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(_mainActivity, BrowserActivity.class);
                    _mainActivity.startActivity(intent);
                    setViewState( eViewState.ViewVisible );
                } catch (Exception e) {
                    Log.e(TAG, "LaunchBrowserActivity = " + e.toString());
                }
            }
        });
    }

    /**
     * The mode comes from the useDedicatedActivity flag given to Initialize.
     */
    public static void ViewChange( eViewState vs) {
        if (_isSeparateActivity) {
            ViewChangeInActivity( vs );
        } else {
            ViewChangeInMain( vs );
        }
    }

    /**
     * A request equal to the current state does nothing. ViewVisible launches the activity and
     * every other listed state kills it; ViewErrVersion matches no case. Because killing always
     * records ViewDettached, current ViewDettached with a ViewHidden request calls killActivity
     * again each time.
     */
    public static void ViewChangeInActivity( final eViewState vs ) {
        _mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, "ViewChangeInActivity req=" + vs.name() + " current= " + _ViewState.name());

                    if (vs == _ViewState) {
                        setViewState(_ViewState);
                        return;
                    }

                    switch ( vs ) {
                        case ViewDestroyed:
                        case ViewDettached:
                        case ViewHidden:
                            killActivity();
                            break;
                        case ViewVisible:
                            LaunchBrowserActivity();
                            break;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "destroyWebView = " + e.toString());
                    setViewState(eViewState.ViewDestroyed);
                }
            }
        });
    }

    /**
     * Needs _Inst; if it is null the call throws, is logged, and the state becomes ViewDestroyed.
     * Each case hands off to an instance method, and ViewErrVersion matches no case.
     */
    public static void ViewChangeInMain( final eViewState vs ) {

        _mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, "ViewChangeInMain req=" + vs.name() + " current= " + _ViewState.name());

                    if (vs == _ViewState) {
                        setViewState(_ViewState);
                        return;
                    }
                    switch ( vs ) {
                        case ViewDestroyed:
                            _Inst.destroyWebView();
                            break;
                        case ViewDettached:
                            _Inst.removeWebView();
                            break;
                        case ViewHidden:
                            _Inst.makeWebViewVisible(false);
                            break;
                        case ViewVisible:
                            _Inst.makeWebViewVisible(true);
                            break;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "destroyWebView = " + e.toString());
                    setViewState(eViewState.ViewDestroyed);
                }
            }
        });
    }

    /* Web view client that serves cacheable resources from a local cache database */
    private class Browser_WebViewClient extends WebViewClient {
        private static final String TAG = "WebViewClient";
        Browser_WebViewClient(Context context) {

        }

        /**
         * Null until initCacheDb runs; until then shouldInterceptRequest leaves every request to
         * the WebView. When cacheDisabled is true, no URL is treated as cacheable.
         */
        CacheReaderDbHelper cacheReaderDb;
        boolean cacheDisabled = false;
        /**
         * Any earlier helper is closed before being replaced. The copy step runs before the new
         * helper is built.
         */
        public void initCacheDb(Context context) {
            if (cacheReaderDb != null) {
                cacheReaderDb.close();
            }
            CacheReaderDbHelper.copyDBIfNeeded(context);
            cacheReaderDb = new CacheReaderDbHelper(context);
        }

        public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {
            Log.e(TAG, "Error loading web view: code=" + errorCode + " description=" + description + " failingUrl=" + failingUrl);
            setHttpState(eHttpState.HttpErrTimeOut);
        }

        /**
         * Host and port must both match the game URL; scheme and path are not compared. A URL
         * without a port reports -1, so the same host written with and without its default port
         * counts as different. If the game URL has no host, every link is handed to another app.
         * Returning true stops the WebView load; when no app can open the link it is only logged.
         */
        public boolean shouldOverrideUrlLoading( WebView view, String url ) {
            Log.d(TAG, "shouldOverrideUrlLoading url: " + url);
            // Only the game's web server loads here, where the page reaches the native bridge; any
            // other link opens outside the app.
            Uri target = Uri.parse(url);
            Uri game = Uri.parse(FullscreenActivity.webViewURL);
            if (game.getHost() != null && game.getHost().equals(target.getHost()) && game.getPort() == target.getPort()) {
                return false;
            }
            try {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, target));
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "No app opens url: " + url);
            }
            return true;
        }

        @SuppressWarnings("deprecation")
        public void onPageStarted( WebView view, String url, Bitmap favicon ) {
            Log.i(TAG, "onPageStarted");
        }

        /**
         * Tells FullscreenActivity each time a page finishes, including reloads.
         */
        public void onPageFinished( WebView view, String url ) {
            Log.i(TAG, "onPageFinished");
            FullscreenActivity.WebView_FinishedLoading();
        }

        public void onLoadResource(WebView view, String url) {
        }

        /**
         * All checks are substring tests on the whole URL, so ".jpg" anywhere excludes it while
         * ".jpeg" does not. The extension is everything after the last dot, even across slashes.
         * With cacheHosts {"cdn.host"} and extensions {"png"}, a URL ending in /img/a.png on that
         * host returns true. A URL whose only dot is in its host gives an extension such as
         * "host/path", which no set contains.
         */
        boolean shouldCacheUrl(String url) {
            if (cacheDisabled || url.contains("?") || url.contains("socket.io") || url.contains(".jpg") || url.contains(".mp3") || url.startsWith("file:///")) {
                return false;
            }
            int extIdx = url.lastIndexOf('.');
            if (extIdx == -1 || url.length() <= extIdx + 1) {
                return false; // has no file extension
            }
            String ext = url.substring(extIdx + 1);
            if (cacheHosts != null && cacheHosts.length > 0) {
                boolean hostFound = false;
                for (String host : cacheHosts) {
                    if (url.contains(host)) {
                        hostFound = true;
                        break;
                    }
                }
                // A matched host decides the result; the game URL test below is not reached for
                // it.
                if (hostFound) {
                    return cachedFilesExtensions != null && cachedFilesExtensions.contains(ext);
                }
            }
            // The length check keeps an unset game URL from matching every request; otherwise the
            // URL must contain the full game URL.
            if (FullscreenActivity.webViewURL.length() > 0 && url.contains(FullscreenActivity.webViewURL)) {
                return cachedFilesExtensions != null && cachedFilesExtensions.contains(ext);
            }
            return false;
        }

        /**
         * A hit is served from the stored bytes with their stored MIME type and encoding. A miss
         * downloads the file, stores it, and returns null, so the WebView fetches it again itself:
         * the first load reaches the network twice and later loads come from the database. Any
         * exception, including an error status reported by HttpURLConnection, falls back to normal
         * loading.
         */
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (cacheReaderDb == null) {
                Log.w(TAG, "Cache db reader is not initialized yet");
                return super.shouldInterceptRequest(view, url);
            }
            if (!shouldCacheUrl(url)) {
                return super.shouldInterceptRequest(view, url);
            }
            try {
                CacheEntry entry = cacheReaderDb.getCacheEntry(url);
                WebResourceResponse res = null;
                if (entry == null) {
                    URL theUrl  = new URL(url);
                    HttpURLConnection httpCon = (HttpURLConnection) theUrl.openConnection();
                    // Opens the connection and reads the response headers before getContentType is
                    // asked for them.
                    httpCon.getInputStream();
                    String contentType = httpCon.getContentType();
                    String mimeType = "application/octet-stream";
                    String encoding = "";
                    // "text/css; charset=utf-8" splits into MIME type "text/css" and encoding
                    // "utf-8". Without ';' the whole header is the MIME type with an empty
                    // encoding, and a missing header keeps application/octet-stream.
                    if (contentType != null) {
                        int sepIdx = contentType.indexOf(';');
                        if (sepIdx != -1) {
                            mimeType = contentType.substring(0, sepIdx).trim();
                            encoding = contentType.substring(sepIdx + 1).trim();
                            int encSepIdx = encoding.indexOf('=');
                            if (encSepIdx != -1) {
                                encoding = encoding.substring(encSepIdx + 1).trim();
                            }
                        } else {
                            mimeType = contentType;
                        }
                    }
                    cacheReaderDb.insertCacheEntry(url, mimeType, encoding, httpCon.getInputStream());
                } else {
                    res = new WebResourceResponse(entry.mimeType, entry.encoding, new ByteArrayInputStream(entry.data));
                }
                return res;
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
                ex.printStackTrace();
                return super.shouldInterceptRequest(view, url);
            }
        }
    }

    private class Browser_WebChromeClient extends WebChromeClient {

        private static final String TAG = "ChromeClient";

        /**
         * Returning false after logging lets the WebView handle the alert in its default way.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Log.d(TAG, message);
            return false;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String msg = consoleMessage.message() + " line:" + consoleMessage.lineNumber() + " src:" + consoleMessage.sourceId();
            switch (consoleMessage.messageLevel()) {
                case TIP:
                case DEBUG:
                case LOG:
                    Log.d(TAG, msg);
                    break;
                case WARNING:
                    Log.w(TAG, msg);
                    break;
                case ERROR:
                    Log.e(TAG, msg);
                    break;
            }
            return true;
        }
    }

    /**
     * Invoked from page script on a background thread, not the UI thread, which is why the
     * cache-clear case posts its work. The action string maps to a local id and the id to a
     * handler, so a new action needs a case in both switches. Unknown actions get -1 and are
     * ignored; a missing key throws JSONException, which is only logged.
     */
    @JavascriptInterface
    public void callNative(final String jsonStr) {
        try {
            Log.d(TAG, "callNative: " + jsonStr);
            final JSONObject jObj = new JSONObject(jsonStr);
            final String action = jObj.getString("action");
            int actionId;
            switch (action) {
                case "apptentive":
                    actionId = 0;
                    break;
                case "forceGC":
                    actionId = 1;
                    break;
                case "launchPage":
                    actionId = 2;
                    break;
                case "rateApp":
                    actionId = 3;
                    break;
                case "updateApp":
                    actionId = 4;
                    break;
                case "isAdAvailable":
                    actionId = 5;
                    break;
                case "showAd":
                    actionId = 6;
                    break;
                case "closeApp":
                    actionId = 7;
                    break;
                case "fbLogin":
                    actionId = 8;
                    break;
                case "fbLogout":
                    actionId = 9;
                    break;
                case "fbGetAppRequests":
                    actionId = 10;
                    break;
                case "fbSendAppRequest":
                    actionId = 11;
                    break;
                case "fbDeleteAppRequest":
                    actionId = 12;
                    break;
                case "fbGetNextPageInvitableFriends":
                    actionId = 13;
                    break;
                case "fbSendInvite":
                    actionId = 14;
                    break;
                case "fbSendFeed":
                    actionId = 15;
                    break;
                case "fbSendScore":
                    actionId = 16;
                    break;
                case "fbOgPost":
                    actionId = 17;
                    break;
                case "fbRequestPublishPermissions":
                    actionId = 18;
                    break;
                case "gameServerLoggedIn":
                    actionId = 19;
                    break;
                case "loginMethod":
                    actionId = 20;
                    break;
                case "serverSelect":
                    actionId = 21;
                    break;
                case "purchase":
                    actionId = 22;
                    break;
                case "queryStore":
                    actionId = 23;
                    break;
                case "logEvent":
                    actionId = 24;
                    break;
                case "showBusy":
                    actionId = 25;
                    break;
                case "hideBusy":
                    actionId = 26;
                    break;
                case "backgroundApp":
                    actionId = 27;
                    break;
                case "clearWebCache":
                    actionId = 28;
                    break;
                default:
                    actionId = -1;
                    break;
            }
            switch (actionId) {
                case 0:
                    ApptentiveMgr.parseAction(jObj);
                    // Garbage collection is requested after the handler has parsed the action.
                    System.gc();
                    break;
                case 1:
                    System.gc();
                    break;
                case 2:
                    // Throws JSONException when "url" is missing; otherwise the URL goes to
                    // whichever app handles ACTION_VIEW.
                    String urlStr = jObj.getString("url");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(urlStr));
                    FullscreenActivity._inst.startActivity(browserIntent);
                    break;
                case 3:
                    FullscreenActivity.rateApp();
                    break;
                case 4:
                    FullscreenActivity.updateApp();
                    break;
                case 5:
                    FullscreenActivity.sendAdAvailableState();
                    break;
                case 6:
                    // Only type "inter" with a numeric maxCount string takes the interstitial path
                    // and returns. Any other type, or a parse failure, falls through to
                    // playFreeCoinAd with the whole object; for example
                    // {"type":"inter","maxCount":"x"} logs a NumberFormatException and then plays
                    // the coin ad.
                    try {
                        String type = jObj.getString("type");
                        if (type.equals("inter")) {
                            int maxCount = Integer.parseInt(jObj.getString("maxCount"));
                            AdMediator.AdMob_ShowInterstitial(maxCount);
                            return;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "callNative: showAd error parsing type: " + e.toString());
                    }
                    FullscreenActivity.playFreeCoinAd(jObj);
                    break;
                case 7:
                    Log.d(TAG, "js requesting closeApp");
                    _mainActivity.finish();
                    break;
                case 8: // fb login
                    // The boolean passed to WebView_ReLogin is true for login and false for
                    // logout.
                    FullscreenActivity.WebView_ReLogin(true);
                    break;
                case 9: // fb logout
                    FullscreenActivity.WebView_ReLogin(false);
                    break;
                case 10: //  fbGetAppRequests
                   FacebookMgr.getAppRequests(jObj);
                    break;
                case 11: // fbSendAppRequest
                    FacebookMgr.sendAppRequest(jObj);
                    break;
                case 12: // fbDeleteAppRequest
                    FacebookMgr.deleteAppRequest(jObj);
                    break;
                case 13: // fbGetNextPageInvitableFriends
                    FacebookMgr.getNextPageInvitableFriends();
                    break;
                case 14: // fbSendInvite
                    FacebookMgr.sendInvite(jObj);
                    break;
                case 15: // fb feed
                    FacebookMgr.sendFeed(jObj);
                    break;
                case 16: // fb score post
                    FacebookMgr.postMyScore(jObj);
                    break;
                case 17: // fb og post
                    FacebookMgr.sendOgPost(jObj);
                    break;
                case 18: // fb request publish permissions
                    FacebookMgr.requestPublishPermissions(jObj.getString("permissions"));
                    break;
                case 19: // game server logged in
                    FullscreenActivity.WebView_GameServerLoggedIn(jObj.getString("userId"));
                    break;
                case 20: // set use facebook answer
                    FullscreenActivity.WebView_UseFacebookAnswer(jObj.getBoolean("useFacebook"));
                    break;
                case 21: // select server
                    // Passes the "web" and "gs" strings with both flags false; either key missing
                    // throws JSONException.
                    FullscreenActivity.makeInitRequest( jObj.getString("web"), jObj.getString("gs"), false, false);
                    break;
                case 22: // purchase
                    // The purchase handler receives the raw JSON text; the other handlers get the
                    // parsed object.
                    IAP.purchase(jsonStr);
                    break;
                case 23: // query store
                    IAP.queryStore(jObj);
                    break;
                case 24: // log event
                    BI.logEvent(jObj);
                    break;
                case 25: // show busy
                    showBusy(getContext(), jObj);
                    break;
                case 26: // hide busy
                    hideBusy();
                    break;
                case 27: // Go to background
                    Log.d(TAG, "js requesting backgroundApp");
                    _mainActivity.moveTaskToBack(true);
                    break;
                case 28: // Clear web cache
                    // clearCache calls WebView.clearCache, which must run on the UI thread; the
                    // restart follows the clear in the same runnable.
                    _mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            clearCache();
                            FullscreenActivity.shutdownAndRestartApp();
                        }
                    });
                    break;
                default: break;
            }
        } catch ( JSONException e ) {
            Log.e(TAG, "jsonFromJS: " + e.toString());
        }
    }
    /**
     * Back is consumed and forwarded to the page as a backKeyPressed message, leaving navigation
     * to the page. Other keys are logged and reported as unhandled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch ( keyCode ) {
            case KeyEvent.KEYCODE_BACK:
                sendJS(jsCmd.eBackKeyPressed);
                result = true;
                break;
            default:
                Log.d(TAG,"keypressed: " + keyCode);
                result = false;
                break;
        }
        return result;
    }

    /**
     * Runs on the caller's thread. With no _Inst it only sets the flag that the Initialize
     * runnable reads.
     */
    public static void initCacheDb(Context context) {
        if (_Inst != null) {
            Log.d(TAG, "Initializing cache db...");
            _Inst.webViewClient.initCacheDb(context);
            initCacheOnInit = false;
        } else {
            Log.d(TAG, "Schedule cache db initialization...");
            initCacheOnInit = true;
        }
    }

    /**
     * clearCache(true) also removes disk files from the WebView's own cache, which is separate
     * from the cache database used by Browser_WebViewClient. With no _Inst the clear is deferred
     * to Initialize.
     */
    public static void clearCache() {
        if (_Inst != null) {
            Log.d(TAG, "Clearing web cache...");
            _Inst.clearCache(true);
            clearCacheOnInit = false;
        } else {
            Log.d(TAG, "Schedule clearing web cache...");
            clearCacheOnInit = true;
        }
    }

    /**
     * Gravity defaults to bottom and horizontal center. Margins are read as doubles and truncated,
     * so 12.7 becomes 12, and missing margins become 0.
     */
    private void showBusy(Context context, JSONObject params) {
        int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        String gravityStr = params.optString("gravity", null);
        if (gravityStr != null) {
            gravity = parseGravity(gravityStr, gravity);
        }
        int leftMargin = (int) params.optDouble("leftMargin", 0);
        int topMargin = (int) params.optDouble("topMargin", 0);
        int rightMargin = (int) params.optDouble("rightMargin", 0);
        int bottomMargin = (int) params.optDouble("bottomMargin", 0);
        BusyDialog.show(context, leftMargin, topMargin, rightMargin, bottomMargin, gravity);
    }

    private void hideBusy() {
        BusyDialog.hide();
    }

    /**
     * Tokens are split on '|', trimmed and matched case-insensitively, so "Top | Left" gives
     * TOP|LEFT. Unknown tokens are skipped, and a string with no known token yields 0, not def;
     * def is used only when parsing throws.
     */
    private int parseGravity(String strGravity, int def) {
        int gravity = 0;
        try {
            String[] pieces = strGravity.split("\\|");
            for (String v : pieces) {
                switch (v.trim().toLowerCase()) {
                    case "top": gravity |= Gravity.TOP; break;
                    case "bottom": gravity |= Gravity.BOTTOM; break;
                    case "left": gravity |= Gravity.LEFT; break;
                    case "right": gravity |= Gravity.RIGHT; break;
                    case "center": gravity |= Gravity.CENTER; break;
                    case "center_vertical": gravity |= Gravity.CENTER_VERTICAL; break;
                    case "center_horizontal": gravity |= Gravity.CENTER_HORIZONTAL; break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Can't parse gravity value", e);
            gravity = def;
        }
        return gravity;
    }
}
