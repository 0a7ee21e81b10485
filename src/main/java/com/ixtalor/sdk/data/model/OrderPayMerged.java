package com.ixtalor.sdk.data.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * One part of an order's payment (balance, voucher, coupon, discount or a third-party method)
 * with its amount; the parts are sent together as the "payList" of payOrderNew.
 */
public class OrderPayMerged {

    private String payCode;
    private String payAmount;
    /**
     * Left null for parts that are not a voucher or coupon.
     */
    private String id;//代金券、优惠券ID

    public OrderPayMerged() {
    }

    public static OrderPayMerged create(String payCode, String payAmount) {
        return create(payCode, payAmount, null);
    }

    public static OrderPayMerged create(String payCode, String payAmount, String id) {
        OrderPayMerged merged = new OrderPayMerged();
        merged.payCode = payCode;
        merged.payAmount = payAmount;
        merged.id = id;
        return merged;
    }

    /**
     * JSON array text of [{pay_code, pay_amount, id}], one entry per part; id is left out when
     * the part has none.
     */
    public static String toConverter(Map<String, OrderPayMerged> data) {
        // The map's keys are not written. Entries follow the map's iteration order, and an empty
        // map gives "[]".
        JSONArray array = new JSONArray();
        for (OrderPayMerged value : data.values()) {
            // Each entry is built from a HashMap, so the key order inside an object is not fixed.
            Map<String, String> item = new HashMap<>();
            item.put("pay_code", value.payCode);
            item.put("pay_amount", value.payAmount);
            if (value.id != null) {
                item.put("id", value.id);
            }
            array.put(new JSONObject(item));
        }
        return array.toString();
    }

    public void setPayCode(String payCode) {
        this.payCode = payCode;
    }

    public String getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(String payAmount) {
        this.payAmount = payAmount;
    }
}
