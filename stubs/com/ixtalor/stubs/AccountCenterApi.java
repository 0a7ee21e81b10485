package com.ixtalor.stubs;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The stand-in's account center (the menu and its account tab), not the real service: the menu's
 * red dots (getRedBall: the unread messages of {@link MessageApi}, what {@link GameApi}'s game tab
 * has left to claim), the account overview (getUserInfo; getTotal: the card package, balance and
 * gift packs of {@link WalletApi}) and the changes made from the account screens (avatar,
 * nickname, login password, phone, real name, security password), kept on the users of
 * {@link AccountApi} in memory. SMS codes are the ones AccountApi "sent".
 * Renaming and deleting a small account (userPlayCrt, userPlayDel) change {@link LoginApi}'s.
 */
public final class AccountCenterApi {


    private final AccountApi accounts;
    /** Users whose old phone passed changeMobileFirst, so changeMobile may bind a new one. */
    private final Set<Integer> oldMobileVerified = new HashSet<>();
    /** The token modPaycode gave each user, which modPayPasswordNew asks for. */
    private final Map<Integer, String> payCodeTokens = new HashMap<>();

    AccountCenterApi(StubServer server) {
        accounts = server.accounts();
        server.onUser("getRedBall", (user, params) -> StubServer.ok(new JSONObject()
                .put("tidings", MessageApi.of(server).unread(user))
                .put("gamedraw", GameApi.of(server).claimable(user))));
        server.onUser("getUserInfo", (user, params) -> StubServer.ok(user.loginData()));
        server.onUser("getTotal", (user, params) -> StubServer.ok(new JSONObject()
                .put("cardtotal", WalletApi.of(server).unusedTickets(user))
                .put("money", WalletApi.of(server).money(user))
                .put("gifttotal", WalletApi.of(server).usableGifts(user))));
        server.onUser("uploadPortrait", this::uploadPortrait);
        server.onUser("changeNickName", this::changeNickName);
        server.onUser("changePassword", this::changePassword);
        server.onUser("bindPhone", this::bindPhone);
        server.onUser("changeMobileFirst", this::changeMobileFirst);
        server.onUser("changeMobile", this::changeMobile);
        server.onUser("userVerified", this::userVerified);
        server.onUser("modPaycode", this::modPaycode);
        server.onUser("modPayPasswordNew", this::modPayPasswordNew);
        // The small accounts are LoginApi's; these two rename and delete them.
        server.onUser("userPlayCrt", (user, params) -> renameSmallAccount(LoginApi.of(server), user, params));
        server.onUser("userPlayDel", (user, params) -> deleteSmallAccount(LoginApi.of(server), user, params));
    }

    /** This area of the given server, for a test. */
    public static AccountCenterApi of(StubServer server) {
        return server.area(AccountCenterApi.class);
    }

    private synchronized String uploadPortrait(AccountApi.User user, Map<String, String> params) {
        String portrait = params.getOrDefault("portrait", "");
        if (portrait.isEmpty()) {
            return StubServer.fail(0, "头像地址不能为空");
        }
        user.portrait = portrait;
        return StubServer.ok("修改成功", null);
    }

    private synchronized String changeNickName(AccountApi.User user, Map<String, String> params) throws Exception {
        String nickname = params.getOrDefault("nickname", "");
        if (nickname.isEmpty()) {
            return StubServer.fail(0, "昵称不能为空");
        }
        user.nickname = nickname;
        return StubServer.ok("修改成功", user.loginData());
    }

    private synchronized String changePassword(AccountApi.User user, Map<String, String> params) {
        String newPassword = params.getOrDefault("new_password", "");
        if (user.password.isEmpty() || !user.password.equals(params.get("old_password"))) {
            return StubServer.fail(0, "原密码错误");
        }
        if (newPassword.isEmpty() || !newPassword.equals(params.get("new_again_password"))) {
            return StubServer.fail(0, "两次输入的新密码不一致");
        }
        user.password = newPassword;
        return StubServer.ok("修改成功", null);
    }

    private synchronized String bindPhone(AccountApi.User user, Map<String, String> params) {
        String mobile = params.getOrDefault("mobile", "");
        if (!user.mobile.isEmpty()) {
            return StubServer.fail(0, "已绑定手机号");
        }
        String refused = refuseNewMobile(user, mobile, params.get("sms_code"));
        if (refused != null) {
            return refused;
        }
        user.mobile = mobile;
        return StubServer.ok("绑定成功", null);
    }

    private synchronized String changeMobileFirst(AccountApi.User user, Map<String, String> params) throws Exception {
        String mobile = params.getOrDefault("mobile", "");
        if (user.mobile.isEmpty() || !user.mobile.equals(mobile)) {
            return StubServer.fail(0, "手机号与绑定的手机号不一致");
        }
        if (!accounts.useSmsCode(mobile, params.get("sms_code"))) {
            return StubServer.fail(0, "验证码错误");
        }
        oldMobileVerified.add(user.id);
        return StubServer.ok("验证成功", new JSONObject().put("status", 1));
    }

    private synchronized String changeMobile(AccountApi.User user, Map<String, String> params) {
        String mobile = params.getOrDefault("mobile", "");
        if (!oldMobileVerified.contains(user.id)) {
            return StubServer.fail(0, "请先验证原手机号");
        }
        String refused = refuseNewMobile(user, mobile, params.get("sms_code"));
        if (refused != null) {
            return refused;
        }
        oldMobileVerified.remove(user.id);
        user.mobile = mobile;
        return StubServer.ok("换绑成功", null);
    }

    /** The answer that refuses a number to bind (taken, or a wrong code), or null when it may. */
    private String refuseNewMobile(AccountApi.User user, String mobile, String smsCode) {
        AccountApi.User owner = accounts.findUser(mobile);
        if (mobile.isEmpty() || (owner != null && owner != user)) {
            return StubServer.fail(0, "该手机号已被绑定");
        }
        if (!accounts.useSmsCode(mobile, smsCode)) {
            return StubServer.fail(0, "验证码错误");
        }
        return null;
    }

    /** Same check and store as getUserPi (RealNameApi): the name and id card go on the user. */
    private synchronized String userVerified(AccountApi.User user, Map<String, String> params) throws Exception {
        String name = params.getOrDefault("realname", "");
        String idCard = params.getOrDefault("idcard", "").toUpperCase();
        if (name.length() < 2 || !RealNameApi.validIdCard(idCard)) {
            return StubServer.fail(0, "姓名与身份证号码不一致，认证失败");
        }
        user.realname = name;
        user.idcard = idCard;
        return StubServer.ok("认证成功", new JSONObject().put("realname", name).put("idcard", idCard));
    }

    private synchronized String modPaycode(AccountApi.User user, Map<String, String> params) throws Exception {
        String mobile = params.getOrDefault("mobile", "");
        if (user.mobile.isEmpty() || !user.mobile.equals(mobile)) {
            return StubServer.fail(0, "手机号与绑定的手机号不一致");
        }
        if (!accounts.useSmsCode(mobile, params.get("sms_code"))) {
            return StubServer.fail(0, "验证码错误");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        payCodeTokens.put(user.id, token);
        return StubServer.ok("验证成功", new JSONObject().put("token", token));
    }

    private synchronized String modPayPasswordNew(AccountApi.User user, Map<String, String> params) throws Exception {
        String token = payCodeTokens.get(user.id);
        if (token == null || !token.equals(params.get("tokens"))) {
            return StubServer.fail(0, "请先验证手机号");
        }
        String payPassword = params.getOrDefault("pay_password", "");
        if (!payPassword.matches("\\d{6}")) {
            return StubServer.fail(0, "安全密码必须为6位数字");
        }
        payCodeTokens.remove(user.id);
        user.payPassword = payPassword;
        return StubServer.ok("设置成功", user.loginData());
    }

    private static String renameSmallAccount(LoginApi login, AccountApi.User user, Map<String, String> params) {
        LoginApi.SmallAccount account = smallAccount(login, user, params.get("id"));
        String nickname = params.getOrDefault("nickname", "");
        if (account == null) {
            return StubServer.fail(0, "小号不存在");
        }
        if (nickname.length() < 3 || nickname.length() > 12) {
            return StubServer.fail(0, "小号昵称格式不符");
        }
        synchronized (login) {
            account.nickname = nickname;
        }
        return StubServer.ok("修改成功", null);
    }

    private static String deleteSmallAccount(LoginApi login, AccountApi.User user, Map<String, String> params) {
        LoginApi.SmallAccount account = smallAccount(login, user, params.get("id"));
        if (account == null || !String.valueOf(user.id).equals(params.get("user_id"))) {
            return StubServer.fail(0, "小号不存在");
        }
        login.removeSmallAccount(account);
        return StubServer.ok("删除成功", null);
    }

    /** The user's small account with this id, or null. */
    private static LoginApi.SmallAccount smallAccount(LoginApi login, AccountApi.User user, String id) {
        for (LoginApi.SmallAccount account : login.smallAccounts(user)) {
            if (String.valueOf(account.id).equals(id)) {
                return account;
            }
        }
        return null;
    }
}
