package com.ixtalor.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The stand-in's login flow after the account itself, all in memory; NOT the real service. It
 * keeps each user's small accounts (小号) and answers getSubList, userPlayRegister, userPlayLogin
 * (code 2 while the server is not open yet), loginLayer and userPlayTransfer; then
 * newRealname_find (with {@link RealNameApi}'s settings), setPassword, forgetCode and
 * forgetPasswordNew, setUserPlayInfo, getUserLogintimeSum and getGameNotice.
 */
public final class LoginApi {

    /** One small account: a game account under a user. */
    public static final class SmallAccount {
        public int id;
        public String uid = "";
        public int userId;
        public String nickname = "";
        /** 1 for the account that logs in by itself. */
        public int isDefault;
        /** The play token of its last userPlayLogin; empty before. */
        public String playToken = "";

        /** One item of getSubList's data.list, as SecondaryAccount.format reads it. */
        JSONObject toJson() throws Exception {
            return new JSONObject()
                    .put("id", id)
                    .put("uid", uid)
                    .put("user_id", userId)
                    .put("nickname", nickname)
                    .put("is_default", isDefault)
                    .put("status", 1);
        }
    }


    private final AccountApi accounts;
    private final List<SmallAccount> smallAccounts = new ArrayList<>();
    /** Users who closed the small-account tips (loginLayer). */
    private final Set<Integer> tipsSeen = new HashSet<>();
    /** The reset token that forgetCode gave, by mobile. */
    private final Map<String, String> resetTokens = new HashMap<>();
    /** The role data last reported, by small account uid. */
    private final Map<String, Map<String, String>> roles = new HashMap<>();
    private int nextId = 1;
    /** Unix seconds when the game server opens; 0 means open. */
    private long openTime;
    private String openNotice = "";
    private JSONObject notice;

    LoginApi(StubServer server) {
        accounts = server.accounts();
        server.onUser("getSubList", (user, params) -> subList(user));
        server.onUser("userPlayRegister", (user, params) -> {
            addSmallAccount(user, params.getOrDefault("nickname", ""));
            return StubServer.ok("添加成功", null);
        });
        server.onUser("userPlayLogin", this::playLogin);
        server.onUser("loginLayer", (user, params) -> {
            synchronized (this) {
                tipsSeen.add(user.id);
            }
            return StubServer.ok(null);
        });
        server.onUser("userPlayTransfer", this::transfer);
        // RealNameApi keeps the real-name settings; by default a player need not give a real name.
        server.onUser("newRealname_find", (user, params) -> StubServer.ok(RealNameApi.of(server).config(user)));
        server.onUser("setPassword", (user, params) -> {
            String password = params.getOrDefault("password", "");
            if (password.isEmpty()) {
                return StubServer.fail(0, "请输入密码");
            }
            user.password = password;
            return StubServer.ok("设置成功", null);
        });
        server.on("forgetCode", this::forgetCode);
        server.on("forgetPasswordNew", this::forgetPasswordNew);
        server.onUser("setUserPlayInfo", this::setRole);
        server.onUser("getUserLogintimeSum", (user, params) -> StubServer.ok(null));
        server.on("getGameNotice", params -> StubServer.ok(gameNotice()));
    }

    /** This area of the given server, for a test. */
    public static LoginApi of(StubServer server) {
        return server.area(LoginApi.class);
    }

    /** Adds a small account to the user, as userPlayRegister does; it is not the default one. */
    public synchronized SmallAccount addSmallAccount(AccountApi.User user, String nickname) {
        SmallAccount account = new SmallAccount();
        account.id = nextId++;
        account.uid = String.valueOf(200000 + account.id);
        account.userId = user.id;
        account.nickname = nickname;
        smallAccounts.add(account);
        return account;
    }

    /** The user's small accounts in the order they were made. */
    public synchronized List<SmallAccount> smallAccounts(AccountApi.User user) {
        List<SmallAccount> list = new ArrayList<>();
        for (SmallAccount account : smallAccounts) {
            if (account.userId == user.id) {
                list.add(account);
            }
        }
        return list;
    }

    /** Takes the small account away, as userPlayDel does (AccountCenterApi). */
    public synchronized boolean removeSmallAccount(SmallAccount account) {
        return smallAccounts.remove(account);
    }

    /** Logs the small account in as userPlayLogin does and returns its answer's data. */
    public synchronized JSONObject playLogin(AccountApi.User user, SmallAccount account) throws Exception {
        account.playToken = UUID.randomUUID().toString().replace("-", "");
        return new JSONObject()
                .put("uid", account.uid)
                .put("nickname", account.nickname)
                .put("user_play_token", account.playToken)
                .put("idcard", user.idcard)
                .put("realname", user.realname);
    }

    /** Until this time (unix seconds) userPlayLogin answers code 2 with the notice as its msg. */
    public synchronized void setOpenTime(long unixSeconds, String notice) {
        openTime = unixSeconds;
        openNotice = notice;
    }

    /** The notice that getGameNotice answers after login; an empty href means none. */
    public synchronized void setGameNotice(String title, String content, String href) throws Exception {
        notice = new JSONObject().put("title", title).put("content", content).put("href", href);
    }

    /** True once the user closed the small-account tips (loginLayer). */
    public synchronized boolean tipsSeen(AccountApi.User user) {
        return tipsSeen.contains(user.id);
    }

    /** The role data last reported for this small account, or null. */
    public synchronized Map<String, String> role(String uid) {
        return roles.get(uid);
    }

    /** A user without small accounts gets code 0, after which the SDK creates one. */
    private synchronized String subList(AccountApi.User user) throws Exception {
        List<SmallAccount> list = smallAccounts(user);
        if (list.isEmpty()) {
            return StubServer.fail(0, "暂无小号");
        }
        JSONArray array = new JSONArray();
        for (SmallAccount account : list) {
            array.put(account.toJson());
        }
        return StubServer.ok(new JSONObject()
                .put("list", array)
                .put("first_userPlay", tipsSeen.contains(user.id) ? 1 : 0));
    }

    private synchronized String playLogin(AccountApi.User user, Map<String, String> params) throws Exception {
        SmallAccount account = find(user, params.get("uid"));
        if (account == null) {
            return StubServer.fail(0, "小号不存在");
        }
        if (openTime > System.currentTimeMillis() / 1000) {
            return StubServer.envelope(2, openNotice, new JSONObject().put("first_time", openTime));
        }
        return StubServer.ok("登录成功", playLogin(user, account));
    }

    /** is_all is the account's current flag: 0 makes it the default, 1 clears it. */
    private synchronized String transfer(AccountApi.User user, Map<String, String> params) {
        SmallAccount chosen = null;
        for (SmallAccount account : smallAccounts(user)) {
            if (String.valueOf(account.id).equals(params.get("id"))) {
                chosen = account;
            }
        }
        if (chosen == null) {
            return StubServer.fail(0, "小号不存在");
        }
        boolean makeDefault = "0".equals(params.get("is_all"));
        for (SmallAccount account : smallAccounts(user)) {
            account.isDefault = account == chosen && makeDefault ? 1 : 0;
        }
        return StubServer.ok("设置成功", null);
    }

    /** Checks the SMS code sent to a registered mobile and gives a reset token. */
    private synchronized String forgetCode(Map<String, String> params) throws Exception {
        String mobile = params.getOrDefault("mobile", "");
        if (accounts.findUser(mobile) == null) {
            return StubServer.fail(0, "该手机号未注册");
        }
        if (!accounts.useSmsCode(mobile, params.get("sms_code"))) {
            return StubServer.fail(0, "验证码错误");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        resetTokens.put(mobile, token);
        return StubServer.ok(new JSONObject().put("token", token));
    }

    private synchronized String forgetPasswordNew(Map<String, String> params) {
        String mobile = params.getOrDefault("mobile", "");
        String token = resetTokens.get(mobile);
        String password = params.getOrDefault("password", "");
        if (token == null || !token.equals(params.get("token"))) {
            return StubServer.fail(0, "验证已失效，请重新获取验证码");
        }
        if (password.isEmpty()) {
            return StubServer.fail(0, "请输入新密码");
        }
        resetTokens.remove(mobile);
        accounts.findUser(mobile).password = password;
        return StubServer.ok("重置成功", null);
    }

    private synchronized String setRole(AccountApi.User user, Map<String, String> params) {
        String uid = params.get("uid");
        if (find(user, uid) == null) {
            return StubServer.fail(0, "小号不存在");
        }
        roles.put(uid, new HashMap<>(params));
        return StubServer.ok(null);
    }

    private synchronized JSONObject gameNotice() throws Exception {
        return notice != null ? notice : new JSONObject().put("title", "").put("content", "").put("href", "");
    }

    private SmallAccount find(AccountApi.User user, String uid) {
        for (SmallAccount account : smallAccounts(user)) {
            if (account.uid.equals(uid)) {
                return account;
            }
        }
        return null;
    }
}
