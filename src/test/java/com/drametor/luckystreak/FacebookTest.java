/*
 * Runs the app's Facebook features against a local server that stands in for the Graph API, as set
 * by facebook.graph.url. The page's calls go through the bridge and the activity results are fed
 * in by hand. The test checks three things: the messages sent to the page, the log lines of the
 * Facebook and Apptentive classes, and the request lines the server recorded, counted by prefix.
 * Server answers are replaced partway through, and counts add up from the start, so each step
 * depends on those before it.
 */
package com.drametor.luckystreak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.GameRequestDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Facebook, against a local Graph server: login (permissions, profile, Apptentive name and e-mail,
 * friends, app requests, invitable friends, scores, the auth block in the login message), invitable
 * friends paging, app requests (get, send, delete), invite, OG post and feed (publish permission
 * asked on error 200), scores (post, skip a lower one, roll back), login cancel and error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.PageShadow.class)
public class FacebookTest {

    /**
     * Static, so the helpers score, result and count can reach the server and the activity.
     */
    private static LocalServer graph;
    private static FullscreenActivity app;

    @Test
    public void facebookFeaturesWorkThroughTheGraphServer() throws Exception {
        graph = new LocalServer();
        String url = graph.url();
        // Answers are keyed by path. invitable_friends points its paging.next at /p2 on this same
        // server with after=x, so the next page also stays local.
        graph.answer("/me", 200, "{\"id\":\"42\",\"name\":\"Ann\",\"email\":\"ann@x.y\"}")
                .answer("/me/friends", 200, "{\"data\":[{\"id\":\"7\"}]}")
                .answer("/me/apprequests", 200, "{\"data\":[{\"id\":\"r0\"}],\"paging\":{}}")
                .answer("/me/invitable_friends", 200, "{\"data\":[],\"paging\":{\"next\":\"" + url + "p2?after=x\"}}")
                .answer("/p2", 200, "{\"data\":[]}")
                .answer("/me/scores", 200, "{\"success\":true}")
                .answer("/me/og.likes", 200, "{\"error\":{\"code\":200}}")
                .answer("/me/feed", 200, "{\"error\":{\"code\":200}}");
        // graph.url() ends in a slash, since "p2" is added straight to it; cutting that slash lets
        // paths like /me join cleanly.
        System.setProperty("facebook.graph.url", url.substring(0, url.length() - 1));
        app = AppRun.launch().get();
        AppRun.waitForPage();

        // Login: Facebook is chosen; the game page's finish starts the Facebook login.
        AppRun.call("{\"action\":\"loginMethod\",\"useFacebook\":true}");
        AppRun.pageFinished();
        assertEquals(1, AppRun.logged("LoginManager", "logInWithReadPermissions"));
        assertEquals(0, AppRun.messages("action", "login").size());
        // An expiry of 1500000000000 ms is given, which the login message later reports as
        // expiresIn 1500000000, the same value in seconds.
        result(LoginManager.REQUEST_CODE, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_TOKEN, "tok").putExtra(LoginManager.EXTRA_USER_ID, "42")
                .putExtra(LoginManager.EXTRA_EXPIRES, 1500000000000L)
                .putStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS, new ArrayList<>(Arrays.asList("email"))));
        // The permission granted in the result comes back to the page as a permissions message.
        assertEquals("[{\"permission\":\"email\",\"status\":\"granted\"}]",
                AppRun.messages("endpoint", "permissions").get(0).getJSONArray("data").toString());
        // The login, app-request and invitable-friends messages arrive from background requests,
        // so the test waits for all three together.
        AppRun.waitFor("the login message", () -> AppRun.messages("action", "login").size() == 1
                && AppRun.messages("endpoint", "apprequests").size() == 1 && AppRun.messages("endpoint", "invitable_friends").size() == 1);
        assertEquals("Ann", AppRun.messages("endpoint", "me").get(0).getString("name"));
        assertEquals(1, AppRun.logged("Apptentive", "setPersonName: Ann"));
        assertEquals(1, AppRun.logged("Apptentive", "setPersonEmail: ann@x.y"));
        assertEquals("7", AppRun.messages("endpoint", "friends").get(0).getJSONArray("data").getJSONObject(0).get("id"));
        // The empty paging object in the apprequests reply is not passed on to the page.
        assertFalse(AppRun.messages("endpoint", "apprequests").get(0).has("paging"));
        // The scores are fetched after the login; the test waits for that single GET.
        AppRun.waitFor("the scores", () -> count("GET /me/scores?") == 1);
        assertEquals("{\"accessToken\":\"tok\",\"expiresIn\":1500000000,\"userID\":\"42\"}",
                AppRun.messages("action", "login").get(0).getJSONObject("facebook").toString());

        // Invitable friends: the next page, then from the first page again when there is no next.
        AppRun.call("{\"action\":\"fbGetNextPageInvitableFriends\"}");
        AppRun.waitFor("page 2", () -> AppRun.messages("endpoint", "invitable_friends").size() == 2);
        // The next page is the paging.next URL with access_token=tok added.
        assertEquals(1, count("GET /p2?after=x&access_token=tok"));
        AppRun.call("{\"action\":\"fbGetNextPageInvitableFriends\"}");
        // /p2's reply has no paging, so the next call starts again from /me/invitable_friends,
        // making two such requests.
        AppRun.waitFor("page 1 again", () -> count("GET /me/invitable_friends?") == 2);

        // App requests: get (needs "count"), send through the dialog, delete.
        AppRun.call("{\"action\":\"fbGetAppRequests\"}");
        AppRun.call("{\"action\":\"fbGetAppRequests\",\"count\":5}");
        AppRun.waitFor("app requests", () -> AppRun.messages("endpoint", "apprequests").size() == 2);
        assertEquals(2, count("GET /me/apprequests?"));
        AppRun.call("{\"action\":\"fbSendAppRequest\",\"to\":\"7,8\",\"msg\":\"hi\"}");
        // The string "7,8" is split into the dialog's two recipients.
        assertEquals(1, AppRun.logged("GameRequestDialog", "recipients: [7, 8]"));
        result(GameRequestDialog.REQUEST_CODE, Activity.RESULT_OK, new Intent()
                .putExtra(GameRequestDialog.EXTRA_REQUEST_ID, "r1")
                .putStringArrayListExtra(GameRequestDialog.EXTRA_RECIPIENTS, new ArrayList<>(Arrays.asList("7", "8"))));
        JSONObject response = AppRun.messages("endpoint", "sendApprequestResponse").get(0);
        // The dialog's result reaches the page with the request id and the recipients as a JSON
        // array.
        assertEquals("r1 [\"7\",\"8\"]", response.get("request") + " " + response.get("to"));
        AppRun.call("{\"action\":\"fbDeleteAppRequest\",\"id\":\"r1\"}");
        // The delete goes out as an HTTP DELETE on the request's id, carrying the token.
        AppRun.waitFor("the delete", () -> count("DELETE /r1?access_token=tok") == 1);

        // Invite.
        AppRun.call("{\"action\":\"fbSendInvite\",\"to\":\"7\",\"msg\":\"come\"}");
        assertEquals(1, AppRun.logged("AppInviteDialog", "show"));

        // OG post and feed: both posted; error 200 asks for publish permissions each time.
        AppRun.call("{\"action\":\"fbOgPost\",\"actionStr\":\"/me/og.likes\",\"params\":{\"object\":\"o\"}}");
        // The server answers both posts with error code 200, and each one starts a
        // publish-permission login; the count goes from one to two.
        AppRun.waitFor("publish permissions", () -> AppRun.logged("LoginManager", "logInWithPublishPermissions") == 1);
        AppRun.call("{\"action\":\"fbSendFeed\",\"params\":{\"message\":\"m\"}}");
        AppRun.waitFor("publish permissions", () -> AppRun.logged("LoginManager", "logInWithPublishPermissions") == 2);
        // Both posts still reached the server, form-encoded, with access_token added.
        assertEquals(1, count("POST /me/og.likes object=o&access_token=tok"));
        assertEquals(1, count("POST /me/feed message=m&access_token=tok"));
        // The permission login's result sends the permissions but does not fetch /me again.
        result(LoginManager.REQUEST_CODE, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_TOKEN, "tok").putExtra(LoginManager.EXTRA_USER_ID, "42")
                .putExtra(LoginManager.EXTRA_EXPIRES, 1500000000000L));
        // The second login result gives a second permissions message. The single GET /me, counted
        // once the scores are done, shows that /me was not fetched again.
        assertEquals(2, AppRun.messages("endpoint", "permissions").size());

        // Scores: a lower one is not posted; a failed post rolls back; forceReset posts a lower one.
        score(10, false, "Score posted", 1);
        score(5, false, null, 0);
        // From here every score post fails. 20 fails and is rolled back to 10, so 15 is above the
        // best and is posted; 3 with forceReset is posted although lower. Each failure raises the
        // problem log count by one.
        graph.answer("/me/scores", 200, "{\"error\":{\"code\":1}}");
        score(20, false, "Problem posting my score", 1);
        score(15, false, "Problem posting my score", 2);
        score(3, true, "Problem posting my score", 3);
        // The scores posted, in order, are 10, 20, 15 and 3; 5 is missing.
        assertEquals(Arrays.asList("10", "20", "15", "3"), graph.requests.stream().filter(r -> r.startsWith("POST /me/scores"))
                .map(r -> r.replaceAll(".*score=(\\d+).*", "$1")).collect(Collectors.toList()));
        assertEquals(1, count("GET /me?"));

        // Login cancel, then login error: the login message goes out without the Facebook block.
        for (Intent data : Arrays.asList(null, new Intent().putExtra(CallbackManager.EXTRA_ERROR, "e"))) {
            AppRun.call("{\"action\":\"fbLogin\"}");
            AppRun.pageFinished();
            // The count is taken before the result, so the message that the result adds can be
            // picked out by index.
            int logins = AppRun.messages("action", "login").size();
            result(LoginManager.REQUEST_CODE, Activity.RESULT_CANCELED, data);
            assertEquals(logins + 1, AppRun.messages("action", "login").size());
            assertFalse(AppRun.messages("action", "login").get(logins).has("facebook"));
        }
        assertEquals(3, AppRun.logged("LoginManager", "logInWithReadPermissions"));

        // After a cancelled publish-permission login, a login fetches /me again; though /me fails,
        // the login message goes out with the Facebook block.
        graph.answer("/me", 200, "{\"error\":{\"code\":2}}");
        AppRun.call("{\"action\":\"fbRequestPublishPermissions\",\"permissions\":\"publish_actions\"}");
        result(LoginManager.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        AppRun.call("{\"action\":\"fbLogin\"}");
        AppRun.pageFinished();
        int logins = AppRun.messages("action", "login").size();
        result(LoginManager.REQUEST_CODE, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_TOKEN, "tok").putExtra(LoginManager.EXTRA_USER_ID, "42")
                .putExtra(LoginManager.EXTRA_EXPIRES, 1500000000000L));
        // The login message still goes out and keeps its facebook block, and /me has now been
        // fetched twice.
        AppRun.waitFor("the login message", () -> AppRun.messages("action", "login").size() == logins + 1);
        assertTrue(AppRun.messages("action", "login").get(logins).has("facebook"));
        assertEquals(2, count("GET /me?"));
        graph.close();
    }

    /**
     * Waits until the problem or success log reaches its total count. With a null log it only
     * sends the call, and the skipped score is checked later against the list of posts.
     */
    private static void score(int score, boolean forceReset, String log, int times) throws Exception {
        AppRun.call("{\"action\":\"fbSendScore\",\"score\":" + score + ",\"forceReset\":" + forceReset + "}");
        if (log != null) {
            AppRun.waitFor("score " + score, () -> AppRun.logged("C2G_Facebook", log) == times);
        }
    }

    private static void result(int requestCode, int resultCode, Intent data) {
        app.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Counts the recorded requests whose line starts with the given method, path and query.
     */
    private static long count(String request) {
        return graph.requests.stream().filter(r -> r.startsWith(request)).count();
    }
}
