package com.ixtalor.sdk.data.model;

import com.ixtalor.sdk.data.api.ResultBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Real-name and anti-addiction settings of the logged-in player (newRealname_find): the stored
 * identity, whether to report play time, and the visitor and time-limit flags.
 */
public class RealNameConfig {

    private String pi;
    private String idCard;
    private String realName;
    private int isReport;//数据上传开关 1开 0关
    private int idCardStatus;//是否需要使用身份证
    private int visitors;//游客状态 1游客 0非游客
    private int visitorTimeOut;//游客时长是否用完
    private int type;

    private RealNameConfig() {
    }

    /**
     * Reads data.{pi, idcard, realname, is_report, id_card_status, visitors, visitor_time_out,
     * type}. Without a "data" object only code, msg and time are returned.
     */
    public static ResultBody<RealNameConfig> format(String json) throws JSONException {
        JSONObject content = new JSONObject(json);
        int code = content.optInt("code");
        String msg = content.optString("msg");
        long time = content.optLong("time");
        // Data that is absent, JSON null or not an object takes the bare result below.
        if (content.has("data") && content.optJSONObject("data") != null) {
            JSONObject data = content.optJSONObject("data");
            RealNameConfig bean = new RealNameConfig();
            bean.pi = data.optString("pi");
            bean.idCard = data.optString("idcard");
            bean.realName = data.optString("realname");
            // Absent flags read as 0, so a reply without is_report turns reporting off, and one
            // without visitors counts as a non-visitor.
            bean.isReport = data.optInt("is_report");
            bean.idCardStatus = data.optInt("id_card_status");
            bean.visitors = data.optInt("visitors");
            bean.visitorTimeOut = data.optInt("visitor_time_out");
            bean.type = data.optInt("type");
            return ResultBody.create(bean, code, msg, time);
        }
        // No RealNameConfig is passed on this path. Callers must check for it before reading any
        // setting.
        return ResultBody.create(code, msg, time);
    }

    public String getPi() {
        return pi;
    }

    public String getIdCard() {
        return idCard;
    }

    public String getRealName() {
        return realName;
    }

    public int getIsReport() {
        return isReport;
    }

    public int getIdCardStatus() {
        return idCardStatus;
    }

    public int getVisitors() {
        return visitors;
    }

    public int getVisitorTimeOut() {
        return visitorTimeOut;
    }

    public int getType() {
        return type;
    }
}
