package com.ixtalor.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in's game content (the menu's game and welfare tabs), not the real service: coupons and
 * gift packs that a player claims, the game's activities and the rebates applied for on them, trade
 * listings and welfare offers. The lists come from seed-game.json; the coupons each user claimed,
 * the gift codes handed out (each gift has a pool of codes in the seed), the small accounts'
 * recharges (added by a test) and the rebate applications are kept in memory. Answers getGameCount,
 * preferential, getCoupon, getGiftList, getGiftCode, getActivityList, getActivityContent,
 * getGameAccountRechargeAmount, rebateApply, getTransactionBannerDetil and getWelfare.
 *
 * <p>Activity pages are addresses on the reserved sdk.example domain, which nothing fetches under
 * Robolectric; icons and images are left empty, so the screens show their placeholders.
 */
public final class GameApi {

    /** Rows of one page: the SDK's PagingHelper asks for pages of 20. */
    static final int PAGE_SIZE = 20;

    /** One recharge of a small account in a game, as the game's billing would record it. */
    private static final class Recharge {
        final String uid;
        final int gameId;
        final BigDecimal money;
        final long time;

        Recharge(String uid, int gameId, BigDecimal money, long time) {
            this.uid = uid;
            this.gameId = gameId;
            this.money = money;
            this.time = time;
        }
    }


    private final LoginApi logins;
    private final WalletApi wallet;
    private final JSONObject seed;
    /** Per user id: the coupon ids claimed. */
    private final Map<Integer, Set<Integer>> coupons = new HashMap<>();
    /** Per user id: gift id to the code handed out. */
    private final Map<Integer, Map<Integer, String>> giftCodes = new HashMap<>();
    /** Per gift id: the codes not yet handed out. */
    private final Map<Integer, Deque<String>> codePool = new HashMap<>();
    private final List<Recharge> recharges = new ArrayList<>();
    private final List<Map<String, String>> rebates = new ArrayList<>();

    GameApi(StubServer server) {
        logins = LoginApi.of(server);
        wallet = WalletApi.of(server);
        seed = StubServer.seed("seed-game.json");
        JSONArray gifts = seed.optJSONArray("gifts");
        for (int i = 0; i < gifts.length(); i++) {
            JSONObject gift = gifts.optJSONObject(i);
            Deque<String> pool = new ArrayDeque<>();
            JSONArray codes = gift.optJSONArray("codes");
            for (int j = 0; j < codes.length(); j++) {
                pool.add(codes.optString(j));
            }
            codePool.put(gift.optInt("id"), pool);
        }
        server.onUser("getGameCount", this::gameCount);
        server.onUser("preferential", this::couponList);
        server.onUser("getCoupon", this::claimCoupon);
        server.onUser("getGiftList", this::giftList);
        server.onUser("getGiftCode", this::claimGift);
        server.on("getActivityList", params ->
                StubServer.ok(new JSONObject().put("list", new JSONArray(page(seed.getJSONArray("activities"), params)))));
        server.on("getActivityContent", this::activityContent);
        server.onUser("getGameAccountRechargeAmount", this::rechargeAmount);
        server.onUser("rebateApply", this::rebateApply);
        server.onUser("getTransactionBannerDetil", (user, params) -> {
            JSONArray trades = seed.getJSONArray("trades");
            return StubServer.ok(new JSONObject().put("total", trades.length()).put("list", new JSONArray(page(trades, params))));
        });
        server.on("getWelfare", params -> StubServer.ok(new JSONObject().put("list", seed.getJSONArray("welfare"))));
    }

    /** This area of the given server, for a test. */
    public static GameApi of(StubServer server) {
        return server.area(GameApi.class);
    }

    /** Records a recharge of a small account (uid) in a game at a time (unix seconds), as billing would. */
    public synchronized void addRecharge(String uid, int gameId, String money, long time) {
        recharges.add(new Recharge(uid, gameId, new BigDecimal(money), time));
    }

    /** The coupon ids this user claimed. */
    public synchronized Set<Integer> claimedCoupons(AccountApi.User user) {
        return new HashSet<>(coupons.getOrDefault(user.id, new HashSet<>()));
    }

    /** The gift code handed to this user for the gift, or null. */
    public synchronized String giftCode(AccountApi.User user, int giftId) {
        return giftCodes.getOrDefault(user.id, new HashMap<>()).get(giftId);
    }

    /**
     * What the game tab offers this user to claim, as its coupon and gift dots show it: the coupons
     * not yet claimed, and the gift packs not yet claimed that still have codes.
     */
    public synchronized int claimable(AccountApi.User user) throws Exception {
        int count = seed.getJSONArray("coupons").length() - coupons.getOrDefault(user.id, new HashSet<>()).size();
        Map<Integer, String> claimed = giftCodes.getOrDefault(user.id, new HashMap<>());
        JSONArray gifts = seed.getJSONArray("gifts");
        for (int i = 0; i < gifts.length(); i++) {
            int id = gifts.getJSONObject(i).getInt("id");
            count += !claimed.containsKey(id) && !codePool.get(id).isEmpty() ? 1 : 0;
        }
        return count;
    }

    /** The rebate applications received, each the form rebateApply got (with "user_id"). */
    public synchronized List<Map<String, String>> rebateApplications() {
        return new ArrayList<>(rebates);
    }

    // ---- the game tab's counters ----

    private synchronized String gameCount(AccountApi.User user, Map<String, String> params) throws Exception {
        JSONArray gifts = seed.getJSONArray("gifts");
        Map<Integer, String> claimed = giftCodes.getOrDefault(user.id, new HashMap<>());
        boolean giftLeft = false;
        for (int i = 0; i < gifts.length(); i++) {
            int id = gifts.getJSONObject(i).getInt("id");
            giftLeft |= !claimed.containsKey(id) && !codePool.get(id).isEmpty();
        }
        // The screen shows gift_total as the gift tab's count and reads gift_already_total as a
        // flag (1: the player can still claim a gift); "ctivity_total" is spelt as the SDK reads it.
        return StubServer.ok(new JSONObject()
                .put("gift_total", gifts.length())
                .put("gift_already_total", giftLeft ? 1 : 0)
                .put("ctivity_total", seed.getJSONArray("activities").length())
                .put("trading_total", seed.getJSONArray("trades").length())
                .put("coupon_total", seed.getJSONArray("coupons").length())
                .put("coupon_already_total", coupons.getOrDefault(user.id, new HashSet<>()).size()));
    }

    // ---- coupons ----

    private synchronized String couponList(AccountApi.User user, Map<String, String> params) throws Exception {
        Set<Integer> claimed = coupons.getOrDefault(user.id, new HashSet<>());
        JSONArray list = new JSONArray();
        for (JSONObject coupon : page(seed.getJSONArray("coupons"), params)) {
            list.put(new JSONObject(coupon.toString()).put("is_receive", claimed.contains(coupon.getInt("id")) ? 1 : 0));
        }
        return StubServer.ok(new JSONObject().put("is_more", seed.optInt("coupons_more")).put("list", list));
    }

    private synchronized String claimCoupon(AccountApi.User user, Map<String, String> params) throws Exception {
        String id = params.getOrDefault("coupon_id", "");
        JSONObject coupon = find(seed.getJSONArray("coupons"), id);
        if (coupon == null) {
            return StubServer.fail(0, "优惠券不存在");
        }
        if (!coupons.computeIfAbsent(user.id, key -> new HashSet<>()).add(Integer.parseInt(id))) {
            return StubServer.fail(0, "您已领取过该优惠券");
        }
        // The claimed coupon goes into the player's card package.
        wallet.addTicket(user, true, new JSONObject().put("amount", coupon.getString("amount"))
                .put("start_fee", coupon.getString("threshold")).put("name", coupon.getString("name"))
                .put("range", coupon.getString("range")).put("endtime", coupon.getString("endtime")));
        return StubServer.ok("领取成功", null);
    }

    // ---- gift packs ----

    private synchronized String giftList(AccountApi.User user, Map<String, String> params) throws Exception {
        Map<Integer, String> claimed = giftCodes.getOrDefault(user.id, new HashMap<>());
        JSONArray gifts = seed.getJSONArray("gifts");
        JSONArray list = new JSONArray();
        for (JSONObject gift : page(gifts, params)) {
            int id = gift.getInt("id");
            JSONObject row = new JSONObject(gift.toString());
            row.remove("codes");
            row.put("gift_status", claimed.containsKey(id) ? 1 : 0)
                    .put("key", claimed.getOrDefault(id, ""))
                    .put("num", codePool.get(id).size());
            list.put(row);
        }
        return StubServer.ok(new JSONObject().put("total", gifts.length()).put("list", list));
    }

    private synchronized String claimGift(AccountApi.User user, Map<String, String> params) throws Exception {
        String id = params.getOrDefault("gift_id", "");
        JSONObject gift = find(seed.getJSONArray("gifts"), id);
        if (gift == null) {
            return StubServer.fail(0, "礼包不存在");
        }
        Map<Integer, String> claimed = giftCodes.computeIfAbsent(user.id, key -> new HashMap<>());
        if (claimed.containsKey(Integer.parseInt(id))) {
            return StubServer.fail(0, "您已领取过该礼包");
        }
        String code = codePool.get(Integer.parseInt(id)).poll();
        if (code == null) {
            return StubServer.fail(0, "礼包已领完");
        }
        claimed.put(Integer.parseInt(id), code);
        // The pack with its code goes into the player's "my gifts".
        wallet.addGift(user, new JSONObject().put("id", gift.getInt("id")).put("name", gift.getString("name"))
                .put("icon", gift.getString("icon")).put("gamename", gift.getString("game_name")).put("key", code)
                .put("starttime", gift.getString("starttime")).put("endtime", gift.getString("endtime"))
                .put("game_id", gift.getInt("game_id")).put("Instructions", gift.getString("instructions"))
                .put("content", gift.getString("content")));
        // The code itself is the answer's data, as text.
        return StubServer.ok("领取成功", code);
    }

    // ---- activities and rebates ----

    private String activityContent(Map<String, String> params) throws Exception {
        JSONObject activity = find(seed.getJSONArray("activities"), params.getOrDefault("activity_id", ""));
        if (activity == null) {
            return StubServer.fail(0, "活动不存在");
        }
        return StubServer.ok(new JSONObject().put("href", activity.getString("href")));
    }

    private synchronized String rechargeAmount(AccountApi.User user, Map<String, String> params) throws Exception {
        String uid = params.getOrDefault("uid", "");
        if (!ownsSmallAccount(user, uid)) {
            return StubServer.fail(0, "小号不存在");
        }
        int gameId = Integer.parseInt(params.getOrDefault("game_id", "0"));
        long start = Long.parseLong(params.getOrDefault("starttime", "0"));
        BigDecimal money = BigDecimal.ZERO;
        for (Recharge recharge : recharges) {
            if (recharge.uid.equals(uid) && recharge.gameId == gameId && recharge.time >= start) {
                money = money.add(recharge.money);
            }
        }
        return StubServer.ok(new JSONObject().put("money", money.setScale(2).toPlainString()));
    }

    private synchronized String rebateApply(AccountApi.User user, Map<String, String> params) throws Exception {
        JSONObject activity = find(seed.getJSONArray("activities"), params.getOrDefault("bt_id", ""));
        if (activity == null || activity.getInt("pid_type") == 1) {
            return StubServer.fail(0, "该活动不可申请返利");
        }
        if (!ownsSmallAccount(user, params.getOrDefault("uid", ""))) {
            return StubServer.fail(0, "小号不存在");
        }
        for (String field : new String[]{"game_server", "role_id", "role_name", "starttime"}) {
            if (params.getOrDefault(field, "").isEmpty()) {
                return StubServer.fail(0, "请填写完整的申请信息");
            }
        }
        if (new BigDecimal(params.getOrDefault("recharge_money", "0")).signum() <= 0) {
            return StubServer.fail(0, "充值金额不能为0");
        }
        Map<String, String> application = new LinkedHashMap<>(params);
        application.remove("token");
        application.put("user_id", String.valueOf(user.id));
        rebates.add(application);
        return StubServer.ok("提交成功", null);
    }

    // ---- helpers ----

    /** True when the small account (uid) is one of this user's ({@link LoginApi} keeps them). */
    private boolean ownsSmallAccount(AccountApi.User user, String uid) {
        for (LoginApi.SmallAccount account : logins.smallAccounts(user)) {
            if (account.uid.equals(uid)) {
                return true;
            }
        }
        return false;
    }

    /** The rows of the asked page ("page" from 1, default 1) of the list. */
    private static List<JSONObject> page(JSONArray all, Map<String, String> params) throws Exception {
        int page = Math.max(1, Integer.parseInt(params.getOrDefault("page", "1")));
        List<JSONObject> rows = new ArrayList<>();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.length(), page * PAGE_SIZE); i++) {
            rows.add(all.getJSONObject(i));
        }
        return rows;
    }

    private static JSONObject find(JSONArray all, String id) throws Exception {
        for (int i = 0; i < all.length(); i++) {
            if (String.valueOf(all.getJSONObject(i).getInt("id")).equals(id)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

}
