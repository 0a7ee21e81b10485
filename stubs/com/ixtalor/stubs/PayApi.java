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
 * (the unused ones of the player's card package, kept by {@link WalletApi}: those a test granted
 * with {@link #grantTickets}, since they pay too, and those claimed in the game tab); checks the
 * security pay code; and takes payOrderNew's parts. Parts paid in the app alone (balance, voucher,
 * coupon, discount) settle the order at once: the balance, vouchers and coupons are the wallet's
 * ({@link WalletApi#spend}). An order with a WeChat or Alipay part stays unpaid, its parts held,
 * until a test marks it paid with {@link #markPaid}; its pay page or QR code only links to the pay
 * app. The player's orders are "my orders" (getSpendOrder, getSpendOrderDetail), where an unpaid one
 * can be cancelled (operateOrder).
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
        final String details;
        public final BigDecimal amount;
        final String createTime = now();
        /** When the order was paid; empty before. */
        String paidTime = "";
        public boolean paid;
        /** Closed by the player (operateOrder) while unpaid. */
        public boolean cancelled;
        /** The parts of the last payOrderNew: held while unpaid, taken once paid. */
        public List<Part> parts = new ArrayList<>();
        /** How many times the SDK asked queryOrderPayResult. */
        public int queries;
        final AccountApi.User user;

        Order(String orderNumber, AccountApi.User user, String uid, String cpNumber, String goodsName, String details,
              BigDecimal amount) {
            this.orderNumber = orderNumber;
            this.user = user;
            this.uid = uid;
            this.cpNumber = cpNumber;
            this.goodsName = goodsName;
            this.details = details;
            this.amount = amount;
        }

        /** As "my orders" shows it: 0 unpaid, 1 paid, 4 closed. */
        int status() {
            return cancelled ? 4 : paid ? 1 : 0;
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


    /** The names of the pay codes. */
    private static final Map<String, String> PAY_NAMES = Map.of("alipay", "支付宝", "wxpay", "微信", "moneypay", "余额",
            "balancepay", "代金券", "couponpay", "优惠券", "discountpay", "折扣");

    private final StubServer server;
    private final JSONObject seed = StubServer.seed("seed-wallet.json");
    private final List<Order> orders = new ArrayList<>();
    /** Users who chose to pay without the security code. */
    private final Set<Integer> freePassword = new HashSet<>();
    /** Pay tokens from checkPayPassword, each good for one payment, to their user's id. */
    private final Map<String, Integer> payTokens = new HashMap<>();
    /** The game's discount on a ten-point scale; 10 is none. */
    private String discount = "10";
    /** Pay codes the game has turned off. */
    private final Set<String> disabled = new HashSet<>();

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
        server.onUser("getSpendOrder", this::spendOrders);
        server.onUser("getSpendOrderDetail", this::spendOrderDetail);
        server.onUser("operateOrder", this::operateOrder);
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

    /** Turns off a way to pay (e.g. "balancepay", the vouchers) for the orders made from now on. */
    public synchronized PayApi disable(String payCode) {
        disabled.add(payCode);
        return this;
    }

    /**
     * Puts seed-wallet.json's coupons and vouchers into the player's card package, to pay orders
     * with: a test's own call.
     */
    public synchronized void grantTickets(AccountApi.User user) throws JSONException {
        for (String kind : new String[]{"coupons", "vouchers"}) {
            JSONArray all = seed.getJSONArray(kind);
            for (int i = 0; i < all.length(); i++) {
                WalletApi.of(server).addTicket(user, kind.equals("coupons"), all.getJSONObject(i));
            }
        }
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
        Order order = new Order(String.format("SP%08d", orders.size() + 1), user, uid, params.getOrDefault("cpnumber", ""),
                params.getOrDefault("goods_name", ""), params.getOrDefault("goods_desc", ""), amount);
        orders.add(order);
        JSONArray payList = new JSONArray()
                .put(payMethod("alipay"))
                .put(payMethod("wxpay"));
        JSONArray payListExtend = new JSONArray()
                .put(payMethod("moneypay"))
                .put(payMethod("balancepay"))
                .put(payMethod("couponpay"))
                .put(payMethod("discountpay"));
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
        for (WalletApi.Ticket voucher : WalletApi.of(server).unused(user, false)) {
            usable.add(new JSONObject().put("id", voucher.id).put("surplus_balance", amount(voucher.left)));
        }
        return StubServer.ok(page(usable, params));
    }

    /** data.total and data.list of {id, amount, name}: the unused coupons this order reaches. */
    private synchronized String coupons(AccountApi.User user, Map<String, String> params) throws Exception {
        BigDecimal orderAmount = decimal(params.get("orderamount"));
        List<JSONObject> usable = new ArrayList<>();
        for (WalletApi.Ticket coupon : WalletApi.of(server).unused(user, true)) {
            if (reaches(coupon, orderAmount)) {
                usable.add(new JSONObject().put("id", coupon.id).put("amount", coupon.item.getString("amount"))
                        .put("name", coupon.item.getString("name")));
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
        if (order.cancelled) {
            return StubServer.fail(0, "订单已关闭");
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
                WalletApi.Ticket voucher = WalletApi.of(server).unused(user, false, toInt(part.id));
                return voucher == null || part.amount.compareTo(voucher.left) > 0 ? "代金券不可用" : null;
            case "couponpay":
                WalletApi.Ticket coupon = WalletApi.of(server).unused(user, true, toInt(part.id));
                return coupon != null && reaches(coupon, order.amount) && part.amount.compareTo(coupon.left) == 0
                        ? null : "优惠券不可用";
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
        WalletApi wallet = WalletApi.of(server);
        for (Part part : order.parts) {
            if (part.payCode.equals("moneypay") && part.amount.signum() > 0) {
                wallet.spend(order.user, part.amount, "购买 " + order.goodsName);
            } else if (part.payCode.equals("balancepay") || part.payCode.equals("couponpay")) {
                wallet.spend(wallet.unused(order.user, part.payCode.equals("couponpay"), toInt(part.id)), part.amount);
            }
        }
        order.paid = true;
        order.paidTime = now();
    }

    /** Whether the order's amount reaches the coupon's start_fee. */
    private static boolean reaches(WalletApi.Ticket coupon, BigDecimal orderAmount) {
        return decimal(coupon.item.optString("start_fee")).compareTo(orderAmount) <= 0;
    }

    /** "My orders": the player's orders, newest first, whichever small account asks. */
    private synchronized String spendOrders(AccountApi.User user, Map<String, String> params) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (Order order : orders) {
            if (order.user == user) {
                rows.add(0, new JSONObject().put("ordernumber", order.orderNumber).put("createtime", order.createTime)
                        .put("goods_name", order.goodsName).put("orderamount", amount(order.amount))
                        .put("status", order.status()));
            }
        }
        return StubServer.ok(page(rows, params));
    }

    /** data.orderInfo of one of the player's orders, with a pay log of each part once it is paid. */
    private synchronized String spendOrderDetail(AccountApi.User user, Map<String, String> params) throws Exception {
        Order order = order(params.getOrDefault("ordernumber", ""));
        if (order == null || order.user != user) {
            return StubServer.fail(0, "订单不存在");
        }
        JSONArray logs = new JSONArray();
        for (int i = 0; order.paid && i < order.parts.size(); i++) {
            Part part = order.parts.get(i);
            logs.put(new JSONObject().put("paycodename", PAY_NAMES.get(part.payCode))
                    .put("amount", amount(part.amount)).put("paynumber", order.orderNumber + "-" + (i + 1))
                    .put("status", 1).put("createtime", order.paidTime));
        }
        return StubServer.ok(new JSONObject().put("orderInfo", new JSONObject()
                .put("ordernumber", order.orderNumber)
                .put("game_name", seed.getString("game_name"))
                .put("orderamount", amount(order.amount))
                .put("status", order.status())
                .put("createtime", order.createTime)
                .put("payamount", amount(order.amount))
                .put("nickname", user.nickname)
                .put("order_goods", new JSONArray().put(new JSONObject().put("name", order.goodsName)
                        .put("details", order.details)))
                .put("order_pay_logs", logs)));
    }

    /** Cancels (closes) an unpaid order; data.status 1 says it was cancelled. */
    private synchronized String operateOrder(AccountApi.User user, Map<String, String> params) throws Exception {
        Order order = order(params.getOrDefault("ordernumber", ""));
        if (order == null || order.user != user || !"spend".equals(params.get("order_type"))) {
            return StubServer.fail(0, "订单不存在");
        }
        if (order.status() != 0) {
            return StubServer.fail(0, "该订单不能取消");
        }
        order.cancelled = true;
        return StubServer.ok("订单已取消", new JSONObject().put("status", 1));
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

    private JSONObject payMethod(String code) throws JSONException {
        return new JSONObject().put("pay_code", code).put("pay_code_name", PAY_NAMES.get(code))
                .put("pay_status", !disabled.contains(code)).put("icon", "");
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

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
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
