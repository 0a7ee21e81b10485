/*
 * Keeps the signed-in account, its login history and a secondary account in a local SQLite
 * database, plus one preference flag. The Account and SecondaryAccountLoginResult tables hold at
 * most one row, because each save deletes the existing rows first. Every database step runs
 * through the shared pool executor and first recreates dbManager if the constructor failed to open
 * it. The many getters each re-query the single stored Account and read one field from it. Writes
 * are fire-and-forget except save, which reports its outcome through a callable.
 */
package com.ixtalor.sdk.data.db;

import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.db.DbManager;
import com.ixtalor.core.db.DbManagerImpl;
import com.ixtalor.core.db.Selector;
import com.ixtalor.core.db.sqlite.WhereBuilder;
import com.ixtalor.core.ex.DbException;
import com.ixtalor.core.provider.ApplicationProvider;
import com.ixtalor.core.util.KeyValue;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.PreferencesHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.sdk.data.model.Account;
import com.ixtalor.sdk.data.model.LoginRecord;
import com.ixtalor.sdk.data.model.SecondaryAccountLoginResult;
import com.ixtalor.sdk.ui.auth.AuthType;

import java.util.List;

public class AccountHelper {

    /**
     * With version 1 and an upgrade listener that drops the database, raising the version wipes
     * the stored accounts and login records instead of migrating them.
     */
    private static final String DB_NAME = "xian_tu_account.db";
    private static final String KEY_PI_REPORT_STATUS = "pi_report_status";

    /**
     * Null when the constructor's create threw; each operation below recreates it on the pool
     * thread before use.
     */
    private DbManager dbManager;

    private static volatile AccountHelper manager = null;

    private AccountHelper() {
        try {
            dbManager = create();
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * Double-checked locking on the volatile field means only one instance, and so only one
     * DbManager, is created across threads.
     */
    public static AccountHelper getDefault() {
        if (manager == null) {
            synchronized (AccountHelper.class) {
                if (manager == null) {
                    manager = new AccountHelper();
                }
            }
        }
        return manager;
    }

    private DbManager create() throws DbException {
        // Write-ahead logging is enabled on every open so reads can run alongside a write; any
        // version change drops the database.
        return DbManagerImpl.getInstance(new DbManager.DaoConfig()
                .setDbName(DB_NAME)
                .setDbVersion(1)
                .setDbOpenListener(db -> {
                    // 开启WAL
                    db.getDatabase().enableWriteAheadLogging();
                })
                .setDbUpgradeListener((db, oldVersion, newVersion) -> {
                    try {
                        db.dropDb();
                    } catch (DbException e) {
                        LogUtil.e(e.getMessage(), e);
                    }
                }));
    }

    /**
     * Replaces the stored account by deleting every Account row, saving the new one, then saving a
     * LoginRecord for it tagged with type.name(). callable receives true after both writes or
     * false on DbException, and is called from the pool thread, not the caller's.
     */
    public void save(Account account, String currentLoginAccount, AuthType type, Callback.Callable<Boolean> callable) {
        ApplicationProvider.getDefaultPoolExecutor().execute(() -> {
            try {
                if (dbManager == null) {
                    dbManager = getDefault().create();
                }
                List<Account> all = dbManager.findAll(Account.class);
                if (all != null && all.size() > 0) {
                    dbManager.delete(Account.class);
                }
                dbManager.saveOrUpdate(account);
                // The login record, tagged with the auth type name, replaces the account's earlier
                // one, so the history lists each account once.
                dbManager.saveOrUpdate(LoginRecord.create(account.getId(), currentLoginAccount, type.name()));
                if (callable != null) {
                    callable.call(true);
                }
            } catch (DbException e) {
                if (callable != null) {
                    callable.call(false);
                }
                LogUtil.e(e.getMessage());
            }
        });
    }

    /**
     * Returns the first Account row or null, taken from the value the pool executor hands back;
     * every getter below repeats this query, so each call is a database read.
     */
    public Account getAccount() {
        return ApplicationProvider.getDefaultPoolExecutor().execute(() -> {
            if (dbManager == null) {
                dbManager = getDefault().create();
            }
            List<Account> all = dbManager.findAll(Account.class);
            if (all != null && all.size() > 0) {
                return all.get(0);
            }
            return null;
        });
    }

    public void clearAccount() {
        ApplicationProvider.getDefaultPoolExecutor().execute(() -> {
            try {
                if (dbManager == null) {
                    dbManager = getDefault().create();
                }
                dbManager.delete(Account.class);
            } catch (DbException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Passing null to findLoginRecordByType skips the auth_type filter and returns every record.
     */
    public List<LoginRecord> getLoginRecord() {
        return findLoginRecordByType(null);
    }

    public List<LoginRecord> findLoginRecordByType(AuthType type) {
        return ApplicationProvider.getDefaultPoolExecutor().execute(() -> {
            if (dbManager == null) {
                dbManager = getDefault().create();
            }

            // Sorted on time_millis with the flag true, which requests descending order so the
            // newest login comes first; a non-null type adds auth_type = type.name(), matching the
            // tag save stores.
            Selector<LoginRecord> selector = dbManager.selector(LoginRecord.class).orderBy("time_millis", true);
            if (type == null) {
                return selector.findAll();
            }
            return selector.where(WhereBuilder.b("auth_type", "=", type.name())).findAll();
        });
    }

    /**
     * True when the stored account has a non-empty token; getToken returns an empty string, not
     * null, when there is none.
     */
    public boolean isAuthToken() {
        String token = "";
        if (getToken() != null) {
            token = getToken();
        }
        return TextHelper.isNotEmpty(token);
    }

    /**
     * Like the string getters after it, this returns an empty string when no account is stored or
     * the field is empty.
     */
    public String getToken() {
        Account account = getAccount();
        if (account != null && TextHelper.isNotEmpty(account.getToken())) {
            return account.getToken();
        }
        return "";
    }

    public String getPi() {
        Account account = getAccount();
        if (account != null && TextHelper.isNotEmpty(account.getPi())) {
            return account.getPi();
        }
        return "";
    }

    public String getIdCard() {
        Account account = getAccount();
        if (account != null && TextHelper.isNotEmpty(account.getIdCard())) {
            return account.getIdCard();
        }
        return "";
    }

    public String getRealName() {
        Account account = getAccount();
        if (account != null && TextHelper.isNotEmpty(account.getRealName())) {
            return account.getRealName();
        }
        return "";
    }

    public String getNickname() {
        Account account = getAccount();
        if (account != null && TextHelper.isNotEmpty(account.getNickname())) {
            return account.getNickname();
        }
        return "";
    }

    public String getUsername() {
        Account account = getAccount();
        if (account != null && TextHelper.isNotEmpty(account.getUsername())) {
            return account.getUsername();
        }
        return "";
    }

    public String getAvatar() {
        Account account = getAccount();
        if (account != null && TextHelper.isNotEmpty(account.getPortrait())) {
            return account.getPortrait();
        }
        return "";
    }

    /**
     * Gives 0 when no account is stored.
     */
    public int getIdCardStatus() {
        Account account = getAccount();
        return account != null ? account.getIdCardStatus() : 0;
    }

    /**
     * Id card and real name must both be non-empty; either one alone counts as not verified.
     */
    public boolean isRealNameAuth() {
        Account account = getAccount();
        return account != null && TextHelper.isNotEmpty(account.getIdCard()) && TextHelper.isNotEmpty(account.getRealName());
    }

    /**
     * Unlike the other string getters, the stored mobile is returned without an emptiness check;
     * only a missing account maps to an empty string.
     */
    public String getMobile() {
        Account account = getAccount();
        return account != null ? account.getMobile() : "";
    }

    public boolean hasMobile() {
        Account account = getAccount();
        return account != null && TextHelper.isNotEmpty(account.getMobile());
    }

    /**
     * This flag lives in preferences, apart from the is_report column that modifyIsReport writes;
     * this class reads and writes the two separately.
     */
    public void setPiReport(boolean isReport) {
        PreferencesHelper.getDefault().put(KEY_PI_REPORT_STATUS, isReport);
    }

    public boolean isReport() {
        return PreferencesHelper.getDefault().getBoolean(KEY_PI_REPORT_STATUS, false);
    }

    /**
     * True only when has_password equals 1; any other value, or no stored account, gives false.
     */
    public boolean hasSecurityCode() {
        Account account = getAccount();
        return account != null && account.getHasPassword() == 1;
    }

    /**
     * The KeyValue keys here and below are Account column names passed straight to the update.
     */
    public void modifyMobile(String mobile) {
        modifyAccount(new KeyValue("mobile", mobile));
    }

    public void modifyRealName(String name, String idCard) {
        modifyAccount(new KeyValue("real_name", name), new KeyValue("id_card", idCard));
    }

    public void modifyPi(String pi) {
        modifyAccount(new KeyValue("pi", pi));
    }

    public void modifyIsReport(int report) {
        modifyAccount(new KeyValue("is_report", report));
    }



    /**
     * Copies eleven profile columns from account onto the stored row; token, pi and the id card
     * status are not among them, so those stored values survive the refresh.
     */
    public void modifyAccount(Account account) {
        modifyAccount(
                new KeyValue("username", account.getUsername()),
                new KeyValue("email", account.getEmail()),
                new KeyValue("mobile", account.getMobile()),
                new KeyValue("score", account.getScore()),
                new KeyValue("nickname", account.getNickname()),
                new KeyValue("real_name", account.getRealName()),
                new KeyValue("id_card", account.getIdCard()),
                new KeyValue("portrait", account.getPortrait()),
                new KeyValue("promote_id", account.getPromoteId()),
                new KeyValue("expires_in", account.getExpiresIn()),
                new KeyValue("has_password", account.getHasPassword()));
    }

    /**
     * Only the row whose id matches the first stored Account is updated; with no account it logs
     * and writes nothing, and a DbException is only logged.
     */
    public void modifyAccount(KeyValue... keyValue) {
        ApplicationProvider.getDefaultPoolExecutor().execute(() -> {
            try {
                if (dbManager == null) {
                    dbManager = getDefault().create();
                }
                Account first = dbManager.findFirst(Account.class);
                if (first != null) {
                    dbManager.update(Account.class, WhereBuilder.b("id", "=", first.getId()), keyValue);
                } else {
                    LogUtil.e("更新本地数据库账户信息失败，未获取到当前登录账户信息。");
                }
            } catch (DbException e) {
                LogUtil.e(e.getMessage());
            }
        });
    }

    //保存副账号
    public void saveSecondaryAccount(SecondaryAccountLoginResult account) {
        // Follows the same single-row rule as save: existing secondary accounts are deleted before
        // the new one is stored, and failures are only printed.
        ApplicationProvider.getDefaultPoolExecutor().execute(() -> {
            try {
                if (dbManager == null) {
                    dbManager = getDefault().create();
                }
                List<SecondaryAccountLoginResult> results = dbManager.findAll(SecondaryAccountLoginResult.class);
                if (results != null && results.size() > 0) {
                    dbManager.delete(SecondaryAccountLoginResult.class);
                }
                dbManager.saveOrUpdate(account);
            } catch (DbException e) {
                e.printStackTrace();
            }
        });
    }

    //返回本地保存的副账号
    public SecondaryAccountLoginResult getSecondaryAccount() {
        // Returns the first secondary account row, or null when the table is empty.
        return ApplicationProvider.getDefaultPoolExecutor().execute(() -> {
            if (dbManager == null) {
                dbManager = getDefault().create();
            }
            List<SecondaryAccountLoginResult> results = dbManager.findAll(SecondaryAccountLoginResult.class);
            if (results != null && results.size() > 0) {
                return results.get(0);
            } else {
                return null;
            }
        });
    }

    /**
     * The secondary-account getters return an empty string when none is stored or the field is
     * empty.
     */
    public String getSecondaryAccountNickname() {
        SecondaryAccountLoginResult account = getSecondaryAccount();
        return account != null && TextHelper.isNotEmpty(account.getNickname()) ? account.getNickname() : "";
    }

    public String getUid() {
        SecondaryAccountLoginResult account = getSecondaryAccount();
        return account != null && TextHelper.isNotEmpty(account.getUid()) ? account.getUid() : "";
    }

    public String getUserPlayToken() {
        SecondaryAccountLoginResult account = getSecondaryAccount();
        return account != null && TextHelper.isNotEmpty(account.getUserPlayToken()) ? account.getUserPlayToken() : "";
    }

    /**
     * Clears only the secondary account; the main account and the login records stay.
     */
    public void clearSecondaryAccount() {
        ApplicationProvider.getDefaultPoolExecutor().execute(() -> {
            try {
                if (dbManager == null) {
                    dbManager = getDefault().create();
                }
                dbManager.delete(SecondaryAccountLoginResult.class);
            } catch (DbException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Deletes the login record whose id column equals id; an id with no match leaves the table
     * unchanged.
     */
    public void deleteRecordsById(int id) {
        ApplicationProvider.getDefaultPoolExecutor().execute(() -> {
            try {
                if (dbManager == null) {
                    dbManager = getDefault().create();
                }
                dbManager.delete(LoginRecord.class, WhereBuilder.b("id", "=", id));
            } catch (DbException e) {
                e.printStackTrace();
            }
        });
    }
}
