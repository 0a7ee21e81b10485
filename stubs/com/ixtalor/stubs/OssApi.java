package com.ixtalor.stubs;

import org.json.JSONObject;

/**
 * The stand-in's upload settings: getOssUploadConfig points the OSS client at this same server,
 * whose PUT /bucket/key stores the object (see StubServer). The keys are fake and never checked.
 * "endpoint" is the address the OSS client talks to (this server; it uploads path-style to an IP
 * address); "savePath" is where the bucket's objects are found, ending in a slash, as the key is
 * joined to it.
 */
final class OssApi {

    static final String BUCKET = "sdk-stub";

    OssApi(StubServer server) {
        server.on("getOssUploadConfig", params -> StubServer.ok(new JSONObject()
                .put("AccessKeyId", "stub-access-key-id")
                .put("AccessKeySecret", "stub-access-key-secret")
                .put("SecurityToken", "stub-security-token")
                .put("Expiration", "2099-12-31T00:00:00Z")
                .put("bucketName", BUCKET)
                .put("endpoint", server.baseUrl())
                .put("savePath", server.baseUrl() + "/" + BUCKET + "/")));
    }
}
