/*
 * Holds six counters from a discount summary response, filled by format from the data object.
 * Unlike the other parsers here, it reads no time and passes only the body, code and message to
 * ResultBody.create.
 */
package com.ixtalor.sdk.data.model;

import com.ixtalor.sdk.data.api.ResultBody;

import org.json.JSONException;
import org.json.JSONObject;

public class GameDiscountCount {

    private int giftTotal;//礼包总数
    private int giftAlreadyTotal;//已领礼包
    private int activityTotal;//活动
    private int tradingTotal;//小号交易
    private int couponTotal;//可用代金券
    private int couponAlreadyTotal;//已领优惠券


    /**
     * Returns a result with a GameDiscountCount only when data is a JSON object; otherwise the
     * result carries just code and msg. Any counter absent or non-numeric in data comes out as 0.
     * For example, data {"gift_total":5} yields giftTotal 5 and the other five counters 0. Throws
     * JSONException when the text is not a JSON object.
     */
    public static ResultBody<GameDiscountCount> format(String json) throws JSONException {
        JSONObject content = new JSONObject(json);
        int code = content.optInt("code");
        String msg = content.optString("msg");
        if (content.has("data") && content.optJSONObject("data") != null) {
            JSONObject data = content.optJSONObject("data");
            GameDiscountCount discount = new GameDiscountCount();
            discount.setGiftTotal(data != null ? data.optInt("gift_total") : 0);
            discount.setGiftAlreadyTotal(data != null ? data.optInt("gift_already_total") : 0);
            discount.setActivityTotal(data != null ? data.optInt("ctivity_total") : 0);
            discount.setTradingTotal(data != null ? data.optInt("trading_total") : 0);
            discount.setCouponTotal(data != null ? data.optInt("coupon_total") : 0);
            discount.setCouponAlreadyTotal(data != null ? data.optInt("coupon_already_total") : 0);
            return ResultBody.create(discount, code, msg);
        }
        return ResultBody.create(code, msg);
    }

    public int getGiftTotal() {
        return giftTotal;
    }

    public void setGiftTotal(int giftTotal) {
        this.giftTotal = giftTotal;
    }

    public int getGiftAlreadyTotal() {
        return giftAlreadyTotal;
    }

    public void setGiftAlreadyTotal(int giftAlreadyTotal) {
        this.giftAlreadyTotal = giftAlreadyTotal;
    }

    public int getActivityTotal() {
        return activityTotal;
    }

    public void setActivityTotal(int activityTotal) {
        this.activityTotal = activityTotal;
    }

    public int getTradingTotal() {
        return tradingTotal;
    }

    public void setTradingTotal(int tradingTotal) {
        this.tradingTotal = tradingTotal;
    }

    public int getCouponTotal() {
        return couponTotal;
    }

    public void setCouponTotal(int couponTotal) {
        this.couponTotal = couponTotal;
    }

    public int getCouponAlreadyTotal() {
        return couponAlreadyTotal;
    }

    public void setCouponAlreadyTotal(int couponAlreadyTotal) {
        this.couponAlreadyTotal = couponAlreadyTotal;
    }
}
