/*
 * Parses the wallet detail response into rows of title, amount, type and creation time, all kept
 * as the server's text. format creates each row through the private constructor and sets its
 * fields directly, and the getters return them unchanged for display.
 */
package com.ixtalor.sdk.data.model;

import com.ixtalor.sdk.data.api.ResultBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 钱包明细的一行（getParkingList）. Every field is text, shown as it comes.
 */
public class WalletRecordList {

    private String title;
    private String amount;
    private String type;
    private String createTime;

    private WalletRecordList() {
    }

    /**
     * Reads data.list[] of {title, amount, type, createtime}. The list is never null: it is empty
     * when "data" or "list" is missing.
     */
    public static ResultBody<List<WalletRecordList>> format(String json) throws JSONException {
        JSONObject content = new JSONObject(json);
        int code = content.optInt("code");
        String msg = content.optString("msg");
        long time = content.optLong("time");
        JSONObject data = content.optJSONObject("data");
        JSONArray array = data != null ? data.optJSONArray("list") : null;
        List<WalletRecordList> list = new ArrayList<>();
        // A missing data object or list makes the bound 0, so the empty list is returned. An
        // element that is not an object makes getJSONObject throw JSONException.
        for (int i = 0; i < (array != null ? array.length() : 0); i++) {
            JSONObject item = array.getJSONObject(i);
            WalletRecordList bean = new WalletRecordList();
            // optString turns each missing key into an empty string, so a row never holds a null
            // field.
            bean.title = item.optString("title");
            bean.amount = item.optString("amount");
            bean.type = item.optString("type");
            bean.createTime = item.optString("createtime");
            list.add(bean);
        }
        return ResultBody.create(list, code, msg, time);
    }

    public String getTitle() {
        return title;
    }

    public String getAmount() {
        return amount;
    }

    public String getType() {
        return type;
    }

    public String getCreateTime() {
        return createTime;
    }
}
