package com.ixtalor.stubs;

import org.json.JSONObject;

import java.util.Map;

/**
 * The stand-in's game updates, not the real service: getUpdateInfo answers a download link in
 * data.href when the stand-in holds a game version newer than the "version" the SDK sends, and an
 * empty href otherwise. It holds no version until a test (or the example) sets one.
 */
public final class UpdateApi {


    private volatile String latestVersion;
    private volatile String href = "";
    private volatile Map<String, String> lastRequest;

    UpdateApi(StubServer server) {
        server.on("getUpdateInfo", params -> {
            lastRequest = params;
            String version = latestVersion;
            boolean newer = version != null && compare(version, params.getOrDefault("version", "")) > 0;
            return StubServer.ok(new JSONObject().put("href", newer ? href : ""));
        });
    }

    /** This area of the given server, for a test. */
    public static UpdateApi of(StubServer server) {
        return server.area(UpdateApi.class);
    }

    /** The newest game version the stand-in holds, and where it is downloaded from. */
    public void setLatestVersion(String version, String href) {
        this.href = href;
        this.latestVersion = version;
    }

    /** The parameters of the last getUpdateInfo, or null. */
    public Map<String, String> lastRequest() {
        return lastRequest;
    }

    /** Compares dotted versions part by part as numbers; a missing or empty part counts as 0. */
    private static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(part(x, i), part(y, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
