/*
 * Parses the welfare response into items of an image URL and a title. format creates each item
 * through the private constructor, sets both fields directly, and wraps the list with the response
 * code, message and time.
 */
package com.ixtalor.sdk.data.model;

import com.ixtalor.sdk.data.api.ResultBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 福利列表的一项（getWelfare）: an image URL and a title.
 */
public class WelfareList {

    private String image;
    private String title;

    private WelfareList() {
    }

    /**
     * Reads data.list[] of {image, title}. The list is never null: it is empty when "data" or
     * "list" is missing.
     */
    public static ResultBody<List<WelfareList>> format(String json) throws JSONException {
        JSONObject content = new JSONObject(json);
        int code = content.optInt("code");
        String msg = content.optString("msg");
        long time = content.optLong("time");
        JSONObject data = content.optJSONObject("data");
        JSONArray array = data != null ? data.optJSONArray("list") : null;
        List<WelfareList> list = new ArrayList<>();
        // The bound is 0 when data or list is missing, so no items are added. A non-object element
        // makes getJSONObject throw JSONException, failing the parse.
        for (int i = 0; i < (array != null ? array.length() : 0); i++) {
            JSONObject item = array.getJSONObject(i);
            WelfareList bean = new WelfareList();
            bean.image = item.optString("image");
            bean.title = item.optString("title");
            list.add(bean);
        }
        return ResultBody.create(list, code, msg, time);
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }
}
