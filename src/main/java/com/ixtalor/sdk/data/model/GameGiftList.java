/*
 * Parses a game's gift list together with a total count and carries one gift to the detail screen
 * through Parcel. The format method returns a Pair: first the total, second the rows. The Parcel
 * constructor and writeToParcel handle all eleven fields in one fixed order. Only the claim status
 * and the key can change after parsing.
 */
package com.ixtalor.sdk.data.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.ixtalor.sdk.data.api.ResultBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏礼包列表的一行（getGiftList）, passed to the detail screen as a Parcelable. gift_status: 0
 * 未领取, 1 已领取; status and key are set locally after a claim.
 */
public class GameGiftList implements Parcelable {

    private int id;
    private String icon;
    private int giftStatus;
    private String name;
    private String content;
    private String key;//礼包码
    private int num;//剩余数量
    private String gameName;
    private String instructions;//使用说明
    private String startTime;
    private String endTime;

    private GameGiftList() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, icon, giftStatus, name, content, key,
     * num, gameName, instructions, startTime, endTime. A change on one side alone shifts every
     * later field.
     */
    protected GameGiftList(Parcel in) {
        id = in.readInt();
        icon = in.readString();
        giftStatus = in.readInt();
        name = in.readString();
        content = in.readString();
        key = in.readString();
        num = in.readInt();
        gameName = in.readString();
        instructions = in.readString();
        startTime = in.readString();
        endTime = in.readString();
    }

    public static final Creator<GameGiftList> CREATOR = new Creator<GameGiftList>() {
        @Override
        public GameGiftList createFromParcel(Parcel in) {
            return new GameGiftList(in);
        }

        @Override
        public GameGiftList[] newArray(int size) {
            return new GameGiftList[size];
        }
    };

    /**
     * Reads data.total and data.list[] of {id, icon, gift_status, name, content, key, num,
     * game_name, instructions, starttime, endtime}. The list is never null.
     */
    public static ResultBody<Pair<Integer, List<GameGiftList>>> format(String json) throws JSONException {
        // Malformed JSON throws JSONException. No empty result is returned for it.
        JSONObject content = new JSONObject(json);
        int code = content.optInt("code");
        String msg = content.optString("msg");
        long time = content.optLong("time");
        JSONObject data = content.optJSONObject("data");
        // Total is taken as sent and never compared with the list, so a total of 25 with 10 rows
        // is kept as 25 and 10. A missing data gives 0.
        int total = data != null ? data.optInt("total") : 0;
        JSONArray array = data != null ? data.optJSONArray("list") : null;
        List<GameGiftList> list = new ArrayList<>();
        // A missing data or list gives zero iterations and an empty list.
        for (int i = 0; i < (array != null ? array.length() : 0); i++) {
            // A non-object element throws and ends the whole parse.
            JSONObject item = array.getJSONObject(i);
            GameGiftList bean = new GameGiftList();
            bean.id = item.optInt("id");
            bean.icon = item.optString("icon");
            // A missing or non-numeric status reads as 0.
            bean.giftStatus = item.optInt("gift_status");
            bean.name = item.optString("name");
            bean.content = item.optString("content");
            // A missing key gives an empty string, not null.
            bean.key = item.optString("key");
            // A missing count reads as 0, and a count the server sends is not changed here when a
            // gift is claimed.
            bean.num = item.optInt("num");
            bean.gameName = item.optString("game_name");
            bean.instructions = item.optString("instructions");
            bean.startTime = item.optString("starttime");
            bean.endTime = item.optString("endtime");
            list.add(bean);
        }
        // Pair.create puts total first and the list second.
        return ResultBody.create(Pair.create(total, list), code, msg, time);
    }

    public int getId() {
        return id;
    }

    public String getIcon() {
        return icon;
    }

    public int getGiftStatus() {
        return giftStatus;
    }

    /**
     * Changes only this object. A copy already passed through a Parcel keeps the status it had
     * when written.
     */
    public void setGiftStatus(int giftStatus) {
        this.giftStatus = giftStatus;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public String getKey() {
        return key;
    }

    /**
     * Stores the key given, null included. A null key is written to a Parcel and read back as
     * null.
     */
    public void setKey(String key) {
        this.key = key;
    }

    public int getNum() {
        return num;
    }

    public String getGameName() {
        return gameName;
    }

    public String getInstructions() {
        return instructions;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0 is returned.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This order must match the Parcel constructor field for field, and int and String writes
        // must stay at the same positions.
        parcel.writeInt(id);
        parcel.writeString(icon);
        parcel.writeInt(giftStatus);
        parcel.writeString(name);
        parcel.writeString(content);
        parcel.writeString(key);
        parcel.writeInt(num);
        parcel.writeString(gameName);
        parcel.writeString(instructions);
        parcel.writeString(startTime);
        parcel.writeString(endTime);
    }
}
