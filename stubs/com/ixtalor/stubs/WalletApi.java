package com.ixtalor.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's wallet, card package, "my gifts" and "my orders", not the real service or its
 * billing: the coupons, vouchers and gift packs (the same for every user), and each user's starting
 * balance, records and orders, come from seed-wallet.json; the rest is kept in memory. The balance
 * starts at 0.00 with no records: money enters only through a top-up (rechargeParking), which
 * stays unpaid until a test marks it paid with {@link #markRechargePaid}; its
 * pay page only links to the pay app and offers the page's JavaScript bridge. Lists come in pages
 * of {@link #PAGE_SIZE}. Orders belong to the user, whichever small account asks.
 */
public final class WalletApi {

    /** Rows of one page: the SDK's PagingHelper asks for pages of 20. */
    static final int PAGE_SIZE = 20;

    /** One top-up order. */
    public static final class Recharge {
        public final String orderNumber;
        public final String payCode;
        public final BigDecimal amount;
        public boolean paid;
        final int userId;

        Recharge(String orderNumber, int userId, String payCode, BigDecimal amount) {
            this.orderNumber = orderNumber;
            this.userId = userId;
            this.payCode = payCode;
            this.amount = amount;
        }
    }

    /** The balance, welfare coins and records of one user. */
    private static final class Wallet {
        BigDecimal money;
        String welfare;
        final List<JSONObject> records = new ArrayList<>();
    }


    private final JSONObject seed;
    /** Per user id. */
    private final Map<Integer, Wallet> wallets = new HashMap<>();
    /** Per user id: the orders, newest first. */
    private final Map<Integer, List<JSONObject>> orders = new HashMap<>();
    private final List<Recharge> recharges = new ArrayList<>();

    WalletApi(StubServer server) {
        seed = StubServer.seed("seed-wallet.json");
        server.onUser("getMyCouponNumber", (user, params) -> StubServer.ok(ticketCounts(seed.getJSONArray("coupons"))));
        server.onUser("getMyCoupon", (user, params) -> StubServer.ok(list(of(seed.getJSONArray("coupons"), "type",
                params.get("type")), params, "amount", "start_fee", "name", "range", "endtime")));
        server.onUser("getMyVoucherNumber", (user, params) -> StubServer.ok(ticketCounts(seed.getJSONArray("vouchers"))));
        server.onUser("getMyVoucher", (user, params) -> StubServer.ok(list(of(seed.getJSONArray("vouchers"), "type",
                params.get("type")), params, "game_name", "use_balance", "balance", "endtime")));
        server.onUser("getWalletUserInfo", this::walletInfo);
        server.onUser("getParkingList", this::records);
        server.onUser("rechargeParking", this::rechargeParking);
        server.onUser("getRechargeOrderStatus", this::rechargeStatus);
        // type 2 is the list of gifts still usable and 1 the expired ones, as the screens ask.
        server.onUser("getMyGiftTotal", (user, params) -> StubServer.ok(new JSONObject()
                .put("not_total", of(seed.getJSONArray("gifts"), "type", "2").size())
                .put("use_total", of(seed.getJSONArray("gifts"), "type", "1").size())));
        server.onUser("getMyGiftList", (user, params) -> StubServer.ok(list(of(seed.getJSONArray("gifts"), "type",
                params.get("type")), params, "id", "name", "icon", "gamename", "key", "starttime", "endtime",
                "game_id", "Instructions", "content")));
        server.onUser("getSpendOrder", this::spendOrders);
        server.onUser("getSpendOrderDetail", this::spendOrderDetail);
        server.onUser("operateOrder", this::operateOrder);
    }

    /** This area of the given server, for a test. */
    public static WalletApi of(StubServer server) {
        return server.area(WalletApi.class);
    }

    /** The user's balance as getWalletUserInfo answers it: "0.00" until a test marks a top-up paid. */
    public synchronized String money(AccountApi.User user) throws JSONException {
        return amount(wallet(user).money);
    }

    /** The unused coupons and vouchers of the card package, as its two pages count them. */
    public synchronized int unusedTickets() throws JSONException {
        return of(seed.getJSONArray("coupons"), "type", "1").size() + of(seed.getJSONArray("vouchers"), "type", "1").size();
    }

    /** The gift packs still usable, as "my gifts" counts them. */
    public synchronized int usableGifts() throws JSONException {
        return of(seed.getJSONArray("gifts"), "type", "2").size();
    }

    /** Every top-up made so far, oldest first. */
    public synchronized List<Recharge> recharges() {
        return new ArrayList<>(recharges);
    }

    /**
     * What the billing does once the player has paid a top-up: the order is paid, the amount is
     * added to the balance and a recharge record is written. Only a test calls it.
     */
    public synchronized void markRechargePaid(String orderNumber) throws JSONException {
        Recharge recharge = recharge(orderNumber);
        if (recharge == null || recharge.paid) {
            return;
        }
        recharge.paid = true;
        Wallet wallet = wallets.get(recharge.userId);
        wallet.money = wallet.money.add(recharge.amount);
        wallet.records.add(0, new JSONObject()
                .put("code", "recharge")
                .put("title", "余额充值")
                .put("amount", "+" + amount(recharge.amount))
                .put("type", "alipay".equals(recharge.payCode) ? "支付宝支付" : "微信支付")
                .put("createtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
    }

    /**
     * What the billing does when a game order is paid from the balance (PayApi): the amount is
     * taken off the balance and a consume record is written.
     */
    public synchronized void spend(AccountApi.User user, BigDecimal amount, String title) throws JSONException {
        Wallet wallet = wallet(user);
        wallet.money = wallet.money.subtract(amount);
        wallet.records.add(0, new JSONObject()
                .put("code", "consume")
                .put("title", title)
                .put("amount", "-" + amount(amount))
                .put("type", "余额支付")
                .put("createtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
    }

    /** The status of one of the user's orders (0 unpaid, 1 paid, 2 failed, 4 closed), or -1. */
    public synchronized int orderStatus(AccountApi.User user, String orderNumber) throws JSONException {
        JSONObject order = order(user, orderNumber);
        return order == null ? -1 : order.optInt("status");
    }

    private synchronized String walletInfo(AccountApi.User user, Map<String, String> params) throws Exception {
        Wallet wallet = wallet(user);
        return StubServer.ok(new JSONObject().put("money", amount(wallet.money)).put("welfare", wallet.welfare));
    }

    /** code "all" lists every record, any other code only the records of that kind. */
    private synchronized String records(AccountApi.User user, Map<String, String> params) throws Exception {
        String code = params.getOrDefault("code", "all");
        List<JSONObject> records = new ArrayList<>();
        for (JSONObject record : wallet(user).records) {
            if ("all".equals(code) || code.equals(record.getString("code"))) {
                records.add(record);
            }
        }
        return StubServer.ok(list(records, params, "title", "amount", "type", "createtime"));
    }

    private synchronized String rechargeParking(AccountApi.User user, Map<String, String> params) throws Exception {
        String payCode = params.getOrDefault("paycode", "");
        if (!"wxpay".equals(payCode) && !"alipay".equals(payCode)) {
            return StubServer.fail(0, "不支持的支付方式");
        }
        BigDecimal amount;
        try {
            amount = new BigDecimal(params.getOrDefault("amount", ""));
        } catch (NumberFormatException e) {
            amount = BigDecimal.ZERO;
        }
        if (amount.signum() <= 0) {
            return StubServer.fail(0, "请选择充值金额");
        }
        wallet(user);
        Recharge recharge = new Recharge(String.format("CZ%08d", recharges.size() + 1), user.id, payCode, amount);
        recharges.add(recharge);
        return StubServer.ok(new JSONObject()
                .put("paycode", payCode)
                .put("from", payPage(recharge))
                .put("ordernumber", recharge.orderNumber));
    }

    private synchronized String rechargeStatus(AccountApi.User user, Map<String, String> params) throws Exception {
        Recharge recharge = recharge(params.getOrDefault("ordernumber", ""));
        if (recharge == null || recharge.userId != user.id) {
            return StubServer.fail(0, "订单不存在");
        }
        return StubServer.ok(new JSONObject()
                .put("status", recharge.paid ? 1 : 0)
                .put("money", money(user)));
    }

    private synchronized String spendOrders(AccountApi.User user, Map<String, String> params) throws Exception {
        return StubServer.ok(list(orders(user), params, "ordernumber", "createtime", "goods_name", "orderamount", "status"));
    }

    private synchronized String spendOrderDetail(AccountApi.User user, Map<String, String> params) throws Exception {
        JSONObject order = order(user, params.getOrDefault("ordernumber", ""));
        if (order == null) {
            return StubServer.fail(0, "订单不存在");
        }
        JSONObject goods = new JSONObject().put("name", order.getString("goods_name")).put("details", order.getString("details"));
        JSONObject info = pick(order, "ordernumber", "game_name", "orderamount", "status", "createtime", "payamount")
                .put("nickname", user.nickname)
                .put("order_goods", new JSONArray().put(goods))
                .put("order_pay_logs", order.getJSONArray("pay_logs"));
        return StubServer.ok(new JSONObject().put("orderInfo", info));
    }

    /** Cancels (closes) an unpaid order; data.status 1 says it was cancelled. */
    private synchronized String operateOrder(AccountApi.User user, Map<String, String> params) throws Exception {
        JSONObject order = order(user, params.getOrDefault("ordernumber", ""));
        if (order == null || !"spend".equals(params.get("order_type"))) {
            return StubServer.envelope(0, "订单不存在", new JSONObject().put("status", 0));
        }
        if (order.getInt("status") != 0) {
            return StubServer.envelope(0, "该订单不能取消", new JSONObject().put("status", 0));
        }
        order.put("status", 4);
        return StubServer.ok("订单已取消", new JSONObject().put("status", 1));
    }

    private Wallet wallet(AccountApi.User user) throws JSONException {
        Wallet wallet = wallets.get(user.id);
        if (wallet == null) {
            wallet = new Wallet();
            JSONObject start = seed.getJSONObject("wallet");
            wallet.money = new BigDecimal(start.getString("money"));
            wallet.welfare = start.getString("welfare");
            JSONArray records = seed.getJSONArray("records");
            for (int i = 0; i < records.length(); i++) {
                wallet.records.add(new JSONObject(records.getJSONObject(i).toString()));
            }
            wallets.put(user.id, wallet);
        }
        return wallet;
    }

    private List<JSONObject> orders(AccountApi.User user) throws JSONException {
        List<JSONObject> list = orders.get(user.id);
        if (list == null) {
            list = new ArrayList<>();
            JSONArray seeded = seed.getJSONArray("orders");
            for (int i = 0; i < seeded.length(); i++) {
                list.add(new JSONObject(seeded.getJSONObject(i).toString()));
            }
            orders.put(user.id, list);
        }
        return list;
    }

    private JSONObject order(AccountApi.User user, String orderNumber) throws JSONException {
        for (JSONObject order : orders(user)) {
            if (order.getString("ordernumber").equals(orderNumber)) {
                return order;
            }
        }
        return null;
    }

    private Recharge recharge(String orderNumber) {
        for (Recharge recharge : recharges) {
            if (recharge.orderNumber.equals(orderNumber)) {
                return recharge;
            }
        }
        return null;
    }

    /**
     * The stand-in's pay page: a link that the web view hands to the pay app, and a button that
     * reports the payment through the page's JavaScript bridge ("android"), as the real page does
     * when the pay app returns. The bridge's report is not a payment: the order stays unpaid here.
     */
    private static String payPage(Recharge recharge) {
        String link = "alipay".equals(recharge.payCode)
                ? "alipays://platformapi/startapp?ordernumber=" + recharge.orderNumber
                : "weixin://wap/pay?ordernumber=" + recharge.orderNumber;
        return "<head><meta charset=\"utf-8\"><title>支付</title></head><body>"
                + "<p>充值订单 " + recharge.orderNumber + "：￥" + amount(recharge.amount) + "</p>"
                + "<p><a id=\"pay\" href=\"" + link + "\">打开" + ("alipay".equals(recharge.payCode) ? "支付宝" : "微信")
                + "完成支付</a></p>"
                + "<p><button onclick=\"android.payRes('{&quot;code&quot;:1,&quot;msg&quot;:&quot;支付完成&quot;}');"
                + "android.payResConfirm()\">已完成支付</button></p>"
                + "<script>function JSMethod(s) {}</script></body>";
    }

    /** data.not_total, use_total and expire_total: the unused (type 1), used (2) and expired (3). */
    private static JSONObject ticketCounts(JSONArray tickets) throws JSONException {
        return new JSONObject()
                .put("not_total", of(tickets, "type", "1").size())
                .put("use_total", of(tickets, "type", "2").size())
                .put("expire_total", of(tickets, "type", "3").size());
    }

    /** The items whose key has this value (compared as text). */
    private static List<JSONObject> of(JSONArray all, String key, String value) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).opt(key) != null && String.valueOf(all.getJSONObject(i).get(key)).equals(value)) {
                items.add(all.getJSONObject(i));
            }
        }
        return items;
    }

    /** data.list: the asked page ("page" from 1, default 1) of the items, with only these keys. */
    private static JSONObject list(List<JSONObject> all, Map<String, String> params, String... keys)
            throws JSONException {
        int page = Math.max(1, Integer.parseInt(params.getOrDefault("page", "1")));
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.size(), page * PAGE_SIZE); i++) {
            list.put(pick(all.get(i), keys));
        }
        return new JSONObject().put("list", list);
    }

    private static JSONObject pick(JSONObject item, String... keys) throws JSONException {
        JSONObject picked = new JSONObject();
        for (String key : keys) {
            picked.put(key, item.get(key));
        }
        return picked;
    }

    private static String amount(BigDecimal value) {
        return value.setScale(2, RoundingMode.DOWN).toPlainString();
    }

}
