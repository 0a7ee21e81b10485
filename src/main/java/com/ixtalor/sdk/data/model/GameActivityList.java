/*
 * Parses the game activity list and carries one row to other screens through Parcel. All six
 * fields are written to and read from the Parcel in one fixed order, and the object is read-only
 * once built.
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
 * 游戏活动列表的一行（getActivityList）, passed to the detail and rebate screens as a Parcelable.
 */
public class GameActivityList implements Parcelable {

    private int id;
    private String title;
    private int pidType;//返利方式 1自动
    private int btTypeId;//2、3 可申请返利
    private int gameId;
    private String gameName;

    private GameActivityList() {
    }

    /**
     * The order and types here are id, title, pidType, btTypeId, gameId, gameName. They must match
     * writeToParcel exactly, or every following field is read wrongly.
     */
    protected GameActivityList(Parcel in) {
        id = in.readInt();
        title = in.readString();
        pidType = in.readInt();
        btTypeId = in.readInt();
        gameId = in.readInt();
        gameName = in.readString();
    }

    public static final Creator<GameActivityList> CREATOR = new Creator<GameActivityList>() {
        @Override
        public GameActivityList createFromParcel(Parcel in) {
            return new GameActivityList(in);
        }

        @Override
        public GameActivityList[] newArray(int size) {
            return new GameActivityList[size];
        }
    };

    /**
     * Reads data.list[] of {id, title, pid_type, bt_type_id, game_id, game_name}. The list is
     * never null: it is empty when "data" or "list" is missing.
     */
    public static ResultBody<List<GameActivityList>> format(String json) throws JSONException {
        // Malformed JSON throws JSONException. No empty result is returned for it.
        JSONObject content = new JSONObject(json);
        int code = content.optInt("code");
        String msg = content.optString("msg");
        long time = content.optLong("time");
        // When data is missing or is not an object, the loop below runs zero times and an empty
        // list is returned.
        JSONObject data = content.optJSONObject("data");
        JSONArray array = data != null ? data.optJSONArray("list") : null;
        List<GameActivityList> list = new ArrayList<>();
        for (int i = 0; i < (array != null ? array.length() : 0); i++) {
            // A non-object element throws and ends the whole parse.
            JSONObject item = array.getJSONObject(i);
            GameActivityList bean = new GameActivityList();
            bean.id = item.optInt("id");
            bean.title = item.optString("title");
            // A missing or non-numeric value reads as 0, which matches neither value named in the
            // field comments.
            bean.pidType = item.optInt("pid_type");
            bean.btTypeId = item.optInt("bt_type_id");
            // The game is kept per row, so rows of one list may name different games.
            bean.gameId = item.optInt("game_id");
            bean.gameName = item.optString("game_name");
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

    public int getPidType() {
        return pidType;
    }

    public int getBtTypeId() {
        return btTypeId;
    }

    public int getGameId() {
        return gameId;
    }

    public String getGameName() {
        return gameName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Write order must stay in step with the Parcel constructor. Adding a field means adding
        // it at the same position on both sides.
        parcel.writeInt(id);
        parcel.writeString(title);
        parcel.writeInt(pidType);
        parcel.writeInt(btTypeId);
        parcel.writeInt(gameId);
        parcel.writeString(gameName);
    }
}
