/*
 * Parses the coupons the player owns into read-only rows. A row can only be built by format,
 * because the constructor is private and there are no setters.
 */
package com.ixtalor.sdk.data.model;

import com.ixtalor.sdk.data.api.ResultBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的优惠券列表的一行（getMyCoupon）: face value, minimum spend, name, range and end date.
 */
public class CouponList {

    private String amount;//面额
    private String startFee;//满多少可用
    private String name;
    private String range;//使用范围
    private String endTime;

    private CouponList() {
    }

    /**
     * Reads data.list[] of {amount, start_fee, name, range, endtime}. The list is never null: it
     * is empty when "data" or "list" is missing.
     */
    public static ResultBody<List<CouponList>> format(String json) throws JSONException {
        // Malformed JSON throws JSONException to the caller. No partial result is returned.
        JSONObject content = new JSONObject(json);
        int code = content.optInt("code");
        String msg = content.optString("msg");
        long time = content.optLong("time");
        JSONObject data = content.optJSONObject("data");
        JSONArray array = data != null ? data.optJSONArray("list") : null;
        List<CouponList> list = new ArrayList<>();
        // A missing data or list gives zero iterations and an empty list.
        for (int i = 0; i < (array != null ? array.length() : 0); i++) {
            // A non-object element throws and ends the whole parse.
            JSONObject item = array.getJSONObject(i);
            CouponList bean = new CouponList();
            // Amounts are kept as the server's text, for example "10.00" stays "10.00", and
            // missing values become empty strings. No number parsing happens here.
            bean.amount = item.optString("amount");
            // The JSON key start_fee is read into startFee.
            bean.startFee = item.optString("start_fee");
            bean.name = item.optString("name");
            bean.range = item.optString("range");
            bean.endTime = item.optString("endtime");
            list.add(bean);
        }
        return ResultBody.create(list, code, msg, time);
    }

    public String getAmount() {
        return amount;
    }

    public String getStartFee() {
        return startFee;
    }

    public String getName() {
        return name;
    }

    public String getRange() {
        return range;
    }

    public String getEndTime() {
        return endTime;
    }
}
