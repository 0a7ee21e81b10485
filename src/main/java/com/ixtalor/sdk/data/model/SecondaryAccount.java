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
 * 小号: one sub-account of the logged-in user (getSubList). Passed between dialogs as a
 * Parcelable; the selected flag is local list state and is not parcelled.
 */
public class SecondaryAccount implements Parcelable {

    private int id;
    private String uid;//小号UID，登录时使用
    private int userId;//所属用户ID
    private String nickname;
    private int isDefault;//1 默认登录的小号
    private int status;//0 不可用
    /**
     * Local list state only: it is never read from JSON or written to the parcel, so an account
     * rebuilt from a parcel is always unselected.
     */
    private boolean selected;

    private SecondaryAccount() {
    }

    /**
     * Order must match writeToParcel exactly: id, uid, userId, nickname, isDefault, status. A new
     * field goes at the same position on both sides.
     */
    protected SecondaryAccount(Parcel in) {
        id = in.readInt();
        uid = in.readString();
        userId = in.readInt();
        nickname = in.readString();
        isDefault = in.readInt();
        status = in.readInt();
    }

    public static final Creator<SecondaryAccount> CREATOR = new Creator<SecondaryAccount>() {
        @Override
        public SecondaryAccount createFromParcel(Parcel in) {
            return new SecondaryAccount(in);
        }

        @Override
        public SecondaryAccount[] newArray(int size) {
            return new SecondaryAccount[size];
        }
    };

    /**
     * Reads data.list[] of {id, uid, user_id, nickname, is_default, status} and
     * data.first_userPlay (0 shows the tips popup of the list dialog). The list is never null: it
     * is empty when "data" or "list" is missing.
     */
    public static ResultBody<Pair<List<SecondaryAccount>, Integer>> format(String json) throws JSONException {
        JSONObject content = new JSONObject(json);
        int code = content.optInt("code");
        String msg = content.optString("msg");
        long time = content.optLong("time");
        JSONObject data = content.optJSONObject("data");
        JSONArray array = data != null ? data.optJSONArray("list") : null;
        List<SecondaryAccount> list = new ArrayList<>();
        for (int i = 0; i < (array != null ? array.length() : 0); i++) {
            JSONObject item = array.getJSONObject(i);
            SecondaryAccount bean = new SecondaryAccount();
            bean.id = item.optInt("id");
            bean.uid = item.optString("uid");
            bean.userId = item.optInt("user_id");
            bean.nickname = item.optString("nickname");
            // A missing is_default reads 0, so getDefaultAccount never returns that account. A
            // missing status also reads 0, which marks it unavailable.
            bean.isDefault = item.optInt("is_default");
            bean.status = item.optInt("status");
            list.add(bean);
        }
        // Without "data" the flag is 0, the same value that shows the tips popup.
        int firstUserPlay = data != null ? data.optInt("first_userPlay") : 0;
        return ResultBody.create(Pair.create(list, firstUserPlay), code, msg, time);
    }

    /**
     * The list for an adapter: a null list becomes an empty one.
     */
    public static List<SecondaryAccount> formatAccountList(List<SecondaryAccount> list) {
        // A non-null list is returned as is, not copied, so the adapter and the caller share it.
        return list != null ? list : new ArrayList<>();
    }

    /**
     * The first account with is_default 1, or null when there is none or the list is null.
     */
    public static SecondaryAccount getDefaultAccount(List<SecondaryAccount> list) {
        if (list == null) {
            return null;
        }
        // Only is_default == 1 counts. If several accounts are marked, the earliest in the list
        // wins.
        for (SecondaryAccount account : list) {
            if (account.getIsDefault() == 1) {
                return account;
            }
        }
        return null;
    }

    public int getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public int getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public int getIsDefault() {
        return isDefault;
    }

    /**
     * Changes only this object. Clearing the flag on the previous default is left to the caller.
     */
    public void setIsDefault(int isDefault) {
        this.isDefault = isDefault;
    }

    public int getStatus() {
        return status;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The nickname, which is the text a wheel picker shows for the account.
     */
    @Override
    public String toString() {
        return nickname;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(uid);
        parcel.writeInt(userId);
        parcel.writeString(nickname);
        parcel.writeInt(isDefault);
        parcel.writeInt(status);
    }
}
