/*
 * Carries the outcome of a login: a result code plus the user's uid, nickname, token and real-name
 * details. The idCard and realName getters fall back to AccountHelper's default account whenever
 * TextHelper.isNotEmpty rejects the stored field. toString prints the raw fields, not those
 * fallback values.
 */
package com.ixtalor.sdk;

import com.ixtalor.core.util.TextHelper;
import com.ixtalor.sdk.data.db.AccountHelper;

public class AuthResult {

    private int code;
    //    用户uid
    private String uid;
    //    用户昵称
    private String nickname;
    //    用户token
    private String token;

    //    用户已填写的实名信息，为空时从本地账号信息中读取
    private String idCard;
    private String realName;

    /**
     * Leaves every string field null, so getUid, getNickname and getToken return null until they
     * are set.
     */
    public AuthResult() {
        this.code = 0;
    }

    /**
     * Sets every string to "" rather than null, so toString prints empty quotes instead of "null".
     */
    public AuthResult(int code) {
        this.code = code;
        this.uid = "";
        this.nickname = "";
        this.token = "";
        this.idCard = "";
        this.realName = "";
    }

    public int getCode() {
        return this.code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getUid() {
        return this.uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getIdCard() {
        // A value set here wins; otherwise the default account's id card is read on every call.
        return TextHelper.isNotEmpty(this.idCard) ? this.idCard : AccountHelper.getDefault().getIdCard();
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public String getRealName() {
        return TextHelper.isNotEmpty(this.realName) ? this.realName : AccountHelper.getDefault().getRealName();
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    @Override
    public String toString() {
        return "AuthResult{" +
                "code=" + code +
                ", uid='" + uid + '\'' +
                ", nickname='" + nickname + '\'' +
                ", token='" + token + '\'' +
                ", idCard='" + idCard + '\'' +
                ", realName='" + realName + '\'' +
                '}';
    }
}
