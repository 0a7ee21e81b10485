/*
 * Parses the coupon list response into the server's usable count plus coupon rows, wrapped in a
 * ResultBody with the response's code, msg and time; each row's selected flag starts false and
 * only setSelected changes it.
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
 * 下单时可用的优惠券（getCouponList）. The selected flag is local state of the purchase screen.
 */
public class GameRechargeUseCoupon {

    private int id;
    private String amount;//抵扣金额
    private String name;
    private boolean selected;

    private GameRechargeUseCoupon() {
    }

    /**
     * Reads data.total (usable count) and data.list[] of {id, amount, name}. The list is never
     * null.
     */
    public static ResultBody<Pair<Integer, List<GameRechargeUseCoupon>>> format(String json) throws JSONException {
        JSONObject content = new JSONObject(json);
        int code = content.optInt("code");
        String msg = content.optString("msg");
        long time = content.optLong("time");
        JSONObject data = content.optJSONObject("data");
        // A missing data object yields a total of 0 and, below, an empty list, so callers still
        // get a non-null pair.
        int total = data != null ? data.optInt("total") : 0;
        JSONArray array = data != null ? data.optJSONArray("list") : null;
        List<GameRechargeUseCoupon> list = new ArrayList<>();
        for (int i = 0; i < (array != null ? array.length() : 0); i++) {
            // getJSONObject throws JSONException if an entry is not an object, which aborts the
            // whole parse rather than skipping the row.
            JSONObject item = array.getJSONObject(i);
            GameRechargeUseCoupon bean = new GameRechargeUseCoupon();
            bean.id = item.optInt("id");
            bean.amount = item.optString("amount");
            bean.name = item.optString("name");
            list.add(bean);
        }
        // The total comes from the server and is not checked against list.size().
        return ResultBody.create(Pair.create(total, list), code, msg, time);
    }

    public int getId() {
        return id;
    }

    public String getAmount() {
        return amount;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
