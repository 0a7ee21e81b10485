/*
 * Parses the FAQ category response into entries of id and typename, and hands one entry to the
 * question list as a Parcelable. format fills each entry through the private constructor, because
 * the fields have no setters. The Parcel constructor and writeToParcel share one field order, int
 * id then typename; changing either without the other corrupts the entry on the receiving side.
 */
package com.ixtalor.sdk.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixtalor.sdk.data.api.ResultBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 常见问题分类（getQuestionType）, passed to the question list as a Parcelable.
 */
public class QuestionTypeList implements Parcelable {

    private int id;
    private String typename;

    private QuestionTypeList() {
    }

    protected QuestionTypeList(Parcel in) {
        // Same order as writeToParcel: id, then typename.
        id = in.readInt();
        typename = in.readString();
    }

    public static final Creator<QuestionTypeList> CREATOR = new Creator<QuestionTypeList>() {
        @Override
        public QuestionTypeList createFromParcel(Parcel in) {
            return new QuestionTypeList(in);
        }

        @Override
        public QuestionTypeList[] newArray(int size) {
            return new QuestionTypeList[size];
        }
    };

    /**
     * Reads data.list[] of {id, typename}. The list is never null: it is empty when "data" or "list"
     * is missing.
     */
    public static ResultBody<List<QuestionTypeList>> format(String json) throws JSONException {
        JSONObject content = new JSONObject(json);
        int code = content.optInt("code");
        String msg = content.optString("msg");
        long time = content.optLong("time");
        JSONObject data = content.optJSONObject("data");
        JSONArray array = data != null ? data.optJSONArray("list") : null;
        List<QuestionTypeList> list = new ArrayList<>();
        // The bound is 0 when data or list is absent, so no entries are added. A non-object
        // element makes getJSONObject throw JSONException, and the whole response fails.
        for (int i = 0; i < (array != null ? array.length() : 0); i++) {
            JSONObject item = array.getJSONObject(i);
            QuestionTypeList bean = new QuestionTypeList();
            // Missing keys do not throw: the id becomes 0 and typename an empty string, which the
            // list shows as a blank category name.
            bean.id = item.optInt("id");
            bean.typename = item.optString("typename");
            list.add(bean);
        }
        return ResultBody.create(list, code, msg, time);
    }

    public int getId() {
        return id;
    }

    public String getTypename() {
        return typename;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(typename);
    }
}
