/*
 * Parses the spend-order list response into read-only rows of order number, time, goods name,
 * amount and status, returned in a ResultBody with code, msg and time.
 */
package com.ixtalor.sdk.data.model;

import com.ixtalor.sdk.data.api.ResultBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 消费订单列表的一行（getSpendOrder）. Status: 0 待支付, 1 交易成功, 2 交易失败, 4 交易关闭.
 */
public class OrderList {

    private String orderNumber;
    /**
     * The format noted here is not checked; the string is kept as received.
     */
    private String createTime;//yyyy-MM-dd HH:mm:ss
    private String orderGoodsName;
    private String orderAmount;
    private int status;

    private OrderList() {
    }

    /**
     * Reads data.list[] of {ordernumber, createtime, goods_name, orderamount, status}. The list is
     * never null: it is empty when "data" or "list" is missing.
     */
    public static ResultBody<List<OrderList>> format(String json) throws JSONException {
        JSONObject content = new JSONObject(json);
        int code = content.optInt("code");
        String msg = content.optString("msg");
        long time = content.optLong("time");
        JSONObject data = content.optJSONObject("data");
        // optJSONArray also returns null when list holds a non-array value, which gives an empty
        // result in the same way.
        JSONArray array = data != null ? data.optJSONArray("list") : null;
        List<OrderList> list = new ArrayList<>();
        for (int i = 0; i < (array != null ? array.length() : 0); i++) {
            JSONObject item = array.getJSONObject(i);
            OrderList bean = new OrderList();
            bean.orderNumber = item.optString("ordernumber");
            bean.createTime = item.optString("createtime");
            // The JSON key goods_name feeds orderGoodsName; the names differ, so search by the key
            // when tracing this field.
            bean.orderGoodsName = item.optString("goods_name");
            bean.orderAmount = item.optString("orderamount");
            // A missing or non-numeric status reads as 0, the same value as a pending order in the
            // codes above.
            bean.status = item.optInt("status");
            list.add(bean);
        }
        return ResultBody.create(list, code, msg, time);
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getOrderGoodsName() {
        return orderGoodsName;
    }

    public String getOrderAmount() {
        return orderAmount;
    }

    public int getStatus() {
        return status;
    }
}
