/*
 * Parses the FAQ list response into rows of id and title, and carries one row to another screen as
 * a Parcelable. format creates each row through the private constructor and sets its fields
 * directly, since there are no setters. The Parcel constructor and writeToParcel must keep the
 * same order, id then title; otherwise a row read back gets mismatched values.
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
 * 常见问题列表的一行（getQuestion）, passed to the detail screen as a Parcelable.
 */
public class QuestionList implements Parcelable {

    private int id;
    private String title;

    private QuestionList() {
    }

    protected QuestionList(Parcel in) {
        // Reads in the order writeToParcel writes: the int id first, then the title string.
        id = in.readInt();
        title = in.readString();
    }

    public static final Creator<QuestionList> CREATOR = new Creator<QuestionList>() {
        @Override
        public QuestionList createFromParcel(Parcel in) {
            return new QuestionList(in);
        }

        @Override
        public QuestionList[] newArray(int size) {
            return new QuestionList[size];
        }
    };

    /**
     * Reads data.list[] of {id, title}. The list is never null: it is empty when "data" or "list"
     * is missing.
     */
    public static ResultBody<List<QuestionList>> format(String json) throws JSONException {
        JSONObject content = new JSONObject(json);
        int code = content.optInt("code");
        String msg = content.optString("msg");
        long time = content.optLong("time");
        JSONObject data = content.optJSONObject("data");
        JSONArray array = data != null ? data.optJSONArray("list") : null;
        List<QuestionList> list = new ArrayList<>();
        // With no array the bound is 0, so the loop is skipped and the empty list is returned.
        // getJSONObject throws JSONException when an element is not an object, which fails the
        // whole parse.
        for (int i = 0; i < (array != null ? array.length() : 0); i++) {
            JSONObject item = array.getJSONObject(i);
            QuestionList bean = new QuestionList();
            // optInt gives 0 for a missing or non-numeric id, and optString gives an empty string
            // for a missing title, so a row is never left with a null title.
            bean.id = item.optInt("id");
            bean.title = item.optString("title");
            list.add(bean);
        }
        return ResultBody.create(list, code, msg, time);
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(title);
    }
}
