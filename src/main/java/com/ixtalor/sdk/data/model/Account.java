/*
 * Builds the logged-in user's Account record from two sources. format parses a JSON server
 * response, and formatAppAuth reads the extras of an Intent; both wrap the record in a ResultBody
 * with the response code and message. format also passes the parsed record to
 * AccountHelper.getDefault().modifyAccount, but only when the code is 1, so parsing a successful
 * response has that side effect. The @Table and @Column annotations map each field to a column of
 * xian_tu_account. Several getters turn unset strings into "" so callers can test them without
 * null checks.
 */
package com.ixtalor.sdk.data.model;

import android.content.Intent;
import android.os.Bundle;

import com.ixtalor.core.db.annotation.Column;
import com.ixtalor.core.db.annotation.Table;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "xian_tu_account")
public class Account {
    @Column(name = "id", isId = true, autoGen = false)
    private int id;//用户ID
    @Column(name = "username")
    private String username;//用户名
    @Column(name = "email")
    private String email;//邮箱
    @Column(name = "mobile")
    private String mobile;//手机号码
    @Column(name = "score")
    private int score;//游戏积分
    @Column(name = "token")
    private String token;
    @Column(name = "nickname")
    private String nickname;//昵称
    @Column(name = "id_card")
    private String idCard;//身份证号码
    @Column(name = "real_name")
    private String realName;//真实姓名
    @Column(name = "portrait")
    private String portrait;//头像
    @Column(name = "promote_id")
    private int promoteId;//渠道ID
    @Column(name = "expires_in")
    private int expiresIn;
    @Column(name = "has_password")
    private int hasPassword;//是否有支付密码
    @Column(name = "is_password") //是否包含二次密码（1包含  0不包含）
    private int isPassword;
    @Column(name = "visitors") //游客状态 （1游客   0非游客）
    private int visitors;
    /**
     * Neither parser fills pi, so it stays null unless setPi is called.
     */
    @Column(name = "pi")
    private String pi;
    @Column(name = "is_report") //数据上传开关 1开（需要上报）0关（不需要上报）
    private int isReport = 1;//默认上报
    @Column(name = "id_card_status") //是否需要使用身份证
    private int idCardStatus;


    /**
     * Expects {code, msg, time, data:{userInfo:{...}, is_password, visitors}}. Missing keys fall
     * back to the org.json defaults, 0 for numbers and "" for strings. pi, isReport and
     * idCardStatus are never filled here. Throws JSONException when the text itself is not a JSON
     * object.
     */
    public static ResultBody<Account> format(String json) throws JSONException {
        JSONObject content = new JSONObject(json);
        int code = content.optInt("code");
        String msg = content.optString("msg");
        long time = content.optLong("time");
        // An Account is built only when data is a JSON object. A missing, null or non-object data
        // goes to the body-less result at the end, even for code 1, and modifyAccount is not
        // called.
        if (content.has("data") && content.optJSONObject("data") != null) {
            Account bean = new Account();
            JSONObject data = content.optJSONObject("data") != null ? content.optJSONObject("data") : new JSONObject();
            // With no userInfo, an empty object stands in, so every optX call below returns its
            // default; the result is an Account with id 0 and empty strings.
            JSONObject user = data != null && data.optJSONObject("userInfo") != null ? data.optJSONObject("userInfo") : new JSONObject();
            bean.setId(user != null ? user.optInt("id") : 0);
            bean.setUsername(user != null ? user.optString("username") : "");
            bean.setEmail(user != null ? user.optString("email") : "");
            bean.setMobile(user != null ? user.optString("mobile") : "");
            bean.setScore(user != null ? user.optInt("score") : 0);
            bean.setToken(user != null ? user.optString("token") : "");
            bean.setNickname(user != null ? user.optString("nickname") : "");
            bean.setIdCard(user != null ? user.optString("idcard") : "");
            bean.setRealName(user != null ? user.optString("realname") : "");
            bean.setPortrait(user != null ? user.optString("portrait") : "");
            bean.setPromoteId(user != null ? user.optInt("promote_id") : 0);
            bean.setExpiresIn(user != null ? user.optInt("expires_in") : 0);
            bean.setHasPassword(user != null ? user.optInt("has_password") : 0);
            // is_password and visitors sit in data itself, one level above userInfo.
            bean.setIsPassword(data != null ? data.optInt("is_password") : 0);
            bean.setVisitors(data != null ? data.optInt("visitors") : 0);
           // Only code 1 hands the record to modifyAccount; any other code returns the parsed
           // record without that call.
           if(code==1){
               AccountHelper.getDefault().modifyAccount(bean);
           }
            return ResultBody.create(bean, code, msg, time);
        }
        return ResultBody.create(code, msg, time);
    }

    /**
     * Reads the same user fields under the same keys format uses for userInfo, with 0 and "" as
     * defaults. With no extras, Bundle.EMPTY supplies every default, giving an Account with id 0
     * and result code 0. Unlike format, it reads no is_password, visitors or time, and never calls
     * modifyAccount.
     */
    public static ResultBody<Account> formatAppAuth(Intent intent) {
        Bundle bundle = intent.getExtras() != null ? intent.getExtras() : Bundle.EMPTY;
        Account bean = new Account();
        bean.setId(bundle.getInt("id", 0));
        bean.setUsername(bundle.getString("username", ""));
        bean.setEmail(bundle.getString("email", ""));
        bean.setMobile(bundle.getString("mobile", ""));
        bean.setScore(bundle.getInt("score", 0));
        bean.setToken(bundle.getString("token", ""));
        bean.setNickname(bundle.getString("nickname", ""));
        bean.setIdCard(bundle.getString("idcard", ""));
        bean.setRealName(bundle.getString("realname", ""));
        bean.setPortrait(bundle.getString("portrait", ""));
        bean.setPromoteId(bundle.getInt("promote_id", 0));
        bean.setExpiresIn(bundle.getInt("expires_in", 0));
        int code = bundle.getInt("code", 0);
        String msg = bundle.getString("msg", "");
        return ResultBody.create(bean, code, msg);
    }

    /**
     * Relies on getMobile turning an unset mobile into "", so an account parsed without one
     * reports false.
     */
    public boolean hasMobile() {
        return TextHelper.isNotEmpty(getMobile());
    }

    /**
     * Only the exact value 1 counts; 0, 2 or any other number gives false.
     */
    public boolean hasSecurityCode() {
        return getHasPassword() == 1;
    }

    /**
     * Both the id card number and the real name must be non-empty; either one alone gives false.
     */
    public boolean isRealNameAuth() {
        return TextHelper.isNotEmpty(getIdCard()) && TextHelper.isNotEmpty(getRealName());
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Hands back "" whenever TextHelper.isNotEmpty rejects the stored value. getToken, getIdCard,
     * getRealName and getPi follow the same pattern.
     */
    public String getMobile() {
        return TextHelper.isNotEmpty(mobile) ? mobile : "";
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getToken() {
        return TextHelper.isNotEmpty(token) ? token : "";
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getIdCard() {
        return TextHelper.isNotEmpty(idCard) ? idCard : "";
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public String getRealName() {
        return TextHelper.isNotEmpty(realName) ? realName : "";
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }

    public int getPromoteId() {
        return promoteId;
    }

    public void setPromoteId(int promoteId) {
        this.promoteId = promoteId;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }

    public int getHasPassword() {
        return hasPassword;
    }

    public void setHasPassword(int hasPassword) {
        this.hasPassword = hasPassword;
    }

    public int getIsPassword() {
        return isPassword;
    }

    public void setIsPassword(int isPassword) {
        this.isPassword = isPassword;
    }

    public int getVisitors() {
        return visitors;
    }

    public void setVisitors(int visitors) {
        this.visitors = visitors;
    }

    public String getPi() {
        return TextHelper.isNotEmpty(pi) ? pi : "";
    }

    public void setPi(String pi) {
        this.pi = pi;
    }

    public int getIsReport() {
        return isReport;
    }

    public void setIsReport(int isReport) {
        this.isReport = isReport;
    }

    public int getIdCardStatus() {
        return idCardStatus;
    }

    public void setIdCardStatus(int idCardStatus) {
        this.idCardStatus = idCardStatus;
    }



    /**
     * Prints the raw fields rather than the getters, so unset strings show as null here even where
     * their getter returns "".
     */
    @Override
    public String toString() {
        return "{" +
                "id=" + id +
                ", username='" + username + '\'' +
                ", email='" + email + '\'' +
                ", mobile='" + mobile + '\'' +
                ", score=" + score +
                ", token='" + token + '\'' +
                ", nickname='" + nickname + '\'' +
                ", idCard='" + idCard + '\'' +
                ", realName='" + realName + '\'' +
                ", portrait='" + portrait + '\'' +
                ", promoteId=" + promoteId +
                ", expiresIn=" + expiresIn +
                ", hasPassword=" + hasPassword +
                ", isPassword=" + isPassword +
                ", visitors=" + visitors +
                ", pi='" + pi + '\'' +
                ", isReport=" + isReport +
                ", idCardStatus=" + idCardStatus +
                '}';
    }
}
