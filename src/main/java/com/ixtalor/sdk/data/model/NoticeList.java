/*
 * Parses the notice list response into rows of id, title, time and read flag, and makes each row
 * Parcelable so it can travel between screens. The parcel constructor reads the fields in the same
 * order that writeToParcel writes them, and setIs_read lets the local copy change after the list
 * was loaded.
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
 * 公告消息列表的一行（getMessageList）. Passed to the detail screen as a Parcelable; the read flag is changed locally when the
 * row is opened.
 */
public class NoticeList implements Parcelable {

    private int id;
    private String title;
    private String createtime;
    private int is_read;//是否已读 0未读  1已读

    private NoticeList() {
    }

    /**
     * Field order here must match writeToParcel: int id, string title, string createtime, int
     * is_read; reordering one side corrupts every field after it.
     */
    protected NoticeList(Parcel in) {
        id = in.readInt();
        title = in.readString();
        createtime = in.readString();
        is_read = in.readInt();
    }

    /**
     * Required by Parcelable; Android uses this field to rebuild single rows and arrays of rows
     * from a Parcel.
     */
    public static final Creator<NoticeList> CREATOR = new Creator<NoticeList>() {
        @Override
        public NoticeList createFromParcel(Parcel in) {
            return new NoticeList(in);
        }

        @Override
        public NoticeList[] newArray(int size) {
            return new NoticeList[size];
        }
    };

    /**
     * Reads data.list[] of {id, title, createtime, is_read}. The list is never null: it is empty
     * when "data" or "list" is missing.
     */
    public static ResultBody<List<NoticeList>> format(String json) throws JSONException {
        JSONObject content = new JSONObject(json);
        int code = content.optInt("code");
        String msg = content.optString("msg");
        long time = content.optLong("time");
        JSONObject data = content.optJSONObject("data");
        // optJSONArray also returns null when list holds something other than an array, and the
        // loop treats that as zero entries.
        JSONArray array = data != null ? data.optJSONArray("list") : null;
        List<NoticeList> list = new ArrayList<>();
        for (int i = 0; i < (array != null ? array.length() : 0); i++) {
            JSONObject item = array.getJSONObject(i);
            NoticeList bean = new NoticeList();
            bean.id = item.optInt("id");
            bean.title = item.optString("title");
            bean.createtime = item.optString("createtime");
            // A missing is_read reads as 0, so such a row counts as unread.
            bean.is_read = item.optInt("is_read");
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

    public String getCreatetime() {
        return createtime;
    }

    public int getIs_read() {
        return is_read;
    }

    public void setIs_read(int is_read) {
        this.is_read = is_read;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(title);
        parcel.writeString(createtime);
        parcel.writeInt(is_read);
    }
}
