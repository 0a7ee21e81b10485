package com.ixtalor.sdk.data.model;

import com.ixtalor.sdk.data.api.ResultBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公告详情（getMessageDet）: title, time and the URL of the page that the WebView loads.
 */
public class NoticeDetail {

    private String title;
    private String createTime;
    private String content;//页面地址

    private NoticeDetail() {
    }

    /**
     * Reads data.{title, createtime, content}. Without a "data" object only code, msg and time
     * are returned.
     */
    public static ResultBody<NoticeDetail> format(String json) throws JSONException {
        JSONObject content = new JSONObject(json);
        int code = content.optInt("code");
        String msg = content.optString("msg");
        long time = content.optLong("time");
        // A "data" that is null, an array or a string fails the optJSONObject check and takes the
        // path without a bean.
        if (content.has("data") && content.optJSONObject("data") != null) {
            JSONObject data = content.optJSONObject("data");
            NoticeDetail bean = new NoticeDetail();
            bean.title = data.optString("title");
            bean.createTime = data.optString("createtime");
            // Missing keys read as an empty string, so title, createTime and content are never
            // null once parsed.
            bean.content = data.optString("content");
            return ResultBody.create(bean, code, msg, time);
        }
        return ResultBody.create(code, msg, time);
    }

    public String getTitle() {
        return title;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getContent() {
        return content;
    }
}
