package com.bradero.analytics.implementation.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.bradero.analytics.implementation.util.StringUtils;

/**
 * One HTTP request: URL, method (GET unless set) and an optional body, sent over
 * HttpURLConnection.
 */
public class URLRequest {

    private static final int TIMEOUT_MILLIS = 15000;

    private final String url;
    private String method = "GET";
    private byte[] body;

    public URLRequest(String url)
    {
        if (url == null)
            throw new NullPointerException("'url' is null");

        this.url = url;
    }

    public String getURL()
    {
        return url;
    }

    public void setHTTPMethod(String method)
    {
        this.method = method;
    }

    public void setHTTPBody(byte[] body)
    {
        this.body = body;
    }

    /**
     * Blocks until the whole response is read, so never call it on the main thread. A body is
     * sent as JSON. An error status is a Response too; only a failed connection throws.
     */
    public Response send() throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setUseCaches(false);

            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(body.length);

                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                }
                finally {
                    out.close();
                }
            }

            int code = connection.getResponseCode();

            // Statuses of 400 and up have their body in the error stream, which may be null.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();

            return new Response(code, in != null ? StringUtils.readUTF8(in) : null);
        }
        finally {
            connection.disconnect();
        }
    }

    /**
     * The status code and the body, read as UTF-8 text (null when the server sent none).
     */
    public static class Response {

        private final int code;
        private final String body;

        private Response(int code, String body)
        {
            this.code = code;
            this.body = body;
        }

        public int getCode()
        {
            return code;
        }

        public String getBody()
        {
            return body;
        }

        public boolean isSuccess()
        {
            return code >= 200 && code < 300;
        }
    }
}
