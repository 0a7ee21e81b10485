/*
 * Parses the sub-account trade listing into rows of text fields (order number, game, server,
 * summary, spent amount, price, icon) and returns them with the server's total in a ResultBody
 * carrying code, msg and time. Objects are built only by format and are read-only afterwards.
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
 * 小号交易列表的一行（getTransactionBannerDetil）: a sub-account on sale, shown as text.
 */
public class GameTradeList {

    /**
     * Read with optInt, so a missing or non-numeric id becomes 0.
     */
    private int id;
    private String orderNumber;
    private String gameName;
    private String gameServer;//区服
    private String features;//简述
    private String payAmount;//累计消费
    private String price;
    private String icon;

    private GameTradeList() {
    }

    /**
     * Reads data.total and data.list[] of {id, ordernumber, game_name, game_server, features,
     * pay_amount, price, icon}. The list is never null.
     */
    public static ResultBody<Pair<Integer, List<GameTradeList>>> format(String json) throws JSONException {
        JSONObject content = new JSONObject(json);
        int code = content.optInt("code");
        String msg = content.optString("msg");
        long time = content.optLong("time");
        JSONObject data = content.optJSONObject("data");
        int total = data != null ? data.optInt("total") : 0;
        JSONArray array = data != null ? data.optJSONArray("list") : null;
        List<GameTradeList> list = new ArrayList<>();
        // The null check runs on each pass, so a missing list ends the loop at once and gives an
        // empty result.
        for (int i = 0; i < (array != null ? array.length() : 0); i++) {
            JSONObject item = array.getJSONObject(i);
            GameTradeList bean = new GameTradeList();
            bean.id = item.optInt("id");
            // The JSON key is ordernumber without an underscore, unlike game_name and the other
            // keys.
            bean.orderNumber = item.optString("ordernumber");
            bean.gameName = item.optString("game_name");
            bean.gameServer = item.optString("game_server");
            bean.features = item.optString("features");
            bean.payAmount = item.optString("pay_amount");
            // price and pay_amount stay strings, so the screen shows the server's own formatting;
            // nothing here parses them as numbers.
            bean.price = item.optString("price");
            bean.icon = item.optString("icon");
            list.add(bean);
        }
        return ResultBody.create(Pair.create(total, list), code, msg, time);
    }

    public int getId() {
        return id;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getGameName() {
        return gameName;
    }

    public String getGameServer() {
        return gameServer;
    }

    public String getFeatures() {
        return features;
    }

    public String getPayAmount() {
        return payAmount;
    }

    public String getPrice() {
        return price;
    }

    public String getIcon() {
        return icon;
    }
}
