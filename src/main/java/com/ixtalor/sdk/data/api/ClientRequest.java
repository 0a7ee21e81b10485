package com.ixtalor.sdk.data.api;

import android.os.Handler;
import android.os.Looper;

import com.ixtalor.core.callback.Callback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络请求：把参数作为表单 POST 给服务器。请求和 PrepareCallback.prepare 在请求线程里执行，
 * onSuccess、onError 和 onFinished 在主线程回调。Requests run one at a time on a thread of their
 * own, so answers come back in the order asked (a later count is never overwritten by an earlier
 * one) and they neither wait behind nor hold up the account store's single worker.
 */
public final class ClientRequest {
    /**
     * Used for both the connect and the read limit. The read limit counts per blocking read, so a
     * whole request can take longer than 15 s.
     */
    private static final int TIMEOUT_MILLIS = 15 * 1000;
    private static final ClientRequest INSTANCE = new ClientRequest();
    /**
     * One thread: requests queue and run strictly in the order post was called.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "XTSDK-request");
        // A daemon thread does not keep the process alive, so a queued or running request may be
        // dropped when the process exits.
        thread.setDaemon(true);
        return thread;
    });

    private ClientRequest() {
    }

    public static ClientRequest with() {
        return INSTANCE;
    }

    public <T> void post(String url, Callback.CommonCallback<T> callback) {
        post(url, new HashMap<>(), callback);
    }

    /**
     * A PrepareCallback gets the body in prepare and its result in onSuccess; any other callback
     * gets the body itself. A failed request or a throwing prepare reaches onError(ex, false), a
     * throwing onSuccess reaches onError(ex, true); onFinished comes last either way.
     */
    @SuppressWarnings("unchecked")
    public <T> void post(String url, Map<String, String> params, Callback.CommonCallback<T> callback) {
        // Copied when post is called, so the caller may change or reuse its map while the request
        // waits in the queue.
        final Map<String, String> form = new LinkedHashMap<>(params);
        // Callbacks go to the main looper whichever thread called post.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            final T result;
            try {
                String body = send(url, form);
                if (callback instanceof Callback.PrepareCallback) {
                    result = ((Callback.PrepareCallback<String, T>) callback).prepare(body);
                } else {
                    // Only valid when T is String. With another T this cast is unchecked and fails
                    // later inside onSuccess, which then reaches onError(ex, true).
                    result = (T) body;
                }
            } catch (Throwable ex) {
                mainHandler.post(() -> {
                    callback.onError(ex, false);
                    callback.onFinished();
                });
                // Return so onSuccess is not also posted for this request.
                return;
            }
            mainHandler.post(() -> {
                try {
                    callback.onSuccess(result);
                } catch (Throwable ex) {
                    callback.onError(ex, true);
                }
                // Runs after onSuccess even when onSuccess threw.
                callback.onFinished();
            });
        });
    }

    private static String send(String url, Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            // A null value is sent as an empty field, e.g. key=.
            String value = entry.getValue() == null ? "" : entry.getValue();
            // Form encoding: a space becomes + and reserved characters are escaped, e.g. "a b&c"
            // is sent as a+b%26c.
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(value, "UTF-8"));
        }
        // Length in bytes, not characters: "é" is one char but two UTF-8 bytes, and the fixed
        // length below must match what is written.
        byte[] data = form.toString().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Content-Length is fixed to data.length, and writing more or fewer bytes makes the
            // request fail.
            connection.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
            int status = connection.getResponseCode();
            // Any status outside 200–299 fails the request without reading the error body.
            if (status < 200 || status >= 300) {
                throw new IOException("请求失败：HTTP " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on success and on every failure once the connection is opened.
            connection.disconnect();
        }
    }
}
