package com.ixtalor.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's wallet, card package, "my gifts" and the top-ups, not the real service or its
 * billing. Each player's state is kept in memory and starts empty: the balance at 0.00 with no
 * records, no coupons, vouchers or gift packs. Money enters only through a top-up
 * (rechargeParking), which stays unpaid until a test marks it paid with {@link #markRechargePaid};
 * its pay page only links to the pay app and offers the page's JavaScript bridge. The card
 * package holds the coupons and vouchers of seed-wallet.json that a test granted
 * ({@link PayApi#grantTickets}) and the coupons the player claimed in the game tab
 * ({@link GameApi}); "my gifts" holds the packs whose codes the player received there. A ticket
 * spent on a paid order ({@link PayApi}) is used, and a ticket or gift pack past its end time is
 * expired. Lists come in pages of {@link #PAGE_SIZE}.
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

    /** One coupon or voucher of a player's card package. */
    static final class Ticket {
        /** Numbered from 1 in the order the player got them. */
        final int id;
        final boolean coupon;
        /** A coupon's amount, start_fee, name, range and endtime; a voucher's game_name, balance and endtime. */
        final JSONObject item;
        /** What a voucher has left to pay with (its use_balance); a coupon's amount. */
        BigDecimal left;
        boolean used;

        Ticket(int id, boolean coupon, JSONObject item) {
            this.id = id;
            this.coupon = coupon;
            this.item = item;
            this.left = new BigDecimal(item.optString(coupon ? "amount" : "use_balance"));
        }

        /** The card package's type: 1 unused, 2 used, 3 expired. */
        int type() {
            return used ? 2 : expired(item.optString("endtime")) ? 3 : 1;
        }
    }

    /** The balance, welfare coins, records, card package and gift packs of one user. */
    private static final class Wallet {
        BigDecimal money;
        String welfare;
        final List<JSONObject> records = new ArrayList<>();
        final List<Ticket> tickets = new ArrayList<>();
        final List<JSONObject> gifts = new ArrayList<>();
    }


    private final JSONObject seed;
    /** Per user id. */
    private final Map<Integer, Wallet> wallets = new HashMap<>();
    private final List<Recharge> recharges = new ArrayList<>();

    WalletApi(StubServer server) {
        seed = StubServer.seed("seed-wallet.json");
        server.onUser("getMyCouponNumber", (user, params) -> ticketCounts(user, true));
        server.onUser("getMyCoupon", (user, params) -> ticketList(user, true, params));
        server.onUser("getMyVoucherNumber", (user, params) -> ticketCounts(user, false));
        server.onUser("getMyVoucher", (user, params) -> ticketList(user, false, params));
        server.onUser("getWalletUserInfo", this::walletInfo);
        server.onUser("getParkingList", this::records);
        server.onUser("rechargeParking", this::rechargeParking);
        server.onUser("getRechargeOrderStatus", this::rechargeStatus);
        // type 2 is the list of gifts still usable and 1 the expired ones, as the screens ask.
        server.onUser("getMyGiftTotal", (user, params) -> StubServer.ok(new JSONObject()
                .put("not_total", gifts(user, "2").size())
                .put("use_total", gifts(user, "1").size())));
        server.onUser("getMyGiftList", (user, params) -> StubServer.ok(list(gifts(user, params.get("type")), params,
                "id", "name", "icon", "gamename", "key", "starttime", "endtime", "game_id", "Instructions", "content")));
    }

    /** This area of the given server, for a test. */
    public static WalletApi of(StubServer server) {
        return server.area(WalletApi.class);
    }

    /** The user's balance as getWalletUserInfo answers it: "0.00" until a test marks a top-up paid. */
    public synchronized String money(AccountApi.User user) throws JSONException {
        return amount(wallet(user).money);
    }

    /** The user's unused coupons and vouchers, as the card package's two pages count them. */
    public synchronized int unusedTickets(AccountApi.User user) throws JSONException {
        return unused(user, true).size() + unused(user, false).size();
    }

    /** The user's gift packs still usable, as "my gifts" counts them. */
    public synchronized int usableGifts(AccountApi.User user) throws JSONException {
        return gifts(user, "2").size();
    }

    /** Puts a coupon or a voucher with these fields (see {@link Ticket#item}) into the user's card package. */
    synchronized void addTicket(AccountApi.User user, boolean coupon, JSONObject item) throws JSONException {
        List<Ticket> tickets = wallet(user).tickets;
        tickets.add(new Ticket(tickets.size() + 1, coupon, item));
    }

    /** Puts a gift pack whose code the user received, as getMyGiftList lists it, into "my gifts". */
    synchronized void addGift(AccountApi.User user, JSONObject gift) throws JSONException {
        wallet(user).gifts.add(gift);
    }

    /** The user's unused coupons (or vouchers), in the order the user got them. */
    synchronized List<Ticket> unused(AccountApi.User user, boolean coupon) throws JSONException {
        List<Ticket> unused = new ArrayList<>();
        for (Ticket ticket : wallet(user).tickets) {
            if (ticket.coupon == coupon && ticket.type() == 1) {
                unused.add(ticket);
            }
        }
        return unused;
    }

    /** The user's unused coupon (or voucher) with this id, or null. */
    synchronized Ticket unused(AccountApi.User user, boolean coupon, int id) throws JSONException {
        for (Ticket ticket : unused(user, coupon)) {
            if (ticket.id == id) {
                return ticket;
            }
        }
        return null;
    }

    /** A paid order took this much of the ticket: a coupon is used, a voucher once nothing is left. */
    synchronized void spend(Ticket ticket, BigDecimal amount) {
        ticket.left = ticket.coupon ? BigDecimal.ZERO : ticket.left.subtract(amount);
        ticket.used = ticket.left.signum() <= 0;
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

    /** type "1" the user's coupons (or vouchers) unused, "2" used, "3" expired, with the fields the screens read. */
    private synchronized String ticketList(AccountApi.User user, boolean coupon, Map<String, String> params)
            throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (Ticket ticket : wallet(user).tickets) {
            if (ticket.coupon == coupon && String.valueOf(ticket.type()).equals(params.get("type"))) {
                rows.add(new JSONObject(ticket.item.toString()).put("use_balance", amount(ticket.left)));
            }
        }
        return StubServer.ok(list(rows, params, coupon ? new String[]{"amount", "start_fee", "name", "range", "endtime"}
                : new String[]{"game_name", "use_balance", "balance", "endtime"}));
    }

    /** data.not_total, use_total and expire_total: the user's unused (type 1), used (2) and expired (3). */
    private synchronized String ticketCounts(AccountApi.User user, boolean coupon) throws JSONException {
        int[] counts = new int[4];
        for (Ticket ticket : wallet(user).tickets) {
            counts[ticket.type()] += ticket.coupon == coupon ? 1 : 0;
        }
        return StubServer.ok(new JSONObject()
                .put("not_total", counts[1])
                .put("use_total", counts[2])
                .put("expire_total", counts[3]));
    }

    /** type "2" the user's gift packs still usable, "1" those past their end time. */
    private List<JSONObject> gifts(AccountApi.User user, String type) throws JSONException {
        List<JSONObject> gifts = new ArrayList<>();
        for (JSONObject gift : wallet(user).gifts) {
            if ((expired(gift.getString("endtime")) ? "1" : "2").equals(type)) {
                gifts.add(gift);
            }
        }
        return gifts;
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

    /** Whether this end day (2030-12-31) is before today. */
    static boolean expired(String endTime) {
        return endTime.compareTo(LocalDate.now().toString()) < 0;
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
