// Stand-in for the Facebook SDK: a Graph API request. executeAsync sends it over HTTP on a
// background thread to the Graph base URL (system property "facebook.graph.url", by default
// https://graph.facebook.com) plus the path (or to the path itself when it is an absolute URL),
// with the token as access_token and the parameters (GET and DELETE: in the query; POST: as a
// form), and calls the callback back on the main thread with a GraphResponse.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class GraphRequest {
    private static final String TAG = "GraphRequest";

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private Bundle parameters;
    private Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "/me", null, HttpMethod.GET, new Callback() {
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public static GraphRequest newDeleteObjectRequest(AccessToken accessToken, String id, Callback callback) {
        return new GraphRequest(accessToken, id, null, HttpMethod.DELETE, callback);
    }

    AccessToken getAccessToken() {
        return accessToken;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Returns nothing in this stub, whereas the real SDK's executeAsync returns the
     * GraphRequestAsyncTask that runs the request.
     */
    public void executeAsync() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final Callback requestCallback = callback;
        new Thread(new Runnable() {
            public void run() {
                final GraphResponse response = execute();
                if (requestCallback == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    public void run() {
                        requestCallback.onCompleted(response);
                    }
                });
            }
        }, "GraphRequest").start();
    }

    private GraphResponse execute() {
        HttpURLConnection connection = null;
        try {
            String url = graphPath;
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                // This stub reads its base URL from a system property; the real SDK builds the URL
                // from its own configured graph domain and API version and does not read this
                // property.
                String base = System.getProperty("facebook.graph.url", "https://graph.facebook.com");
                url = base + (url.startsWith("/") ? "" : "/") + url;
            }
            String encoded = encodeParameters(url.contains("access_token="));
            if (httpMethod != HttpMethod.POST && encoded.length() > 0) {
                url += (url.contains("?") ? "&" : "?") + encoded;
            }
            Log.d(TAG, httpMethod + " " + url + (httpMethod == HttpMethod.POST ? " form: " + encoded : ""));

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(httpMethod.name());
            if (httpMethod == HttpMethod.POST) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(encoded.getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = in == null ? "" : readAll(in);
            Log.d(TAG, "response " + status + ": " + body);

            JSONObject json = new JSONObject(body);
            JSONObject error = json.optJSONObject("error");
            if (error != null) {
                return new GraphResponse(this, null,
                        new FacebookRequestError(error.optInt("code", -1), error.optString("message")));
            }
            return new GraphResponse(this, json, null);
        } catch (Exception e) {
            Log.e(TAG, "request " + graphPath + " failed", e);
            return new GraphResponse(this, null, new FacebookRequestError(-1, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The parameters, then access_token unless the URL already carries one, as key=value&... */
    private String encodeParameters(boolean urlHasToken) throws Exception {
        StringBuilder sb = new StringBuilder();
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                appendParameter(sb, key, String.valueOf(parameters.get(key)));
            }
        }
        if (accessToken != null && !urlHasToken) {
            appendParameter(sb, "access_token", accessToken.getToken());
        }
        return sb.toString();
    }

    private static void appendParameter(StringBuilder sb, String key, String value) throws Exception {
        if (sb.length() > 0) {
            sb.append('&');
        }
        sb.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
