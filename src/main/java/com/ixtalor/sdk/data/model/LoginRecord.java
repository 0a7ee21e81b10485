package com.ixtalor.sdk.data.model;

import com.ixtalor.core.db.annotation.Column;
import com.ixtalor.core.db.annotation.Table;

/**
 * One past login, kept in the account database for the login screens' history list.
 */
@Table(name = "xian_tu_login_record")
public class LoginRecord {
    /**
     * autoGen is false, so the id must be set before saving. create sets it to the account id.
     */
    @Column(name = "id", isId = true, autoGen = false)
    private int id;
    @Column(name = "account_id")
    private int accountId;//用户ID
    @Column(name = "account")
    private String account;//登录时输入的账号或手机号
    @Column(name = "auth_type")
    private String authType;//AuthType.name()
    @Column(name = "time_millis")
    private long timeMillis;//登录时间

    private LoginRecord() {
    }

    /**
     * A new record stamped with the current time, keyed by the account's id, so it replaces that
     * account's earlier record when it is saved.
     */
    public static LoginRecord create(int accountId, String account, String authTypeName) {
        LoginRecord record = new LoginRecord();
        record.id = accountId;
        record.accountId = accountId;
        record.account = account;
        record.authType = authTypeName;
        // Wall-clock epoch milliseconds taken when the record is created, not when it is saved.
        record.timeMillis = System.currentTimeMillis();
        return record;
    }

    public int getId() {
        return id;
    }

    public String getAccount() {
        return account;
    }
}
