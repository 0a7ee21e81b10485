/*
 * Parses a game's coupon list together with a flag read from the same data object. The two come
 * back as a Pair: first the flag, second the rows. Only the claim status can change after parsing.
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
 * 游戏优惠券列表的一行（preferential）. is_receive: 0 未领取, 1 已领取 (set locally after a claim).
 */
public class GameDiscountList {

    private int id;
    private String amount;//面额
    private String threshold;//满多少可用
    private String name;
    private String range;//使用范围
    private String endTime;
    private String timeLimit;//活动时间，空则不显示
    private int isReceive;

    private GameDiscountList() {
    }

    /**
     * Reads data.is_more (1 shows the "open the app" button) and data.list[] of {id, amount,
     * threshold, name, range, endtime, time_limit, is_receive}. The list is never null.
     */
    public static ResultBody<Pair<Boolean, List<GameDiscountList>>> format(String json) throws JSONException {
        // Malformed JSON throws JSONException to the caller.
        JSONObject content = new JSONObject(json);
        int code = content.optInt("code");
        String msg = content.optString("msg");
        long time = content.optLong("time");
        JSONObject data = content.optJSONObject("data");
        // True only when is_more reads as 1. optInt also accepts the text "1", while 0, 2 or a
        // missing value give false, as does a missing data.
        boolean isMore = data != null && data.optInt("is_more") == 1;
        JSONArray array = data != null ? data.optJSONArray("list") : null;
        List<GameDiscountList> list = new ArrayList<>();
        // A missing data or list gives an empty list, while the flag is still read as above.
        for (int i = 0; i < (array != null ? array.length() : 0); i++) {
            // A non-object element throws, so no partial list is returned.
            JSONObject item = array.getJSONObject(i);
            GameDiscountList bean = new GameDiscountList();
            bean.id = item.optInt("id");
            bean.amount = item.optString("amount");
            bean.threshold = item.optString("threshold");
            bean.name = item.optString("name");
            bean.range = item.optString("range");
            bean.endTime = item.optString("endtime");
            // A missing time_limit becomes an empty string, the empty case the field comment
            // describes.
            bean.timeLimit = item.optString("time_limit");
            // A missing value reads as 0.
            bean.isReceive = item.optInt("is_receive");
            list.add(bean);
        }
        // Pair.create puts isMore in first and the list in second.
        return ResultBody.create(Pair.create(isMore, list), code, msg, time);
    }

    public int getId() {
        return id;
    }

    public String getAmount() {
        return amount;
    }

    public String getThreshold() {
        return threshold;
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

    public String getTimeLimit() {
        return timeLimit;
    }

    public int getIsReceive() {
        return isReceive;
    }

    /**
     * Changes only this object in memory. Nothing is sent to the server from here.
     */
    public void setIsReceive(int isReceive) {
        this.isReceive = isReceive;
    }
}
