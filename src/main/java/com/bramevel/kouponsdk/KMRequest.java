/*
 * Holds a URL, an HTTP method and an optional JSON body. sendRequestAsync runs the exchange in an
 * AsyncTask on the thread pool executor, so several requests may run at once. doInBackground does
 * the HTTP work, returns either the parsed answer or a failure object, and sets the task's success
 * flag. onPostExecute then picks the listener method from that flag. Failure objects come from
 * failure() with the status, the error and the raw answer text.
 */
package com.bramevel.kouponsdk;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One signed call to the offers server or the app-event server, as Koupon builds it. The call runs
 * off the main thread and the answer comes back on the main thread: a JSON object with a success
 * status goes to onSuccess, anything else to onFailure with an object that says what happened.
 */
public class KMRequest {
    private static final String TAG = "KMRequest";
    /**
     * Used for both the connect and read timeouts, so a stalled server can cost up to 15 s per
     * phase.
     */
    private static final int TIMEOUT = 15000;

    public interface AsyncTaskListener {
        void onSuccess(JSONObject result);

        void onFailure(JSONObject result);
    }

    private final String url;
    private final String method;
    private final JSONObject body;

    public KMRequest(String url, String method, JSONObject body) {
        this.url = url;
        this.method = method;
        this.body = body;
    }

    public void sendRequestAsync(final AsyncTaskListener listener) {
        new AsyncTask<Void, Void, JSONObject>() {
            // Written only in doInBackground and read in onPostExecute, which AsyncTask runs after
            // it.
            boolean success = false;

            @Override
            protected JSONObject doInBackground(Void... params) {
                int status = 0;
                String text = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    connection.setRequestMethod(method);
                    connection.setRequestProperty("Accept", "application/json");
                    // Only non-GET methods send a body; a null body is sent as an empty one.
                    if (!"GET".equals(method)) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        OutputStream out = connection.getOutputStream();
                        out.write((body != null ? body.toString() : "").getBytes("UTF-8"));
                        out.close();
                    }
                    status = connection.getResponseCode();
                    // Codes of 400 and up are read from the error stream, which may be null, hence
                    // the "" fallback below.
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    text = in != null ? read(in) : "";
                    connection.disconnect();
                    // Text that is not a JSON object, such as the empty text of a 204, throws
                    // JSONException and is caught below, so even a 2xx then ends in onFailure.
                    JSONObject result = new JSONObject(text);
                    success = status >= 200 && status < 300;
                    // A 404 answering {"error":"not found"} gives status 404 with error "not
                    // found"; without that key the error reads "HTTP 404".
                    return success ? result : failure(status, result.optString("error", "HTTP " + status), text);
                } catch (JSONException e) {
                    return failure(status, "Answer is not a JSON object", text);
                } catch (Exception e) {
                    Log.e(TAG, method + " " + url + " failed: " + e);
                    // status is still 0 when no response code was read, and String.valueOf turns a
                    // null message into "null".
                    return failure(status, String.valueOf(e.getMessage()), text);
                }
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                if (listener == null) {
                    return;
                }
                if (success) {
                    listener.onSuccess(result);
                } else {
                    listener.onFailure(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops at end of stream (-1); a zero-length read would also end the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * The response key is left out when no text was read.
     */
    private static JSONObject failure(int status, String error, String response) {
        JSONObject result = new JSONObject();
        try {
            result.put("status", status);
            result.put("error", error);
            if (response != null) {
                result.put("response", response);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
