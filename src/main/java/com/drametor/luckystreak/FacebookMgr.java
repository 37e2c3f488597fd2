/*
 * Wraps the Facebook SDK for a game whose interface runs in a webview. initFacebook builds one
 * CallbackManager and registers game-request, app-invite and login callbacks on it. Login, dialog
 * and Graph results are tagged with action "facebook" and an endpoint name, then pushed to the
 * webview through InAppBrowser.sendJS. A full login runs getMe, which starts the
 * invitable-friends, score and friends requests; the friends request in turn fetches pending app
 * requests. Static fields hold the state every callback shares: the activity, the callback
 * manager, the fbid, the last posted score and the invitable-friends paging state.
 */
package com.drametor.luckystreak;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookMgr {
    /**
     * Only the activity from the first initFacebook call is kept. Later calls, including login
     * with a different activity, leave it unchanged because initialization runs once.
     */
    private static Activity _mainActivity;
    private static String TAG = "C2G_Facebook" ;
    /**
     * A non-null value doubles as the "initialized" flag: initFacebook, onResume, onPause,
     * logPurchase and onActivityResult all test it before touching the SDK.
     */
    public static CallbackManager _fb_CallbackManager = null;
    /**
     * Null until initFacebook runs. sendAppRequest(JSONObject) catches the resulting exception, so
     * a request made before initialization is only logged.
     */
    public static GameRequestDialog fbRequestDialog = null;
    public static GameRequestDialog fbReqInviteDialog = null;
    public static AppInviteDialog fbAppInviteDialog = null;

    /**
     * Holds the user id from the last successful login token and is empty before then.
     * FullscreenActivity receives it only once getMe's profile request completes.
     */
    private static String fbid          = "";
    /**
     * Highest score accepted by postMyScore in this process, starting at 0. postMyScore uses it to
     * skip lower scores, and getMyScore does not change it.
     */
    private static int _fb_score        = 0;
    /**
     * Set by requestPublishPermissions and cleared by the next login callback.
     */
    private static boolean _fb_reqNewPermission  = false;

    public static void initFacebook(Activity mainActivity) {
        // The guard makes initialization one-time, so the dialogs and the login callback are
        // registered only once however often login calls this.
        if (_fb_CallbackManager == null) {
            _mainActivity = mainActivity; // for callbacks

            // The SDK is initialized before the callback manager, the dialogs and LoginManager are
            // created below, since all of them depend on it.
            FacebookSdk.sdkInitialize(_mainActivity.getApplicationContext());
            _fb_CallbackManager = CallbackManager.Factory.create();

            // Build a GameReq Dialog
            fbRequestDialog = new GameRequestDialog(_mainActivity);
            // This callback, like the others registered on _fb_CallbackManager, runs only after
            // onActivityResult forwards the dialog's activity result.
            fbRequestDialog.registerCallback(_fb_CallbackManager,
                    new FacebookCallback<GameRequestDialog.Result>() {
                        public void onSuccess(GameRequestDialog.Result result) {
                            String reqId = result.getRequestId();
                            List<String> recipientIds = result.getRequestRecipients();
                            Log.d(TAG, "Sent apprequest id:" + reqId + " to: " + recipientIds.toString());

                            // Pass to JS final list of requestIDs
                            try {
                                // The message for the webview looks like
                                // {"request":"<reqId>","to":["<id1>","<id2>"],"action":"facebook","endpoint":"sendApprequestResponse"},
                                // with one array entry per recipient.
                                JSONObject jObj = new JSONObject();
                                jObj.put("request", reqId);
                                JSONArray jArrayIDS = new JSONArray();
                                for (int i = 0; i < recipientIds.size(); i++) {
                                    jArrayIDS.put(recipientIds.get(i));
                                }
                                jObj.put("to", jArrayIDS);
                                jObj.put("action", "facebook");
                                jObj.put("endpoint", "sendApprequestResponse");
                                InAppBrowser.sendJS(InAppBrowser.jsCmd.eFacebookResponse, jObj);
                            } catch (Exception e) {
                                Log.e(TAG, "err send apprequests response");
                            }
                        }

                        // A cancelled request dialog sends nothing to the webview.
                        public void onCancel() {
                        }

                        public void onError(FacebookException error) {
                            Log.e(TAG, "err sending app request: " + error.toString());
                        }
                    });

            // Build AppInvite dialog
            fbAppInviteDialog = new AppInviteDialog(_mainActivity);
            fbAppInviteDialog.registerCallback(_fb_CallbackManager,
                    new FacebookCallback<AppInviteDialog.Result>() {
                        public void onSuccess(AppInviteDialog.Result result) {
                            Log.d(TAG, "AppInvite: " + result.toString());
                        }

                        @Override
                        public void onCancel() {
                            Log.w(TAG, "AppInvite: user canceled");
                        }

                        @Override
                        public void onError(FacebookException e) {
                            Log.e(TAG, "err AppInvite: "+e.toString());
                        }
                    });

            // Handle login results
            LoginManager.getInstance().registerCallback(_fb_CallbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            fbid = loginResult.getAccessToken().getUserId();
                            // Permissions are reported before the branch below, so the webview
                            // learns the granted set after both full logins and permission-only
                            // logins.
                            sendCurrentPermissions_toWebView(loginResult.getAccessToken().getPermissions());
                            Log.w(TAG, "Facebook login success fbid: " + fbid);

                            // A login started by requestPublishPermissions only refreshes
                            // permissions, so getMe and its chain of profile and friends requests
                            // are skipped. The flag is cleared here so the next login takes the
                            // full path.
                            if (_fb_reqNewPermission) {
                                Log.w(TAG, "Facebook login only updating permissions");
                                _fb_reqNewPermission = false;
                            } else {
                                getMe();
                            }
                        }

                        @Override
                        public void onCancel() {
                            Log.w(TAG, "Facebook login: user canceled");
                            // The flag is cleared on cancel and error as well; otherwise the next
                            // ordinary login would be mistaken for a permission refresh.
                            // setFbid("") tells the activity that no user is connected, while the
                            // static fbid field keeps its old value.
                            _fb_reqNewPermission = false;
                            FullscreenActivity.setFbid("");
                        }

                        @Override
                        public void onError(FacebookException e) {
                            Log.e(TAG, "Facebook login callback received err: ", e);
                            _fb_reqNewPermission = false;
                            FullscreenActivity.setFbid("");
                        }
                    });

        } // endif initialized before
    }

    /// Call these from Activity's OnPause and OnResume
    public static void onResume() {
        try {

            if (_fb_CallbackManager != null) {
                // App activation is logged only after initialization. Exceptions are caught and
                // logged so that a failure here cannot break the host activity's lifecycle call.
                AppEventsLogger.activateApp(FullscreenActivity._inst);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "facebook onResume: " + e.toString());
        }
    }
    public static void onPause() {
        try {
            if (_fb_CallbackManager != null) {
                AppEventsLogger.deactivateApp(FullscreenActivity._inst);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "facebook onPause: "+e.toString());
        }
    }

    /**
     * currency must be an ISO 4217 code such as "USD". Otherwise Currency.getInstance throws, the
     * exception is logged and no purchase event is recorded. For example, logPurchase(1.99, "USD")
     * logs an amount of 1.99. flush sends the event right away instead of waiting for the logger's
     * batch.
     */
    public static void logPurchase(double price, String currency) {
        try {
            if (_fb_CallbackManager != null) {
                AppEventsLogger logger = AppEventsLogger.newLogger(_mainActivity);
                logger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(currency));
                logger.flush();
            }
        }
        catch (Exception e) {
            Log.e(TAG, "facebook logPurchase: "+e.toString());
        }
    }
    ///

    /// FB Public API usable from native Java classes
    public static void login(Activity mainActivity) {

        // Login initializes lazily, so it works even if initFacebook was never called directly.
        initFacebook(mainActivity);

        // Only read permissions are requested here. Publish permissions go through
        // requestPublishPermissions as a separate login.
        List<String> permissions = Arrays.asList("email", "public_profile", "user_friends");
        LoginManager.getInstance().logInWithReadPermissions(_mainActivity, permissions);
    }
    ///

    /// Local functions
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The host activity must forward its onActivityResult here. Without that, none of the
        // login, game-request or app-invite callbacks registered in initFacebook ever run.
        if (_fb_CallbackManager != null) {
            try {
                _fb_CallbackManager.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                Log.e(TAG, "onActivityResult: ", e);
            }
        }
    }

    /**
     * Arrays.asList turns the argument into a one-element list, so it must be a single permission
     * name; "a,b" would be passed as one entry. The flag is set before the login starts so that
     * the success callback knows to refresh permissions only.
     */
    public static void requestPublishPermissions(String permissions) {
        _fb_reqNewPermission=true;
        LoginManager.getInstance().logInWithPublishPermissions(_mainActivity, Arrays.asList(permissions));
    }

    /**
     * perms is a raw Set whose elements the iterator treats as Strings. Each one is reported with
     * status "granted", for example
     * {"data":[{"permission":"email","status":"granted"}],"action":"facebook","endpoint":"permissions"}.
     */
    private static void sendCurrentPermissions_toWebView(Set perms) {

        if (perms==null) {
            Log.w(TAG,"no permissions found at login");
        } else {
            try { // attempt to send FB permissions to webview
                JSONArray jArray = new JSONArray();
                for (Iterator<String> itor = perms.iterator(); itor.hasNext(); ) {
                    String pValue = itor.next();
                    JSONObject permObj = new JSONObject();
                    permObj.put("permission", pValue);
                    permObj.put("status", "granted");
                    jArray.put(permObj);
                }
                JSONObject jObj = new JSONObject();
                jObj.put("data", jArray);

                jObj.put("action", "facebook");
                jObj.put("endpoint", "permissions");
                InAppBrowser.sendJS(InAppBrowser.jsCmd.eFacebookResponse, jObj);
            } catch (Exception e) {
                Log.e(TAG, "err processing permissions: " + e.toString());
            }
        }
    }
    //

    /// FB API Callbacks
    // Returns null or an authResponse JSONObject
    public static JSONObject getAuthResponse() {
        // When there is no current token, getCurrentAccessToken returns null and
        // fbToken.getToken() throws. The catch then resets object to null, so callers get null
        // rather than a partly filled object.
        JSONObject object = null;
        try {
            AccessToken fbToken = AccessToken.getCurrentAccessToken();

            object = new JSONObject();
            object.put("accessToken", fbToken.getToken());
            // getExpires() is a Date, so the value stored is the expiry instant in epoch seconds:
            // epoch milliseconds divided by 1000 with integer truncation, so 5999 ms becomes 5.
            object.put("expiresIn", fbToken.getExpires().getTime()/1000); // seconds
            object.put("userID", fbToken.getUserId());
        } catch (Exception e) {
            Log.e(TAG, "Error getting AuthResponse: " + e.toString());
            object = null;
        }
        return object;
    }

    /**
     * Fetches the profile fields listed below for the current token. On success it forwards the
     * profile to the webview, starts the follow-up data requests and then hands fbid to
     * FullscreenActivity.
     */
    private static void getMe() {
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject jObj, GraphResponse response) {
                        try {
                            // The login stands without the profile: the activity gets the fbid.
                            if (jObj == null) {
                                Log.e(TAG, "getMe: " + response.getError());
                                FullscreenActivity.setFbid(fbid);
                                return;
                            }

                            BI.logFacebookConnect(jObj);

                            // Set Apptentive name & email:
                            ApptentiveMgr.SetName(jObj.optString("name"));
                            ApptentiveMgr.SetEmail(jObj.optString("email"));

                            // The profile JSON itself is tagged and forwarded, so the webview
                            // receives id, name, picture and the other requested fields alongside
                            // action and endpoint.
                            jObj.put("action", "facebook");
                            jObj.put("endpoint", "me");
                            InAppBrowser.sendJS(InAppBrowser.jsCmd.eFacebookResponse, jObj);

                            // Get initial data
                            getInvitableFriends();
                            getMyScore();
                            getFriends(); // also fetches app requests
                            FullscreenActivity.setFbid(fbid);
                        }
                        catch (Exception e) {
                            Log.e(TAG, "getMe: " + e.toString());
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // The picture field asks for a 120 by 120 image, the same size that getFriends and
        // getInvitableFriends request.
        parameters.putString("fields", "id, name, first_name, email, picture.width(120).height(120),gender,age_range,timezone,locale");
        request.setParameters(parameters);
        request.executeAsync();
    }

    public static void getMyScore() {
        // GET /me/scores for the current token. The callback logs a Graph error or a response
        // without a JSON body.
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/scores",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        FacebookRequestError err = response.getError();
                        if (err!=null) {
                            Log.e(TAG,"Problem getting my score: "+err.toString());
                        } else {
                            try {
                                JSONObject jObj = response.getJSONObject();
                                if (jObj==null) {
                                    Log.d(TAG, "No score response");
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "/me/scores: " + e.toString());
                            }
                        }
                    }
                });
        request.executeAsync();
    }
    /**
     * The input JSON needs an int "score" and a boolean "forceReset". If either is missing, get*
     * throws, the exception is caught and nothing is posted. A score is posted only when it is at
     * least _fb_score or forceReset is true. For example, with _fb_score at 500, score 300 is
     * skipped, but with forceReset true it is posted and _fb_score becomes 300.
     */
    public static void postMyScore(JSONObject jObj) {
        try {
            int score = jObj.getInt("score");
            // The previous value is captured as final so that the asynchronous callback can
            // restore it if the post fails.
            final int prevScore = _fb_score;
            boolean forceReset = jObj.getBoolean("forceReset");
            if (forceReset || score >= _fb_score) {

                _fb_score = score; // set immediately to prevent receiving lower score data if consecutive posts

                GraphRequest request = new GraphRequest(
                        AccessToken.getCurrentAccessToken(),
                        "/me/scores",
                        null,
                        HttpMethod.POST,
                        new GraphRequest.Callback() {
                            public void onCompleted(GraphResponse response) {
                                FacebookRequestError err = response.getError();
                                // A Graph error restores the score held before this post, so a
                                // later post with the same score is not skipped.
                                if (err!=null) {
                                    Log.e(TAG,"Problem posting my score: "+err.toString());
                                    _fb_score = prevScore; // revert back to previous score since post didn't work
                                } else {
                                    try {
                                        JSONObject jObj = response.getJSONObject();
                                        if (jObj==null) {
                                            Log.d(TAG, "No score post response");
                                        } else {
                                            Log.d(TAG, "Score posted");
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "/me/scores: " + e.toString());
                                        _fb_score = prevScore; // revert back to previous score since post didn't work
                                    }
                                }
                            }
                        });

                Bundle parameters = new Bundle();
                // The score goes to the Graph API as an int parameter named "score" on the POST.
                parameters.putInt("score", score);
                request.setParameters(parameters);
                request.executeAsync();
            }
        } catch (Exception e) {
            Log.e(TAG, "deleteAppRequest: " + e.toString());
        }
    }



    /**
     * Requests one page of at most 25 friends; no further pages are fetched here. On a successful
     * response with a JSON body, the list is forwarded with endpoint "friends" and pending app
     * requests are then fetched.
     */
    public static void getFriends() {
        // Get all the player's fb friends
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/friends",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        FacebookRequestError err = response.getError();
                        if (err!=null) {
                            Log.e(TAG,"Problem getting friends: "+err.toString());
                        } else {
                            try {
                                JSONObject jObj = response.getJSONObject();
                                if (jObj == null) {
                                    Log.d(TAG, "No friends");
                                } else {
                                    // got friends, tag the response for the webview
                                    jObj.put("action", "facebook");
                                    jObj.put("endpoint", "friends");
                                    InAppBrowser.sendJS(InAppBrowser.jsCmd.eFacebookResponse, jObj);

                                    // get app pending requests directly here
                                    getAppRequests();
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "getFriends: " + e.toString());
                            }
                        }
                    }
                });

        Bundle parameters = new Bundle();
        parameters.putString("limit","25");
        parameters.putString("fields", "id, name, first_name, last_name, email, picture.width(120).height(120)");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * The last invitable-friends page that arrived with a JSON body. getNextPageInvitableFriends
     * derives the next page request from it.
     */
    public static GraphResponse lastInvitableFriendsResponse;
    /**
     * A single callback is shared by the first-page request and every next-page request, so each
     * page is tagged the same way and updates lastInvitableFriendsResponse.
     */
    public static GraphRequest.Callback cb_invitableFriends;
    /**
     * If nothing has been fetched yet, or the stored page has no next page, this restarts from the
     * first page. Repeated calls therefore walk through the pages and wrap around to the start.
     */
    public static void getNextPageInvitableFriends() {
        // use stored callback, created in getInvitableFriends
        if (cb_invitableFriends==null || lastInvitableFriendsResponse==null) {
            getInvitableFriends();
        } else {
            // use the stored response to get the next page of data
            GraphRequest nextRequest = lastInvitableFriendsResponse.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
            if (nextRequest == null) {
                // Start from beginning
                getInvitableFriends();
            } else {
                // Attaching the stored callback makes the next page go through the same forwarding
                // and paging bookkeeping as the first.
                nextRequest.setCallback(cb_invitableFriends);
                nextRequest.executeAsync();
            }
        }
    }
    public static void getInvitableFriends() {

        // prepare the callback if null
        if (cb_invitableFriends==null) {
            cb_invitableFriends = new GraphRequest.Callback() {
                public void onCompleted(GraphResponse response) {
                    FacebookRequestError err = response.getError();
                    if (err != null) {
                        Log.e(TAG, "Problem getting 'invitable_friends': " + err.toString());
                    } else {
                        try {
                            JSONObject jObj = response.getJSONObject();
                            if (jObj == null) {
                                Log.d(TAG, "No 'invitable_friends'");
                            } else {
                                // The page is stored before being forwarded. Pages that fail or
                                // have no body do not overwrite it, so the next-page call
                                // continues from the last good page.
                                lastInvitableFriendsResponse = response;

                                // got friends, tag the response for the webview
                                jObj.put("action", "facebook");
                                jObj.put("endpoint", "invitable_friends");
                                Log.d(TAG,"Sending Invitable friends");
                                InAppBrowser.sendJS(InAppBrowser.jsCmd.eFacebookResponse, jObj);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "getInvitableFriends: " + e.toString());
                        }
                    }
                }
            };
        }
        GraphRequest request = new GraphRequest(
            AccessToken.getCurrentAccessToken(),
            "/me/invitable_friends",
            null,
            HttpMethod.GET,
                cb_invitableFriends);

        Bundle parameters = new Bundle();
        parameters.putString("limit","25");
        parameters.putString("fields", "name, first_name, last_name, email, picture.width(120).height(120)");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * The JSON needs string fields "to" and "msg". A missing key is logged and no dialog is shown.
     */
    public static void sendInvite(JSONObject jObj) {
        try {
            sendInvite(jObj.getString("to"), jObj.getString("msg"));
        } catch (Exception e) {
            Log.e(TAG, "sendInvite: " + e.toString());
        }
    }

    private static void sendInvite(String toUsers, String message) {
        Log.d(TAG, "native sending Invite to:"+toUsers+" msg: "+message);
        // The invite content is built from the app-link string resource. fbAppInviteDialog must
        // already exist from initFacebook for show to work.
        String appLinkUrl = _mainActivity.getString(R.string.facebook_invite_app_link);

        AppInviteContent content = new AppInviteContent.Builder()
                .setApplinkUrl(appLinkUrl)
                .build();
        fbAppInviteDialog.show(content);
    }
    public static void getAppRequests(JSONObject jObj) {
        try {
            // getInt serves only as a check here: a missing or non-integer "count" throws, the
            // exception is logged and no request is made.
            jObj.getInt("count");
            getAppRequests();
        } catch (Exception e) {
            Log.e(TAG, "getAppRequest: " + e.toString());
        }
    }
    private static void getAppRequests() {
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/apprequests",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        FacebookRequestError err = response.getError();
                        if (err!=null) {
                            Log.e(TAG,"Problem getting app requests: "+err.toString());
                        } else {
                            try {
                                JSONObject jObj = response.getJSONObject();
                                if (jObj==null) {
                                    Log.d(TAG, "No pending apprequests");
                                } else {
                                    // clean up to extract just basic info
                                    jObj.remove("paging");
                                    jObj.put("action", "facebook");
                                    jObj.put("endpoint", "apprequests");
                                    InAppBrowser.sendJS(InAppBrowser.jsCmd.eFacebookResponse, jObj);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Err in parsing AppRequests");
                            }
                        }
                    }
                });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,from,message");
        parameters.putString("limit","50");
        request.setParameters(parameters);
        request.executeAsync();
    }

    public static void sendAppRequest(JSONObject jObj) {
        try {
            sendAppRequest(jObj.getString("to"),jObj.getString("msg"));
        } catch (Exception e) {
            Log.e(TAG,"sendAppRequest: " + e.toString());
        }
    }
    private static void sendAppRequest(String toUsers, String message) {

        Log.d(TAG,"native sending apprequest to:"+toUsers+" msg: "+message);

        GameRequestContent.Builder builder = new GameRequestContent.Builder();
        builder.setMessage(message);
        // toUsers is a comma-separated id list; for example "12,34" becomes ["12","34"]. Null,
        // empty and the literal text "null" (what getString yields for a JSON null) all count as
        // no recipients.
        if (toUsers!=null && !toUsers.equals("null") && toUsers.length()>0) {
            List<String> inviteList = Arrays.asList(toUsers.split(","));
            builder.setRecipients(inviteList);
        } else {
            // if no 'to' list then filter by app users
            builder.setFilters(GameRequestContent.Filters.APP_USERS);
        }
        fbRequestDialog.show(builder.build());
    }
    public static void deleteAppRequest(JSONObject jObj) {
        try {
            // The JSON needs a string "id" naming the app request to delete; a missing key is
            // logged and nothing is sent.
            deleteAppRequest(jObj.getString("id"));
        } catch (Exception e) {
            Log.e(TAG, "deleteAppRequest: " + e.toString());
        }
    }
    private static void deleteAppRequest(String id) {
        // The request object with this id is deleted for the current token. The outcome is only
        // logged, and the webview is not told.
        GraphRequest request = GraphRequest.newDeleteObjectRequest(
                AccessToken.getCurrentAccessToken(),
                id,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        Log.d(TAG,"delete app req complete: "+response.toString());
                    }
                });
        request.executeAsync();
    }

    /**
     * Posts to the user's feed. The JSON must carry a "params" object whose entries become the
     * post's fields.
     */
    public static void sendFeed(JSONObject jObj) {
        sendGraphPost("/me/feed", jObj);
    }
    /**
     * A null path makes sendGraphPost take the Graph path from the JSON's "actionStr" field.
     */
    public static void sendOgPost(JSONObject jObj) {
        sendGraphPost(null, jObj);
    }
    // Posts the request's params to the path, or to its actionStr when the path is null.
    private static void sendGraphPost(String path, JSONObject jObj) {
        try {
            // When path is null, "actionStr" is required. A missing key or a missing "params"
            // object throws, is logged below, and no request is made.
            String actionStr = (path != null) ? path : jObj.getString("actionStr");

            Bundle params = new Bundle();
            JSONObject paramsObj = jObj.getJSONObject("params");
            // Each entry of "params" is copied into the request bundle as a string under the same
            // key.
            for (Iterator<String> itor = paramsObj.keys(); itor.hasNext(); ) {
                String key = itor.next();
                params.putString(key, paramsObj.getString(key));
            }

            GraphRequest request = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    actionStr,
                    params,
                    HttpMethod.POST, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    FacebookRequestError err = response.getError();
                    if (err!=null) {
                        Log.e(TAG,"Problem sending OgPost: "+err.toString());
                        // On error code 200, a publish_actions login is started. The
                        // permission-only flag means that login's success skips getMe. The failed
                        // post itself is not resent.
                        if (err.getErrorCode()==200) { //permission error
                            requestPublishPermissions("publish_actions");
                        }
                    } else {
                        Log.d(TAG,"Posted OG");
                    }
                }
            });
            request.executeAsync();

        } catch (Exception e) {
            Log.e(TAG,"sendOgPost: " + e.toString());
        }
    }
}
