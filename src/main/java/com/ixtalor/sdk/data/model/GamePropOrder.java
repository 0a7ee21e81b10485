/*
 * Models a game item order response: order number, amount, welfare ratio, balance, game icon, a
 * discount entry and two lists of payment methods. format reads the data object of a {code, msg,
 * time, data} response and maps each element of payList and payListExtend into a
 * PayMethodOptions.PayList. It returns the order in a ResultBody. Amounts stay strings exactly as
 * sent, so any arithmetic on them is up to callers.
 */
package com.ixtalor.sdk.data.model;

import com.ixtalor.sdk.data.api.ResultBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GamePropOrder {
    private AppDiscount appDiscount;

    private String gameIcon;//游戏ICON
    private String orderNumber;// 订单号
    private String money;// 订单数额
    private String welfare;// 福利比例
    private String balance;// 当前账户余额

    private List<PayMethodOptions.PayList> payList;//普通支付方式
    private List<PayMethodOptions.PayList> payListExtend;//扩展支付方式


    /**
     * Pairs a pay_extend_id with its value string from the response's app_discount object; format
     * sets both through the constructor.
     */
    public static class AppDiscount {
        private int payExtendId;
        private String value;

        public AppDiscount(int payExtendId, String value) {
            this.payExtendId = payExtendId;
            this.value = value;
        }

        public int getPayExtendId() {
            return payExtendId;
        }

        public void setPayExtendId(int payExtendId) {
            this.payExtendId = payExtendId;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }


    /**
     * Returns a body-less result when data is missing or not an object. Keys read with optString
     * fall back to "". balance and app_discount, however, are read with getString and
     * getJSONObject, so if either is absent a JSONException leaves format instead of a partial
     * order being returned.
     */
    public static ResultBody<GamePropOrder> format(String json) throws JSONException {
        JSONObject content = new JSONObject(json);
        int code = content.optInt("code");
        String msg = content.optString("msg");
        long time = content.optLong("time");
        if (content.has("data") && content.optJSONObject("data") != null) {
            JSONObject data = content.optJSONObject("data");
            GamePropOrder gamePropOrder =new GamePropOrder();
            gamePropOrder.setGameIcon(data.optString("game_icon"));
            gamePropOrder.setOrderNumber(data.optString("ordernumber"));
            gamePropOrder.setMoney(data.optString("money"));
            gamePropOrder.setWelfare(data.optString("welfare"));
            gamePropOrder.setBalance(data.getString("balance"));

            JSONObject appDiscountJson = data.getJSONObject("app_discount");
            int payExtendId = appDiscountJson.optInt("pay_extend_id");
            String value = appDiscountJson.optString("value");

            gamePropOrder.setAppDiscount(new AppDiscount(payExtendId, value));

            // Each entry becomes a PayList with pay_code, pay_code_name, pay_status and icon.
            // pay_status uses optBoolean, so a missing or unreadable value is false, while the
            // string "true" counts as true.
            List<PayMethodOptions.PayList> payList = new ArrayList<>();
            JSONArray payListJson = data.optJSONArray("payList");
            // getJSONObject throws JSONException if an element is not an object, which ends the
            // whole parse.
            for (int i = 0; i < payListJson.length(); i++) {
                JSONObject payJson = payListJson.getJSONObject(i);
                PayMethodOptions.PayList item = new PayMethodOptions.PayList();
                item.setPayCode(payJson.optString("pay_code"));
                item.setPayCodeName(payJson.optString("pay_code_name"));
                item.setPayStatus(payJson.optBoolean("pay_status"));
                item.setIcon(payJson.optString("icon"));
                payList.add(item);
            }
            gamePropOrder.setPayList(payList);

            // Built with the same mapping as payList but kept in its own list, so the extended
            // methods stay apart from the ordinary ones.
            List<PayMethodOptions.PayList> payListExtend = new ArrayList<>();
            JSONArray payListExtendJson = data.optJSONArray("payListExtend");
            for (int i = 0; i < payListExtendJson.length(); i++) {
                JSONObject payJson = payListExtendJson.getJSONObject(i);
                PayMethodOptions.PayList item = new PayMethodOptions.PayList();
                item.setPayCode(payJson.optString("pay_code"));
                item.setPayCodeName(payJson.optString("pay_code_name"));
                item.setPayStatus(payJson.optBoolean("pay_status"));
                item.setIcon(payJson.optString("icon"));
                payListExtend.add(item);
            }
            gamePropOrder.setPayListExtend(payListExtend);

            return ResultBody.create(gamePropOrder, code, msg, time);
        }
        return ResultBody.create(code, msg, time);
    }

    public AppDiscount getAppDiscount() {
        return appDiscount;
    }

    public void setAppDiscount(AppDiscount appDiscount) {
        this.appDiscount = appDiscount;
    }

    public String getGameIcon() {
        return gameIcon;
    }

    public void setGameIcon(String gameIcon) {
        this.gameIcon = gameIcon;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public List<PayMethodOptions.PayList> getPayList() {
        return payList;
    }

    public void setPayList(List<PayMethodOptions.PayList> payList) {
        this.payList = payList;
    }

    public List<PayMethodOptions.PayList> getPayListExtend() {
        return payListExtend;
    }

    public void setPayListExtend(List<PayMethodOptions.PayList> payListExtend) {
        this.payListExtend = payListExtend;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getWelfare() {
        return welfare;
    }

    public void setWelfare(String welfare) {
        this.welfare = welfare;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }
}
