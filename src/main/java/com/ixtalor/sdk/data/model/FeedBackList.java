/*
 * Holds one feedback entry, and format turns the opinionList array of a server response into a
 * list of them. That list is wrapped in a ResultBody with the response code, message and time.
 * Entries can also pass between Android components as Parcelables. writeToParcel writes the five
 * fields in a fixed order and the Parcel constructor reads them back in that same order, so the
 * two must change together.
 */
package com.ixtalor.sdk.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixtalor.sdk.data.api.ResultBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈列表
 */
public class FeedBackList implements Parcelable {

    public int id;
    public String message;
    public String createtime;
    public int is_read;//是否已读 0未读  1已读
    public int status;

    /**
     * Private, so outside the class new entries come only from format or, through CREATOR, from a
     * Parcel.
     */
    private FeedBackList() {
    }

    /**
     * Reads id, message, createtime, is_read and status in exactly the order writeToParcel writes
     * them. Reordering either side shifts every later value into the wrong field.
     */
    protected FeedBackList(Parcel in) {
        id = in.readInt();
        message = in.readString();
        createtime = in.readString();
        is_read = in.readInt();
        status = in.readInt();
    }

    public static final Creator<FeedBackList> CREATOR = new Creator<FeedBackList>() {
        @Override
        public FeedBackList createFromParcel(Parcel in) {
            return new FeedBackList(in);
        }

        @Override
        public FeedBackList[] newArray(int size) {
            return new FeedBackList[size];
        }
    };

    /**
     * If data is an object without an opinionList array, contentList is null and the loop bound
     * becomes 0, so the result carries an empty, non-null list. A missing or non-object data
     * returns a body-less result instead. getJSONObject throws JSONException if an array element
     * is not an object.
     */
    public static ResultBody<List<FeedBackList>> format(String json) throws JSONException {
        JSONObject content = new JSONObject(json);
        int code = content.optInt("code");
        String msg = content.optString("msg");
        long time = content.optLong("time");
        if (content.has("data") && content.optJSONObject("data") != null) {
            JSONObject data = content.optJSONObject("data");
            JSONArray contentList = data != null ? data.optJSONArray("opinionList") : new JSONArray();
            List<FeedBackList> list = new ArrayList<>();
            for (int i = 0; i < (contentList != null ? contentList.length() : 0); i++) {
                JSONObject feedBackJson = contentList.getJSONObject(i);
                FeedBackList feedBack = new FeedBackList();
                feedBack.setId(feedBackJson.optInt("id"));
                feedBack.setMessage(feedBackJson.optString("message"));
                feedBack.setStatus(feedBackJson.optInt("status"));
                feedBack.setCreatetime(feedBackJson.optString("createtime"));
                feedBack.setIs_read(feedBackJson.optInt("is_read"));
                list.add(feedBack);
            }
            return ResultBody.create(list, code, msg, time);
        }
        return ResultBody.create(code, msg, time);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public int getIs_read() {
        return is_read;
    }

    public void setIs_read(int is_read) {
        this.is_read = is_read;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "FeedBackBean{" +
                "id=" + id +
                ", message='" + message + '\'' +
                ", createtime='" + createtime + '\'' +
                ", is_read=" + is_read +
                ", status=" + status +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(message);
        parcel.writeString(createtime);
        parcel.writeInt(is_read);
        parcel.writeInt(status);
    }
}
