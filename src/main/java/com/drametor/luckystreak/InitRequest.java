/*
 * Downloads a settings JSON from a URL on an AsyncTask background thread and turns it into an
 * InitResponse. requestSettings wraps the caller's Callback in an inner task callback;
 * doInBackground fetches and parses the body into a Result, and onPostExecute, on the main thread,
 * hands it to that inner callback. The inner callback then builds the InitResponse or forwards the
 * error message.
 */
package com.drametor.luckystreak;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class InitRequest {
    /**
     * Receives a non-null InitResponse on success; otherwise the response is null and the message
     * describes the failure.
     */
    public interface Callback {
        void onRequestFinished(InitResponse initResponse, String errorMessage);
    }

    private static class JSONObjectDownloaderTask extends AsyncTask<String, Void, JSONObjectDownloaderTask.Result> {
        public interface Callback {
            void onRequestFinished(JSONObject jsonObject, String errorMessage);
        }

        /**
         * Each Result built below carries exactly one of a parsed object or an error message.
         */
        public static class Result {
            public final JSONObject jsonObject;
            public final String errorMessage;

            public Result(JSONObject jsonObject, String errorMessage) {
                this.jsonObject = jsonObject;
                this.errorMessage = errorMessage;
            }
        }

        public final Callback callback;

        public JSONObjectDownloaderTask(Callback callback) {
            this.callback = callback;
        }

        @Override
        protected Result doInBackground(String... URLs) {
            InputStream input = null;
            ByteArrayOutputStream output = null;
            HttpURLConnection connection = null;
            Result result;
            try {
                URL url = new URL(URLs[0]);
                connection = (HttpURLConnection)url.openConnection();
                connection.connect();

                // Expect the response code 200 (Ok)
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Any non-200 status, e.g. 404, yields a message such as "Server returned HTTP
                    // 404 Not Found", and the body is not read.
                    String message = "Server returned HTTP " + connection.getResponseCode()
                                     + " " + connection.getResponseMessage();
                    result = new Result(null, message);
                } else {
                    input = connection.getInputStream();
                    output = new ByteArrayOutputStream();
                    // The body is copied in chunks of up to 4096 bytes into memory before parsing.
                    byte[] data = new byte[4096];
                    while (true) {
                        int count = input.read(data);
                        if (count == -1) {
                            break;
                        }
                        // Checked after each read; when the task is cancelled, AsyncTask calls
                        // onCancelled instead of onPostExecute, so no callback fires.
                        if (isCancelled()) {
                            return new Result(null, "Cancelled");
                        }
                        output.write(data, 0, count);
                    }

                    byte[] jsonBytes = output.toByteArray();
                    // The body is decoded as UTF-8, and a JSON syntax error lands in the catch
                    // below.
                    String jsonStr = new String(jsonBytes, "UTF-8");
                    JSONObject jsonObject = new JSONObject(jsonStr);

                    result = new Result(jsonObject, null);
                }
            } catch (Exception e) {
                // Covers bad URLs, network errors and invalid JSON alike.
                result = new Result(null, "Can't download settings json: " + e);
            } finally {
                // Streams are closed and the connection is dropped on every path, including the
                // early cancelled return.
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException ignored) {}
                if (connection != null) connection.disconnect();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            if (callback != null) {
                callback.onRequestFinished(result.jsonObject, result.errorMessage);
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    public static void requestSettings(String url, final Callback callback) {
        try {
            // Create the task with a callback
            JSONObjectDownloaderTask task = new JSONObjectDownloaderTask(
                new JSONObjectDownloaderTask.Callback() {
                    @Override
                    public void onRequestFinished(JSONObject jsonObject, String errorMessage) {
                        if (callback != null) {
                            if (jsonObject != null) {
                                try {
                                    // Parse the JSON to a response structure. Catch the errors
                                    // related to erroneous data (missing or wrong fields)
                                    InitResponse initResponse = new InitResponse(jsonObject);
                                    callback.onRequestFinished(initResponse, null);
                                } catch (Exception e) {
                                    callback.onRequestFinished(null, e.getMessage());
                                }
                            } else {
                                callback.onRequestFinished(null, errorMessage);
                            }
                        }
                    }
                }
            );

            // Start the request
            task.execute(url);
        } catch (Exception e) {
            // A failure while creating or starting the task is reported through the same callback.
            if (callback != null) {
                callback.onRequestFinished(null, e.getMessage());
            }
        }
    }
}
