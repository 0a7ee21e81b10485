package com.ixtalor.stubs;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * The stand-in's accounts: users, their tokens and the SMS codes it "sends", all in memory.
 * Answers getGenerateUsername, register, login, logout, manySendCode and phoneLogin.
 */
public final class AccountApi {

    /** One account of the stand-in. */
    public static final class User {
        public int id;
        public String username = "";
        /** Login password; empty for an account made by phone login. */
        public String password = "";
        public String mobile = "";
        public String email = "";
        public String nickname = "";
        public int score;
        public String idcard = "";
        public String realname = "";
        public String portrait = "";
        public int promoteId;
        /** Pay password; empty when none is set. */
        public String payPassword = "";
        /** The token of the last login; empty before the first. */
        public String token = "";

        /** data.userInfo as Account.format reads it. */
        public JSONObject userInfo() throws Exception {
            return new JSONObject()
                    .put("id", id)
                    .put("username", username)
                    .put("email", email)
                    .put("mobile", mobile)
                    .put("score", score)
                    .put("token", token)
                    .put("nickname", nickname)
                    .put("idcard", idcard)
                    .put("realname", realname)
                    .put("portrait", portrait)
                    .put("promote_id", promoteId)
                    .put("expires_in", 7 * 24 * 3600)
                    .put("has_password", payPassword.isEmpty() ? 0 : 1);
        }

        /** The data of a login-style answer: userInfo, is_password (1 = no password yet), visitors. */
        public JSONObject loginData() throws Exception {
            return new JSONObject()
                    .put("userInfo", userInfo())
                    .put("is_password", password.isEmpty() ? 1 : 0)
                    .put("visitors", 0);
        }
    }

    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Random random = new Random();
    private int nextId = 10001;

    AccountApi(StubServer server) {
        server.on("getGenerateUsername", params -> StubServer.ok(generateUsername()));
        server.on("register", this::register);
        server.on("login", this::login);
        server.onUser("logout", (user, params) -> {
            logout(params.get("token"));
            return StubServer.ok("退出成功", null);
        });
        server.on("manySendCode", this::sendCode);
        server.on("phoneLogin", this::phoneLogin);
    }

    /** Adds an account with this username and login password, as register does. */
    public synchronized User addUser(String username, String password) {
        User user = new User();
        user.id = nextId++;
        user.username = username;
        user.nickname = username;
        user.password = password;
        users.add(user);
        return user;
    }

    /** The account by username or mobile, or null. */
    public synchronized User findUser(String name) {
        for (User user : users) {
            if (user.username.equals(name) || (!user.mobile.isEmpty() && user.mobile.equals(name))) {
                return user;
            }
        }
        return null;
    }

    /** The account that holds this token, or null for an unknown or logged-out one. */
    public synchronized User userByToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    /** Issues a new token to the user (as a login does) and returns it. */
    public synchronized String issueToken(User user) {
        user.token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(user.token, user);
        return user.token;
    }

    public synchronized void logout(String token) {
        User user = tokens.remove(token);
        if (user != null && token.equals(user.token)) {
            user.token = "";
        }
    }

    public synchronized String lastSmsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    /** True when the code is the last one sent to the mobile; a used code is spent. */
    public synchronized boolean useSmsCode(String mobile, String code) {
        String sent = smsCodes.get(mobile);
        if (sent == null || !sent.equals(code)) {
            return false;
        }
        smsCodes.remove(mobile);
        return true;
    }

    private synchronized String generateUsername() {
        String name;
        do {
            name = "user" + (100000 + random.nextInt(900000));
        } while (findUser(name) != null);
        return name;
    }

    private synchronized String register(Map<String, String> params) throws Exception {
        String username = params.getOrDefault("username", "");
        String password = params.getOrDefault("password", "");
        if (username.isEmpty() || password.isEmpty()) {
            return StubServer.fail(0, "用户名和密码不能为空");
        }
        if (findUser(username) != null) {
            return StubServer.fail(0, "用户名已存在");
        }
        User user = addUser(username, password);
        user.email = params.getOrDefault("email", "");
        user.promoteId = toInt(params.get("promote_id"));
        return StubServer.ok("注册成功", user.loginData());
    }

    private synchronized String login(Map<String, String> params) throws Exception {
        User user = findUser(params.getOrDefault("username", ""));
        if (user == null || user.password.isEmpty() || !user.password.equals(params.get("password"))) {
            return StubServer.fail(0, "账号或密码错误");
        }
        issueToken(user);
        return StubServer.ok("登录成功", user.loginData());
    }

    private synchronized String sendCode(Map<String, String> params) throws Exception {
        String mobile = params.getOrDefault("mobile", "");
        if (mobile.isEmpty()) {
            return StubServer.fail(0, "请输入手机号码");
        }
        String code = String.valueOf(100000 + random.nextInt(900000));
        smsCodes.put(mobile, code);
        return StubServer.ok("发送成功", new JSONObject()
                .put("status", 1)
                .put("msg", "发送成功")
                .put("verify", ""));
    }

    private synchronized String phoneLogin(Map<String, String> params) throws Exception {
        String mobile = params.getOrDefault("mobile", "");
        if (!useSmsCode(mobile, params.get("sms_code"))) {
            return StubServer.fail(0, "验证码错误");
        }
        User user = findUser(mobile);
        if (user == null) {
            user = addUser(generateUsername(), "");
            user.mobile = mobile;
            user.promoteId = toInt(params.get("promote_id"));
        }
        issueToken(user);
        return StubServer.ok("登录成功", user.loginData());
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
