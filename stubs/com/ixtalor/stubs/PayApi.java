package com.ixtalor.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The stand-in's billing of game orders (pay().goods), not the real service or a pay provider. It
 * creates an order (createSpendOrderNews), refusing it with 301 when the game asks for a real name
 * the player has not given and with 302 when the player's play time is used up (both as the
 * {@link RealNameApi} of this server holds them); lists the vouchers and coupons the order can use
 * (those of seed-wallet.json, the wallet's card package, numbered from 1 in the file's order, and
 * only for a player whom a test granted them with {@link #grantTickets}, since they pay too);
 * checks the security pay code; and takes payOrderNew's parts. Parts paid in the app alone
 * (balance, voucher, coupon, discount) settle the order at once: the balance is the wallet's
 * ({@link WalletApi#spend}). An order with a WeChat or Alipay part stays unpaid, its parts held,
 * until a test marks it paid with {@link #markPaid}; its pay page or QR code only links to the pay
 * app.
 */
public final class PayApi {

    /** One part of an order's payment as payOrderNew sends it. */
    public static final class Part {
        public final String payCode;
        public final BigDecimal amount;
        /** The voucher's or coupon's id; empty for the others. */
        public final String id;

        Part(String payCode, BigDecimal amount, String id) {
            this.payCode = payCode;
            this.amount = amount;
            this.id = id;
        }
    }

    /** One game order. */
    public static final class Order {
        public final String orderNumber;
        public final String uid;
        public final String cpNumber;
        public final String goodsName;
        public final BigDecimal amount;
        public boolean paid;
        /** The parts of the last payOrderNew: held while unpaid, taken once paid. */
        public List<Part> parts = new ArrayList<>();
        /** How many times the SDK asked queryOrderPayResult. */
        public int queries;
        final AccountApi.User user;

        Order(String orderNumber, AccountApi.User user, String uid, String cpNumber, String goodsName, BigDecimal amount) {
            this.orderNumber = orderNumber;
            this.user = user;
            this.uid = uid;
            this.cpNumber = cpNumber;
            this.goodsName = goodsName;
            this.amount = amount;
        }

        /** The amount of the part with this pay code, or null. */
        public BigDecimal part(String payCode) {
            for (Part part : parts) {
                if (part.payCode.equals(payCode)) {
                    return part.amount;
                }
            }
            return null;
        }
    }


    private final StubServer server;
    private final JSONObject seed = StubServer.seed("seed-wallet.json");
    private final List<Order> orders = new ArrayList<>();
    /** Users who chose to pay without the security code. */
    private final Set<Integer> freePassword = new HashSet<>();
    /** Pay tokens from checkPayPassword, each good for one payment, to their user's id. */
    private final Map<String, Integer> payTokens = new HashMap<>();
    /** Per "user id:voucher id": how much of the voucher has been spent. */
    private final Map<String, BigDecimal> voucherSpent = new HashMap<>();
    /** "user id:coupon id" of each coupon used. */
    private final Set<String> couponsUsed = new HashSet<>();
    /** Users whom a test granted the vouchers and coupons to pay with. */
    private final Set<Integer> ticketHolders = new HashSet<>();
    /** The game's discount on a ten-point scale; 10 is none. */
    private String discount = "10";

    PayApi(StubServer server) {
        this.server = server;
        server.onUser("createSpendOrderNews", this::createOrder);
        server.onUser("getVouchersList", this::vouchers);
        server.onUser("getCouponList", this::coupons);
        server.onUser("checkFreePassword", (user, params) ->
                StubServer.ok(new JSONObject().put("status", isFreePassword(user))));
        server.onUser("checkPayPassword", this::checkPayPassword);
        server.onUser("payOrderNew", this::payOrder);
        server.onUser("queryOrderPayResult", this::queryOrder);
    }

    /** This area of the given server, for a test. */
    public static PayApi of(StubServer server) {
        return server.area(PayApi.class);
    }

    /** Sets the game's discount, e.g. "8" for 20% off the part that vouchers and coupons leave. */
    public synchronized PayApi setDiscount(String value) {
        discount = value;
        return this;
    }

    /** Lets the player pay orders with the card package's vouchers and coupons: a test's own call. */
    public synchronized void grantTickets(AccountApi.User user) {
        ticketHolders.add(user.id);
    }

    /** Every order made so far, oldest first. */
    public synchronized List<Order> orders() {
        return new ArrayList<>(orders);
    }

    /**
     * What the billing does once the player has paid the WeChat or Alipay part: the order is paid
     * and its held parts are taken. Only a test calls it.
     */
    public synchronized void markPaid(String orderNumber) throws JSONException {
        Order order = order(orderNumber);
        if (order != null && !order.paid) {
            take(order);
        }
    }

    private synchronized boolean isFreePassword(AccountApi.User user) {
        return freePassword.contains(user.id);
    }

    private synchronized String createOrder(AccountApi.User user, Map<String, String> params) throws Exception {
        JSONObject realName = RealNameApi.of(server).config(user);
        if (realName.getInt("id_card_status") == 1 && user.idcard.isEmpty()) {
            return StubServer.fail(301, "根据国家相关规定，未实名认证的玩家不能充值");
        }
        if (realName.getInt("visitor_time_out") == 1) {
            return StubServer.fail(302, "您今日的游戏时间已用完，暂时不能充值");
        }
        String uid = params.getOrDefault("uid", "");
        boolean ownSmallAccount = false;
        for (LoginApi.SmallAccount account : LoginApi.of(server).smallAccounts(user)) {
            ownSmallAccount |= account.uid.equals(uid);
        }
        if (!ownSmallAccount) {
            return StubServer.fail(0, "小号不存在");
        }
        BigDecimal amount = decimal(params.get("orderamount"));
        if (amount.signum() <= 0) {
            return StubServer.fail(0, "订单金额有误");
        }
        Order order = new Order(String.format("SP%08d", orders.size() + 1), user, uid,
                params.getOrDefault("cpnumber", ""), params.getOrDefault("goods_name", ""), amount);
        orders.add(order);
        JSONArray payList = new JSONArray()
                .put(payMethod("alipay", "支付宝"))
                .put(payMethod("wxpay", "微信"));
        JSONArray payListExtend = new JSONArray()
                .put(payMethod("moneypay", "余额"))
                .put(payMethod("balancepay", "代金券"))
                .put(payMethod("couponpay", "优惠券"))
                .put(payMethod("discountpay", "折扣"));
        return StubServer.ok(new JSONObject()
                .put("game_icon", "")
                .put("ordernumber", order.orderNumber)
                .put("money", amount(amount))
                .put("welfare", seed.getJSONObject("wallet").getString("welfare"))
                .put("balance", WalletApi.of(server).money(user))
                .put("app_discount", new JSONObject().put("pay_extend_id", 4).put("value", discount))
                .put("payList", payList)
                .put("payListExtend", payListExtend));
    }

    /** data.total and data.list of {id, surplus_balance}: the unused vouchers with money left. */
    private synchronized String vouchers(AccountApi.User user, Map<String, String> params) throws Exception {
        List<JSONObject> usable = new ArrayList<>();
        JSONArray all = seed.getJSONArray("vouchers");
        for (int i = 0; i < all.length(); i++) {
            BigDecimal surplus = voucherSurplus(user, i + 1);
            if (surplus != null && surplus.signum() > 0) {
                usable.add(new JSONObject().put("id", i + 1).put("surplus_balance", amount(surplus)));
            }
        }
        return StubServer.ok(page(usable, params));
    }

    /** data.total and data.list of {id, amount, name}: the unused coupons this order reaches. */
    private synchronized String coupons(AccountApi.User user, Map<String, String> params) throws Exception {
        BigDecimal orderAmount = decimal(params.get("orderamount"));
        List<JSONObject> usable = new ArrayList<>();
        JSONArray all = seed.getJSONArray("coupons");
        for (int i = 0; i < all.length(); i++) {
            if (couponUsable(user, i + 1, orderAmount)) {
                JSONObject coupon = all.getJSONObject(i);
                usable.add(new JSONObject().put("id", i + 1).put("amount", coupon.getString("amount"))
                        .put("name", coupon.getString("name")));
            }
        }
        return StubServer.ok(page(usable, params));
    }

    private synchronized String checkPayPassword(AccountApi.User user, Map<String, String> params) throws Exception {
        if (user.payPassword.isEmpty()) {
            return StubServer.fail(0, "请先设置安全密码");
        }
        if (!user.payPassword.equals(params.get("pay_password"))) {
            return StubServer.fail(0, "安全密码错误");
        }
        if ("1".equals(params.get("is_free"))) {
            freePassword.add(user.id);
        }
        String payToken = UUID.randomUUID().toString().replace("-", "");
        payTokens.put(payToken, user.id);
        return StubServer.ok(new JSONObject().put("pay_token", payToken));
    }

    /**
     * Takes payList [{pay_code, pay_amount, id}], whose parts must reach the order's amount.
     * Balance and voucher parts need a pay token from checkPayPassword, unless the player pays
     * without the code. data is [] when the app's own parts paid the order, or else one
     * {name, result} for the WeChat or Alipay part: the pay page (is_client 0) or the QR code's
     * content (is_client 1).
     */
    private synchronized String payOrder(AccountApi.User user, Map<String, String> params) throws Exception {
        Order order = order(params.getOrDefault("ordernumber", ""));
        if (order == null || order.user != user || !"spend".equals(params.get("order_type"))) {
            return StubServer.fail(0, "订单不存在");
        }
        if (order.paid) {
            return StubServer.fail(0, "订单已支付");
        }
        List<Part> parts = new ArrayList<>();
        JSONArray payList = new JSONArray(params.getOrDefault("payList", "[]"));
        BigDecimal total = BigDecimal.ZERO;
        Part thirdParty = null;
        boolean needsCode = false;
        for (int i = 0; i < payList.length(); i++) {
            JSONObject item = payList.getJSONObject(i);
            Part part = new Part(item.optString("pay_code"), decimal(item.optString("pay_amount")), item.optString("id"));
            String refusal = refusal(user, order, part, payList);
            if (refusal != null) {
                return StubServer.fail(0, refusal);
            }
            needsCode |= part.payCode.equals("moneypay") || part.payCode.equals("balancepay");
            if (part.payCode.equals("alipay") || part.payCode.equals("wxpay")) {
                thirdParty = part;
            }
            parts.add(part);
            total = total.add(part.amount);
        }
        // Vouchers and coupons may cover more than the price (the SDK then shows 0 to pay); less is
        // refused.
        if (total.setScale(2, RoundingMode.HALF_UP).compareTo(order.amount) < 0) {
            return StubServer.fail(0, "支付金额不足");
        }
        if (needsCode && !freePassword.contains(user.id)
                && !Integer.valueOf(user.id).equals(payTokens.remove(params.getOrDefault("pay_token", "")))) {
            return StubServer.fail(0, "安全密码验证失败，请重新支付");
        }
        order.parts = parts;
        if (thirdParty == null) {
            take(order);
            return StubServer.ok("支付成功", new JSONArray());
        }
        String link = thirdParty.payCode.equals("alipay")
                ? "alipays://platformapi/startapp?ordernumber=" + order.orderNumber
                : "weixin://wxpay/bizpayurl?ordernumber=" + order.orderNumber;
        String result = "0".equals(params.get("is_client")) ? payPage(order, thirdParty, link) : link;
        return StubServer.ok(new JSONArray().put(new JSONObject().put("name", thirdParty.payCode).put("result", result)));
    }

    /** Why the billing refuses this part, or null when it can take it. */
    private String refusal(AccountApi.User user, Order order, Part part, JSONArray payList) throws JSONException {
        switch (part.payCode) {
            case "moneypay":
                return part.amount.compareTo(new BigDecimal(WalletApi.of(server).money(user))) > 0 ? "余额不足" : null;
            case "balancepay":
                BigDecimal surplus = voucherSurplus(user, toInt(part.id));
                return surplus == null || part.amount.compareTo(surplus) > 0 ? "代金券不可用" : null;
            case "couponpay":
                return couponUsable(user, toInt(part.id), order.amount)
                        && part.amount.compareTo(decimal(seed.getJSONArray("coupons").getJSONObject(toInt(part.id) - 1)
                        .getString("amount"))) == 0 ? null : "优惠券不可用";
            case "discountpay":
                // The discount is on what vouchers and coupons leave: (amount - them) x (10 - d) / 10.
                BigDecimal left = order.amount;
                for (int i = 0; i < payList.length(); i++) {
                    String code = payList.getJSONObject(i).optString("pay_code");
                    if (code.equals("balancepay") || code.equals("couponpay")) {
                        left = left.subtract(decimal(payList.getJSONObject(i).optString("pay_amount")));
                    }
                }
                BigDecimal expected = left.max(BigDecimal.ZERO).multiply(BigDecimal.TEN.subtract(decimal(discount)))
                        .divide(BigDecimal.TEN, 2, RoundingMode.HALF_UP);
                return part.amount.subtract(expected).abs().compareTo(new BigDecimal("0.01")) > 0 ? "折扣金额有误" : null;
            case "alipay":
            case "wxpay":
                return null;
            default:
                return "不支持的支付方式";
        }
    }

    private synchronized String queryOrder(AccountApi.User user, Map<String, String> params) throws Exception {
        Order order = order(params.getOrDefault("ordernumber", ""));
        if (order == null || order.user != user) {
            return StubServer.fail(0, "订单不存在");
        }
        order.queries++;
        return StubServer.ok(new JSONObject().put("status", order.paid ? 1 : 0));
    }

    /** The order is paid: the balance, voucher and coupon parts are taken. */
    private void take(Order order) throws JSONException {
        for (Part part : order.parts) {
            String key = order.user.id + ":" + part.id;
            if (part.payCode.equals("moneypay") && part.amount.signum() > 0) {
                WalletApi.of(server).spend(order.user, part.amount, "购买 " + order.goodsName);
            } else if (part.payCode.equals("balancepay")) {
                voucherSpent.put(key, voucherSpent.getOrDefault(key, BigDecimal.ZERO).add(part.amount));
            } else if (part.payCode.equals("couponpay")) {
                couponsUsed.add(key);
            }
        }
        order.paid = true;
    }

    /** What is left on the user's unused voucher with this id (from 1), or null for none. */
    private BigDecimal voucherSurplus(AccountApi.User user, int id) throws JSONException {
        JSONArray all = seed.getJSONArray("vouchers");
        if (!ticketHolders.contains(user.id) || id < 1 || id > all.length()
                || all.getJSONObject(id - 1).getInt("type") != 1) {
            return null;
        }
        BigDecimal spent = voucherSpent.getOrDefault(user.id + ":" + id, BigDecimal.ZERO);
        return decimal(all.getJSONObject(id - 1).getString("use_balance")).subtract(spent);
    }

    /** Whether the user's coupon with this id (from 1) is unused and the amount reaches it. */
    private boolean couponUsable(AccountApi.User user, int id, BigDecimal orderAmount) throws JSONException {
        JSONArray all = seed.getJSONArray("coupons");
        if (!ticketHolders.contains(user.id) || id < 1 || id > all.length()
                || couponsUsed.contains(user.id + ":" + id)) {
            return false;
        }
        JSONObject coupon = all.getJSONObject(id - 1);
        return coupon.getInt("type") == 1 && decimal(coupon.getString("start_fee")).compareTo(orderAmount) <= 0;
    }

    private Order order(String orderNumber) {
        for (Order order : orders) {
            if (order.orderNumber.equals(orderNumber)) {
                return order;
            }
        }
        return null;
    }

    /**
     * The stand-in's pay page: a link that the web view hands to the pay app, and a button that
     * reports the payment through the page's JavaScript bridge ("android"), as the real page does
     * when the pay app returns. The bridge's report is not a payment: the order stays unpaid here.
     */
    private static String payPage(Order order, Part part, String link) {
        String app = part.payCode.equals("alipay") ? "支付宝" : "微信";
        return "<head><meta charset=\"utf-8\"><title>支付</title></head><body>"
                + "<p>" + order.goodsName + "：￥" + amount(part.amount) + "</p>"
                + "<p><a id=\"pay\" href=\"" + link + "\">打开" + app + "完成支付</a></p>"
                + "<p><button onclick=\"android.payRes('{&quot;code&quot;:1,&quot;msg&quot;:&quot;支付完成&quot;}');"
                + "android.payResConfirm()\">已完成支付</button></p>"
                + "<script>function JSMethod(s) {}</script></body>";
    }

    private static JSONObject payMethod(String code, String name) throws JSONException {
        return new JSONObject().put("pay_code", code).put("pay_code_name", name).put("pay_status", true).put("icon", "");
    }

    /** data.total (all of them) and data.list: the asked page ("page" from 1) of the items. */
    private static JSONObject page(List<JSONObject> all, Map<String, String> params) throws JSONException {
        int page = Math.max(1, toInt(params.getOrDefault("page", "1")));
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * WalletApi.PAGE_SIZE; i < Math.min(all.size(), page * WalletApi.PAGE_SIZE); i++) {
            list.put(all.get(i));
        }
        return new JSONObject().put("total", all.size()).put("list", list);
    }

    private static BigDecimal decimal(String value) {
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException | NullPointerException e) {
            return BigDecimal.ZERO;
        }
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String amount(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

}
