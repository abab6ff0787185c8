/*
 * Runs each post on a single worker thread shared by every instance, so all posts go out one at a
 * time in the order they were submitted. The worker writes the body as Gson JSON and reads a 2xx
 * answer into the given type. For any other status, or for an IOException, it records a status and
 * a message instead. The outcome is then posted to a main-looper handler, where the callback gets
 * success or failure depending on whether a message was set.
 */
package com.zalsavo.faar.service.rest.privateapi;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.zalsavo.faar.service.ServiceCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts a body as JSON off the main thread, and answers the callback on the main thread with the
 * answer read as the given type, or with the status and message of a failure (0 when the server
 * can't be reached).
 */
public class RestPostWorker<T> {

    private static final Logger log = LoggerFactory.getLogger(RestPostWorker.class);

    /**
     * Static, so every worker shares this one thread, and a slow post delays all later ones.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();

    public final void post(final String url, final Object body, final Class<T> type,
                           final ServiceCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                int status = 0;
                String message = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(10000);
                        connection.setDoOutput(true);
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Content-Type", "application/json");
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
                        }
                        status = connection.getResponseCode();
                        // Any 2xx status passes: for example 201 / 100 == 2, while 404 / 100 gives
                        // 4 and becomes a failure.
                        boolean ok = status / 100 == 2;
                        InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
                        if (ok) {
                            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                                result = gson.fromJson(reader, type);
                            }
                        } else {
                            message = "Server answered " + status;
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    log.warn("Post to {} failed", url, e);
                    // Reset here, so a failure that comes after getResponseCode, such as an error
                    // while reading the answer, still reports 0 rather than the HTTP status.
                    status = 0;
                    // String.valueOf turns a null exception message into the text "null", so the
                    // message is never null here and the callback still gets failure rather than
                    // success.
                    message = String.valueOf(e.getMessage());
                }
                // Copied into final locals so the main-thread Runnable can capture them.
                final Object answer = result;
                final int code = status;
                final String text = message;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null message means success, and that success can carry a null result,
                        // because Gson gives null for an empty body.
                        if (text == null) {
                            callback.success(answer);
                        } else {
                            callback.failure(code, text);
                        }
                    }
                });
            }
        });
    }
}
