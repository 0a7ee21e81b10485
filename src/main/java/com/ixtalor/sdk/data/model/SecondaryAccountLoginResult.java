/*
 * Parses the userPlayLogin response into one small-account record whose fields are mapped to
 * columns of the xian_tu_secondary_account table by the Table and Column annotations. format
 * builds the record and sets its fields directly, because the class has no setters; the getters
 * give read-only access to the result.
 */
package com.ixtalor.sdk.data.model;

import com.ixtalor.core.db.annotation.Column;
import com.ixtalor.core.db.annotation.Table;
import com.ixtalor.sdk.data.api.ResultBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The small account (小号) logged in through userPlayLogin; the chosen one is kept in the account
 * database.
 */
@Table(name = "xian_tu_secondary_account")
public class SecondaryAccountLoginResult {
    /**
     * uid is the column marked isId, with autoGen false, so the value stored for it is the one
     * format reads from the response.
     */
    @Column(name = "uid", isId = true, autoGen = false)
    private String uid;//小号ID
    @Column(name = "nickname")
    private String nickname;//小号昵称
    @Column(name = "user_play_token")
    private String userPlayToken;//小号令牌，交给游戏
    @Column(name = "id_card")
    private String idCard;//身份证号码
    @Column(name = "real_name")
    private String realName;//真实姓名
    @Column(name = "first_time")
    private long firstTime;//开服时间（秒）

    /**
     * Data is parsed whatever the code: code 1 carries the small account, code 2 (server not open
     * yet) carries first_time.
     */
    public static ResultBody<SecondaryAccountLoginResult> format(String json) throws JSONException {
        JSONObject content = new JSONObject(json);
        int code = content.optInt("code");
        String msg = content.optString("msg");
        long time = content.optLong("time");
        // The has check and the null check together send a data value that is absent, null or not
        // an object to the bare result below.
        if (content.has("data") && content.optJSONObject("data") != null) {
            JSONObject data = content.optJSONObject("data");
            SecondaryAccountLoginResult bean = new SecondaryAccountLoginResult();
            // optString leaves a missing key as an empty string, not null, so uid and the token
            // are never null once data exists; optLong leaves a missing first_time as 0.
            bean.uid = data.optString("uid");
            bean.nickname = data.optString("nickname");
            bean.userPlayToken = data.optString("user_play_token");
            bean.idCard = data.optString("idcard");
            bean.realName = data.optString("realname");
            bean.firstTime = data.optLong("first_time");
            return ResultBody.create(bean, code, msg, time);
        }
        // Without a data object the body is built from code, msg and time alone, with no account
        // record.
        return ResultBody.create(code, msg, time);
    }

    public String getUid() {
        return uid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getUserPlayToken() {
        return userPlayToken;
    }

    public String getIdCard() {
        return idCard;
    }

    public String getRealName() {
        return realName;
    }

    public long getFirstTime() {
        return firstTime;
    }
}
