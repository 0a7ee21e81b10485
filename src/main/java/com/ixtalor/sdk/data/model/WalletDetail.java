package com.ixtalor.sdk.data.model;

import com.ixtalor.sdk.data.api.ResultBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 钱包信息（getWalletUserInfo）: balance and welfare coins, both as text.
 */
public class WalletDetail {

    /**
     * Text as sent, not a number. Parse it before any arithmetic.
     */
    private String money;//余额
    private String welfare;//福利币

    private WalletDetail() {
    }

    /**
     * Reads data.{money, welfare}. Without a "data" object only code, msg and time are returned.
     */
    public static ResultBody<WalletDetail> format(String json) throws JSONException {
        JSONObject content = new JSONObject(json);
        int code = content.optInt("code");
        String msg = content.optString("msg");
        long time = content.optLong("time");
        // When data is missing or not an object, the result carries no WalletDetail.
        if (content.has("data") && content.optJSONObject("data") != null) {
            JSONObject data = content.optJSONObject("data");
            WalletDetail bean = new WalletDetail();
            bean.money = data.optString("money");
            bean.welfare = data.optString("welfare");
            return ResultBody.create(bean, code, msg, time);
        }
        return ResultBody.create(code, msg, time);
    }

    public String getMoney() {
        return money;
    }

    public String getWelfare() {
        return welfare;
    }
}
