package com.ixtalor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the SDK's server (sign-in, SMS codes, billing and game content) and for the
 * cloud object store behind its uploads. It is NOT the real service: a small in-memory server on
 * the JDK's HTTP server, on 127.0.0.1, that answers the endpoints the SDK calls so that the SDK's
 * own code can run in tests and in the example.
 *
 * <ul>
 *   <li>{@code POST /<name>} (the HostConstants names) with a form body goes to the handler
 *   registered under that name with {@link #on}; it answers the envelope
 *   {@code {"code":1,"msg":"…","time":<unix seconds>,"data":…}} (see {@link #ok}, {@link #fail}).
 *   A name nobody registered answers HTTP 404.</li>
 *   <li>{@code PUT /<bucket>/<key>} stores the bytes (the OSS client's path-style upload);
 *   tests read them with {@link #storedObject} and {@link #storedKeys}, and {@code GET} of the
 *   same path serves them (the picture's address).</li>
 * </ul>
 *
 * Each area of the server lives in its own class that registers its endpoints in its constructor;
 * the constructor of this class lists them. Nothing is kept on disk.
 */
public final class StubServer {

    /** Answers one endpoint: gets the form parameters, returns the body (an envelope). */
    public interface Handler {
        String answer(Map<String, String> params) throws Exception;
    }

    /** Answers one endpoint that needs a signed-in user (the "token" parameter). */
    public interface UserHandler {
        String answer(AccountApi.User user, Map<String, String> params) throws Exception;
    }

    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<Class<?>, Object> areas = new HashMap<>();
    private final AccountApi accounts;
    private HttpServer http;
    private ExecutorService executor;

    public StubServer() {
        // The areas of the server. Each one registers its endpoints with on(...).
        accounts = new AccountApi(this);
        add(new LoginApi(this));
        new OssApi(this);
        add(new UpdateApi(this));
        add(new AccountCenterApi(this));
        add(new RealNameApi(this));
        add(new MessageApi(this));
        add(new WalletApi(this));
        add(new GameApi(this));
        add(new PayApi(this));
    }

    private void add(Object area) {
        areas.put(area.getClass(), area);
    }

    /** The area of this server of the given class, as its of(server) hands it to a test. */
    <T> T area(Class<T> type) {
        return type.cast(areas.get(type));
    }

    /** A seed file beside this class, e.g. seed-game.json: the lists an area serves. */
    static JSONObject seed(String name) {
        try (InputStream in = StubServer.class.getResourceAsStream(name)) {
            return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(name, e);
        }
    }

    /** Listens on 127.0.0.1 on the given port (0 picks a free one). */
    public StubServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::dispatch);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.start();
        return this;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    /** For example http://127.0.0.1:41234 (no trailing slash): the SDK's ipAddress option. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Registers the handler of POST /name. */
    public void on(String name, Handler handler) {
        handlers.put(name, handler);
    }

    /** Registers a handler that only runs for a known token; an unknown token gets 1001. */
    public void onUser(String name, UserHandler handler) {
        on(name, params -> {
            AccountApi.User user = accounts.userByToken(params.get("token"));
            return user == null ? expired() : handler.answer(user, params);
        });
    }

    public AccountApi accounts() {
        return accounts;
    }

    /** The SMS code last "sent" to this mobile, or null. */
    public String lastSmsCode(String mobile) {
        return accounts.lastSmsCode(mobile);
    }

    /** The bytes stored by PUT /bucket/key, or null. */
    public byte[] storedObject(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    /** Every stored object as "bucket/key". */
    public Set<String> storedKeys() {
        return new TreeSet<>(objects.keySet());
    }

    // ---- envelopes ----

    public static String ok(Object data) {
        return envelope(1, "成功", data);
    }

    public static String ok(String msg, Object data) {
        return envelope(1, msg, data);
    }

    public static String fail(int code, String msg) {
        return envelope(code, msg, null);
    }

    /** The answer to an unknown or logged-out token. */
    public static String expired() {
        return fail(1001, "登录已过期，请重新登录");
    }

    /** data may be a JSONObject, a JSONArray, a string, a number, a boolean or null (left out). */
    public static String envelope(int code, String msg, Object data) {
        try {
            JSONObject body = new JSONObject();
            body.put("code", code);
            body.put("msg", msg);
            body.put("time", System.currentTimeMillis() / 1000);
            if (data != null) {
                body.put("data", data);
            }
            return body.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---- HTTP ----

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            if ("PUT".equals(exchange.getRequestMethod())) {
                objects.put(path.substring(1), body);
                // OSS gives the MD5 of the body as a simple upload's ETag, but this stub sends a
                // hex Arrays.hashCode of the bytes, so a client that compares the ETag with its
                // own MD5 of the upload will not find them equal.
                exchange.getResponseHeaders().add("ETag", "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"");
                // The request id is always the fixed "stub" here, unlike OSS, which gives each
                // request its own id.
                exchange.getResponseHeaders().add("x-oss-request-id", "stub");
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            // GET /<bucket>/<key> serves a stored object, as the bucket's public address does.
            byte[] stored = "GET".equals(exchange.getRequestMethod()) ? objects.get(path.substring(1)) : null;
            if (stored != null) {
                exchange.sendResponseHeaders(200, stored.length);
                exchange.getResponseBody().write(stored);
                return;
            }
            Handler handler = handlers.get(path.substring(1));
            if (handler == null) {
                send(exchange, 404, "no endpoint " + path);
                return;
            }
            Map<String, String> params = new HashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            parseForm(new String(body, StandardCharsets.UTF_8), params);
            String answer;
            try {
                answer = handler.answer(params);
            } catch (Exception e) {
                send(exchange, 500, String.valueOf(e));
                return;
            }
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            send(exchange, 200, answer);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Starts the stand-in by itself: args[0] is the port (default 0), and its base URL is printed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StubServer server = new StubServer().start(port);
        System.out.println(server.baseUrl());
    }
}
