/*
 * Parses one feedback thread into a read-only object. The object is present only when the answer
 * has a data object; otherwise the data is null.
 */
package com.ixtalor.sdk.data.model;

import com.ixtalor.sdk.data.api.ResultBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈详情（getFeedBackDet）: the player's message and the reply, each with its time.
 */
public class FeedBackDetail {

    private String message;
    private String replyMessage;
    private String createTime;
    private String replyCreateTime;

    private FeedBackDetail() {
    }

    /**
     * Reads data.{message, reply_message, createtime, reply_createtime}. Without a "data" object
     * only code, msg and time are returned.
     */
    public static ResultBody<FeedBackDetail> format(String json) throws JSONException {
        JSONObject content = new JSONObject(json);
        int code = content.optInt("code");
        String msg = content.optString("msg");
        long time = content.optLong("time");
        // optJSONObject returns null when data is a string, number or array. Such answers take the
        // envelope-only branch below.
        if (content.has("data") && content.optJSONObject("data") != null) {
            JSONObject data = content.optJSONObject("data");
            FeedBackDetail bean = new FeedBackDetail();
            bean.message = data.optString("message");
            // A missing reply gives an empty string, the same as an empty reply, so callers cannot
            // tell the two apart from this value.
            bean.replyMessage = data.optString("reply_message");
            bean.createTime = data.optString("createtime");
            bean.replyCreateTime = data.optString("reply_createtime");
            return ResultBody.create(bean, code, msg, time);
        }
        // The getData of this answer is null, so callers must check it before using the object.
        return ResultBody.create(code, msg, time);
    }

    public String getMessage() {
        return message;
    }

    public String getReplyMessage() {
        return replyMessage;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getReplyCreateTime() {
        return replyCreateTime;
    }
}
