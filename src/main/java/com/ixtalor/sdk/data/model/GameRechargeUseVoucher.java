/*
 * Parses the voucher list response into the server's usable count plus voucher rows holding an id
 * and a remaining balance, returned inside a ResultBody with code, msg and time; selection is kept
 * per row through setSelected.
 */
package com.ixtalor.sdk.data.model;

import android.util.Pair;

import com.ixtalor.sdk.data.api.ResultBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 下单时可用的代金券（getVouchersList）. The selected flag is local state of the purchase screen.
 */
public class GameRechargeUseVoucher {

    private int id;
    private String surplusBalance;//剩余金额
    private boolean selected;

    private GameRechargeUseVoucher() {
    }

    /**
     * Reads data.total (usable count) and data.list[] of {id, surplus_balance}. The list is never
     * null.
     */
    public static ResultBody<Pair<Integer, List<GameRechargeUseVoucher>>> format(String json) throws JSONException {
        JSONObject content = new JSONObject(json);
        int code = content.optInt("code");
        String msg = content.optString("msg");
        long time = content.optLong("time");
        JSONObject data = content.optJSONObject("data");
        // Without a data object both values fall back: the count to 0 and the list to empty.
        int total = data != null ? data.optInt("total") : 0;
        JSONArray array = data != null ? data.optJSONArray("list") : null;
        List<GameRechargeUseVoucher> list = new ArrayList<>();
        for (int i = 0; i < (array != null ? array.length() : 0); i++) {
            JSONObject item = array.getJSONObject(i);
            GameRechargeUseVoucher bean = new GameRechargeUseVoucher();
            bean.id = item.optInt("id");
            // The balance is kept as the server's text; a missing key reads as an empty string,
            // not null.
            bean.surplusBalance = item.optString("surplus_balance");
            list.add(bean);
        }
        // Pair.first is the reported total and Pair.second the parsed rows; the two are not
        // compared.
        return ResultBody.create(Pair.create(total, list), code, msg, time);
    }

    public int getId() {
        return id;
    }

    public String getSurplusBalance() {
        return surplusBalance;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
