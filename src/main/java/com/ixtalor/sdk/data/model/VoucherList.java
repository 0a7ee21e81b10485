package com.ixtalor.sdk.data.model;

import com.ixtalor.sdk.data.api.ResultBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的代金券列表的一行（getMyVoucher）: the game it is for (empty for all games), the usable and
 * the total balance, and the end date.
 */
public class VoucherList {

    private String gameName;
    /**
     * Amounts stay as the text that was sent, so nothing is rounded here. Parse them before
     * comparing or adding.
     */
    private String useBalance;//可用余额
    private String balance;//面额
    private String endTime;

    private VoucherList() {
    }

    /**
     * Reads data.list[] of {game_name, use_balance, balance, endtime}. The list is never null: it
     * is empty when "data" or "list" is missing.
     */
    public static ResultBody<List<VoucherList>> format(String json) throws JSONException {
        JSONObject content = new JSONObject(json);
        int code = content.optInt("code");
        String msg = content.optString("msg");
        long time = content.optLong("time");
        JSONObject data = content.optJSONObject("data");
        JSONArray array = data != null ? data.optJSONArray("list") : null;
        List<VoucherList> list = new ArrayList<>();
        // A null array gives a bound of 0, leaving the list empty rather than null.
        for (int i = 0; i < (array != null ? array.length() : 0); i++) {
            // An element that is not an object throws JSONException and fails the whole parse.
            JSONObject item = array.getJSONObject(i);
            VoucherList bean = new VoucherList();
            bean.gameName = item.optString("game_name");
            // A missing use_balance or balance becomes empty text, which will not parse as a
            // number.
            bean.useBalance = item.optString("use_balance");
            bean.balance = item.optString("balance");
            bean.endTime = item.optString("endtime");
            list.add(bean);
        }
        return ResultBody.create(list, code, msg, time);
    }

    public String getGameName() {
        return gameName;
    }

    public String getUseBalance() {
        return useBalance;
    }

    public String getBalance() {
        return balance;
    }

    public String getEndTime() {
        return endTime;
    }
}
