package com.ixtalor.core.oss;

import com.ixtalor.core.util.TextHelper;
import com.ixtalor.sdk.data.api.ResultBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The upload settings of the getOssUploadConfig answer: the bucket, the temporary STS keys, the
 * address the OSS client talks to and the public address prefix of uploaded files.
 * <p>
 * The answer's "endpoint" is the OSS service address (CrashLogUtil hands it to OSSClient too);
 * ClientOssService reads it as getCdnUrl. Its "savePath" is the prefix that an object key is
 * appended to for the file's address; ClientOssService reads it as getEndpoint, so it ends in "/".
 */
public class OSSConfig {
    private String bucketName;
    private String endpoint;
    private String accessKeyId;
    private String accessKeySecret;
    private String securityToken;
    private String cdnUrl;

    /**
     * Reads code, msg and time; the config is set only when "data" is an object.
     */
    public static ResultBody<OSSConfig> format(String json) throws JSONException {
        JSONObject content = new JSONObject(json);
        int code = content.optInt("code");
        String msg = content.optString("msg");
        long time = content.optLong("time");
        JSONObject data = content.optJSONObject("data");
        if (data == null) {
            return ResultBody.create(code, msg, time);
        }
        OSSConfig config = new OSSConfig();
        config.bucketName = data.optString("bucketName");
        config.endpoint = data.optString("savePath");
        config.accessKeyId = data.optString("AccessKeyId");
        config.accessKeySecret = data.optString("AccessKeySecret");
        config.securityToken = data.optString("SecurityToken");
        config.cdnUrl = data.optString("endpoint");
        return ResultBody.create(config, code, msg, time);
    }

    /**
     * True when every value an upload needs is present.
     */
    public boolean isValid() {
        return TextHelper.isNotEmpty(bucketName) && TextHelper.isNotEmpty(endpoint)
                && TextHelper.isNotEmpty(accessKeyId) && TextHelper.isNotEmpty(accessKeySecret)
                && TextHelper.isNotEmpty(securityToken) && TextHelper.isNotEmpty(cdnUrl);
    }

    public String getBucketName() {
        return bucketName;
    }

    /**
     * The public address prefix of uploaded files (the answer's "savePath").
     */
    public String getEndpoint() {
        return endpoint;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    /**
     * The OSS service address the client uploads to (the answer's "endpoint").
     */
    public String getCdnUrl() {
        return cdnUrl;
    }
}
