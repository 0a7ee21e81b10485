/*
 * Runs the SDK's payment flow end to end under Robolectric. The game's pay().goods call or the
 * hand-entry order form starts GamePropsBuyActivity, and the tests tap its voucher, coupon,
 * balance and pay method controls. They check both the amounts shown and the server's order,
 * wallet and ticket records. buyAs keeps the activity in screen and the buyer in player; root,
 * list, payByWeChat and passTime all act on screen, so buyAs or an explicit waitForStarted must
 * run first. Results the game receives are collected in results, and time-driven behaviour such as
 * QR polling moves only when passTime runs the main looper's clock.
 */
package com.ixtalor.pay;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtalor.SdkTestCase;
import com.ixtalor.sdk.OrderInfo;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.Account;
import com.ixtalor.sdk.ui.account.AccountFragment;
import com.ixtalor.sdk.ui.addiction.AntiAddictionAlertDialog;
import com.ixtalor.sdk.ui.common.MsgAlertDialog;
import com.ixtalor.sdk.ui.goods.GameOrderEditDialog;
import com.ixtalor.sdk.ui.goods.GamePropsBuyActivity;
import com.ixtalor.sdk.ui.goods.OrderCreateFailureDialog;
import com.ixtalor.sdk.ui.payment.PayCompletedAlertDialog;
import com.ixtalor.sdk.ui.payment.PayMethodSelectorDialog;
import com.ixtalor.sdk.ui.payment.ScanQRCodePayDialog;
import com.ixtalor.sdk.ui.payment.SecurityPayCodeDialog;
import com.ixtalor.sdk.ui.payment.WebPayActivity;
import com.ixtalor.sdk.ui.realname.RealNameAuthEditDialog;
import com.ixtalor.sdk.ui.ticket.CouponTypeListFragment;
import com.ixtalor.stubs.AccountApi;
import com.ixtalor.stubs.PayApi;
import com.ixtalor.stubs.RealNameApi;
import com.ixtalor.stubs.StubServer;
import com.ixtalor.stubs.WalletApi;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 61 to 68 and 70: a game sells an item with pay().goods(...) or the hand-entry order form
 * (GameOrderEditDialog), and the player pays it on the order screen, from the balance, vouchers
 * and coupons, with the security code, through the pay app's web page or a QR code, on the
 * stand-in's billing.
 */
public class PayJobsTest extends SdkTestCase {

    /**
     * The security code that payer() stores for the user and that tests type to pass. Any other
     * code is refused.
     */
    private static final String PAY_CODE = "123456";

    /** What the game's OnPaymentResultCallbacks got. */
    private final List<Integer> results = new ArrayList<>();
    private AccountApi.User player;
    private GamePropsBuyActivity screen;

    @Test
    public void orderPaidWhollyFromTheBalanceWithTheSecurityCode() throws Exception {
        // Balance 50 against a price of 30: once the voucher and coupon are taken off, the payment
        // leaves 50 - 30 = 20.00.
        AccountApi.User user = payer();
        topUp(user, "50.00");
        buyAs(user, 30.0);
        // The screen's own toolbar only: no system title bar above it.
        assertNull(screen.getActionBar());
        assertEquals("订单编号:  CP20240601", text(root(), "xt_tv_order_number"));
        assertEquals("测试游戏", text(root(), "xt_tv_game_name"));
        assertEquals("钻石×300", text(root(), "xt_tv_props_name"));
        assertEquals("￥30.0", text(root(), "xt_tv_price"));
        // The order exists on the server as soon as the screen opens, before any payment.
        PayApi.Order order = waitForOrder();
        assertEquals("CP20240601", order.cpNumber);
        waitFor("the coupons", () -> "共5张可用".equals(text(root(), "xt_tv_coupon_num")));
        assertEquals("50.00", text(root(), "xt_tv_over"));
        assertEquals("-￥14.5", text(root(), "xt_tv_over_pay_price"));

        // The player takes off the voucher and the coupon chosen for them: the balance pays it all.
        tap(list("xt_list_view_voucher"), 0);
        tap(list("xt_list_view_coupon"), 0);
        // With both taken off, the balance covers the whole 30 and nothing is left for a pay app.
        assertEquals("-￥30.0", text(root(), "xt_tv_over_pay_price"));
        assertEquals("￥0.0", text(root(), "xt_tv_pay_amount"));

        view(root(), "xt_tv_pay").performClick();
        SecurityPayCodeDialog code = waitForShown(screen, SecurityPayCodeDialog.class);
        // A wrong code is refused with a toast; the dialog stays open and the order stays unpaid.
        enterCode(code, "654321");
        waitFor("the refusal", () -> "安全密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(code.isAdded());
        assertFalse(order.paid);

        passTime(Duration.ofSeconds(1));
        enterCode(code, PAY_CODE);
        // The right code pays from the balance alone: one result of 1, the screen finishing, and a
        // single payment part on the order.
        waitFor("the game's result", () -> results.size() == 1);
        assertEquals(Arrays.asList(1), results);
        assertTrue(screen.isFinishing());
        assertTrue(order.paid);
        assertEquals(1, order.parts.size());
        assertEquals("20.00", WalletApi.of(server).money(player));
    }

    @Test
    public void voucherCouponAndDiscountLeaveTheRightAmountToPay() throws Exception {
        // The 8 折 discount is set on the server before the order is made, so the screen picks it
        // up when it loads.
        PayApi.of(server).setDiscount("8");
        AccountApi.User user = signIn();
        PayApi.of(server).grantTickets(user);
        topUp(user, "100.00");
        buyAs(user, 100.0);
        waitFor("the coupons", () -> "共11张可用".equals(text(root(), "xt_tv_coupon_num")));
        assertEquals("共21张可用", text(root(), "xt_tv_voucher_num"));
        assertEquals("10.50元代金券", text(row(list("xt_list_view_voucher"), 0), "xt_tv_voucher_name"));
        assertEquals("新人满减券 01", text(row(list("xt_list_view_coupon"), 0), "xt_tv_coupon_name"));
        // 100 - 10.50 - 10 leaves 79.5; at 8 折 the discount is 15.9 and the balance pays 63.6.
        assertEquals("折扣(8.0折)", text(root(), "xt_tv_discount"));
        assertEquals("-￥15.9", text(root(), "xt_tv_discount_price"));
        assertEquals("-￥63.6", text(root(), "xt_tv_over_pay_price"));
        assertEquals("￥0.0", text(root(), "xt_tv_pay_amount"));

        // Tapping the balance row turns balance payment off, and the whole 63.6 moves to the
        // amount left to pay.
        view(root(), "xt_layout_over_pay").performClick();
        assertEquals("-￥0.0", text(root(), "xt_tv_over_pay_price"));
        assertEquals("￥63.6", text(root(), "xt_tv_pay_amount"));

        // Another coupon, of 5: 84.5 left, 16.9 off, 67.6 to pay.
        tap(list("xt_list_view_coupon"), 1);
        assertEquals("-￥16.9", text(root(), "xt_tv_discount_price"));
        assertEquals("￥67.6", text(root(), "xt_tv_pay_amount"));
    }

    @Test
    public void vouchersTurnedOffStillLeaveTheCouponAndTheBalanceToPay() throws Exception {
        // Disabling "balancepay" hides the voucher section, so only the coupon reduces the price.
        // In the web pay test, the voucher's share of a paid order is also recorded under
        // balancepay.
        PayApi.of(server).disable("balancepay");
        AccountApi.User user = signIn();
        PayApi.of(server).grantTickets(user);
        topUp(user, "100.00");
        buyAs(user, 100.0);
        waitFor("the coupons", () -> "共11张可用".equals(text(root(), "xt_tv_coupon_num")));
        assertEquals(View.GONE, view(root(), "xt_layout_voucher_pay").getVisibility());
        // 100 - the coupon's 10 leaves 90, all from the balance.
        assertEquals("-￥90.0", text(root(), "xt_tv_over_pay_price"));
        assertEquals("￥0.0", text(root(), "xt_tv_pay_amount"));
    }

    @Test
    public void payMethodChosenOpensTheWebPayPageAndThePaidOrderReachesTheGame() throws Exception {
        // With both pay app packages registered (packages only, no activities), the chosen method
        // leads to the web pay page rather than a QR code.
        installPayApps();
        buyAs(payer(), 100.0);
        PayApi.Order order = waitForOrder();
        waitFor("the coupons", () -> "共11张可用".equals(text(root(), "xt_tv_coupon_num")));
        // No balance: the voucher and the coupon leave 79.5 for the pay app.
        assertEquals(View.GONE, view(root(), "xt_layout_over_pay").getVisibility());
        assertEquals("￥79.5", text(root(), "xt_tv_pay_amount"));

        view(root(), "xt_tv_pay").performClick();
        enterCode(waitForShown(screen, SecurityPayCodeDialog.class), PAY_CODE);
        // The selector lists WeChat in row 0 and Alipay in row 1.
        PayMethodSelectorDialog methods = waitForShown(screen, PayMethodSelectorDialog.class);
        ListView list = view(methods, "pay_method_list");
        assertEquals("微信支付", text(row(list, 0), "pay_method_title"));
        assertEquals("支付宝支付", text(row(list, 1), "pay_method_title"));
        tap(list, 1);
        view(methods, "pay_method_confirm").performClick();

        WebPayActivity page = waitForStarted(screen, WebPayActivity.class);
        assertNull(page.getActionBar());
        WebView webView = view(page.getWindow().getDecorView(), "xt_pay_web_view");
        String link = "alipays://platformapi/startapp?ordernumber=" + order.orderNumber;
        // The page is loaded through loadData as Base64-encoded HTML, so the data is decoded
        // before the order's link is searched for.
        String html = new String(Base64.decode(shadowOf(webView).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(html.contains(link));
        // The page's link goes to the Alipay app.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        // The page's client handles the alipays: link itself and starts an activity with the link
        // as its data, from the page activity.
        assertEquals(link, shadowOf(page).getNextStartedActivity().getData().toString());
        assertFalse(order.paid);

        // The player pays in the app; the billing has the money, then the page reports it.
        PayApi.of(server).markPaid(order.orderNumber);
        // The object the page reaches under the name "android". Calling payRes and then
        // payResConfirm, as the page would, leads to one result of 1 and both activities
        // finishing.
        WebPayActivity.JavaScriptInterface bridge =
                (WebPayActivity.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("android");
        bridge.payRes("{\"code\":1,\"msg\":\"支付完成\"}");
        bridge.payResConfirm();
        assertEquals(Arrays.asList(1), results);
        assertTrue(page.isFinishing());
        assertTrue(screen.isFinishing());
        // The parts add up to the price: 79.5 + 10.50 + 10 = 100. compareTo is used because
        // BigDecimal.equals would also compare scale.
        assertEquals(0, new BigDecimal("79.5").compareTo(order.part("alipay")));
        assertEquals(0, new BigDecimal("10.50").compareTo(order.part("balancepay")));
        assertEquals(0, new BigDecimal("10").compareTo(order.part("couponpay")));
        // The voucher's 10.50 is recorded as balancepay, yet the wallet still reads 0.00 because
        // this player was never topped up.
        assertEquals("0.00", WalletApi.of(server).money(player));

        // The coupon that paid is used now: the card package lists it under 已使用.
        XTApiManager.with(game).menu().show();
        // Goes menu, then account, then card package. The used list is the CouponTypeListFragment
        // whose coupon_type argument is USED.
        view(waitForNested(AccountFragment.class), "xt_ll_ticket_over").performClick();
        ListView used = view(waitForNested(CouponTypeListFragment.class,
                coupons -> "USED".equals(coupons.getArguments().getString("coupon_type"))), "xt_voucher_list");
        waitFor("the used coupon", () -> used.getCount() == 1);
        assertEquals("新人满减券 01", text(row(used, 0), "xt_tv_coupon_name"));
    }

    @Test
    public void qrCodeWithoutThePayAppTimesOutUnpaidThenReportsTheOrderThePlayerPaid() throws Exception {
        buyAs(payer(), 100.0);
        PayApi.Order order = waitForOrder();
        waitFor("the coupons", () -> "共11张可用".equals(text(root(), "xt_tv_coupon_num")));

        // WeChat is not installed here, so choosing it shows a QR code dialog; its code bitmap is
        // 200 pixels wide.
        ScanQRCodePayDialog qr = payByWeChat();
        assertEquals("微信支付", text(root(qr), "scan_qr_code_pay_method_title"));
        assertEquals("未检测到微信客户端，请扫码完成支付", text(root(qr), "scan_qr_code_tips"));
        ImageView code = view(qr, "scan_qr_code");
        assertEquals(200, ((BitmapDrawable) code.getDrawable()).getBitmap().getWidth());

        // It asks every 3 s; the billing answers unpaid until the 3 minutes are up.
        for (int poll = 1; poll < 60; poll++) {
            // Each step moves the clock 3 s and waits for the answer before moving on. The 59
            // steps reach 177 s; the next 3 s step reaches 180 s, the 3 minutes, and expires the
            // code instead of sending a 60th query.
            passTime(Duration.ofSeconds(3));
            waitFor("the answer to poll " + poll, () -> nextPollScheduled(qr));
        }
        assertEquals(59, order.queries);
        passTime(Duration.ofSeconds(3));
        // Expiry closes the QR dialog and shows an alert. The screen stays open so the player can
        // pay again.
        MsgAlertDialog expired = waitForShown(screen, MsgAlertDialog.class);
        assertEquals("二维码已失效，请重新支付！", text(root(expired), "msg_alert_message"));
        assertFalse(qr.isAdded());
        assertFalse(order.paid);
        assertTrue(results.isEmpty());
        assertFalse(screen.isFinishing());

        view(expired, "msg_alert_confirm").performClick();
        // The player takes off the voucher and puts it back: the expired code's WeChat part paid nothing.
        tap(list("xt_list_view_voucher"), 0);
        assertEquals("￥90.0", text(root(), "xt_tv_pay_amount"));
        tap(list("xt_list_view_voucher"), 0);
        // A new QR dialog. Once the order is marked paid on the server, the next 3 s poll finds it
        // paid and shows the completed dialog.
        ScanQRCodePayDialog again = payByWeChat();
        PayApi.of(server).markPaid(order.orderNumber);
        passTime(Duration.ofSeconds(3));
        PayCompletedAlertDialog done = waitForShown(screen, PayCompletedAlertDialog.class);
        assertFalse(again.isAdded());
        assertEquals("支付成功", text(root(done), "pay_completed_title"));
        // Only the completed dialog's button reports the result and finishes the screen.
        view(done, "pay_completed_button").performClick();
        assertEquals(Arrays.asList(1), results);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void orderRefusedForRealNameOpensTheGateAndGoesOnOnceVerified() throws Exception {
        // With real name required, the order is refused: the failure dialog appears and the server
        // holds no order.
        RealNameApi.of(server).setRealNameRequired(true);
        buyAs(signIn(), 30.0);
        OrderCreateFailureDialog gate = waitForShown(screen, OrderCreateFailureDialog.class);
        assertTrue(PayApi.of(server).orders().isEmpty());

        view(gate, "xt_tv_continue_auth").performClick();
        RealNameAuthEditDialog edit = waitForShown(screen, RealNameAuthEditDialog.class);
        // The type argument is written out because T would otherwise be inferred as View, which
        // has no setText.
        SdkTestCase.<EditText>view(edit, "xt_tv_name").setText("张三");
        SdkTestCase.<EditText>view(edit, "xt_tv_card").setText("11010519491231002X");
        view(edit, "xt_tv_confirm_submit").performClick();
        // Verifying leads to the order being made: it now exists, the gate closes and the player's
        // real name is stored.
        PayApi.Order order = waitForOrder();
        waitFor("the gate closed", () -> !gate.isAdded());
        assertEquals("张三", player.realname);
        // The balance text reading 0.00 shows that the screen has loaded the new order.
        waitFor("the order on the screen", () -> "0.00".equals(text(root(), "xt_tv_over")));
        assertEquals("CP20240601", order.cpNumber);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void orderRefusedForPlayTimeUsedUpShowsTheLimitAndCloses() throws Exception {
        AccountApi.User visitor = signIn();
        // With 60 minutes recorded as played, the order is refused. The anti-addiction alert
        // starts as an activity from the application, the screen finishes, and neither an order
        // nor a result is made.
        RealNameApi.of(server).setMinutesPlayed(visitor, 60);
        buyAs(visitor, 30.0);
        // A one-element array lets the lambda keep the intent it polls for.
        Intent[] alert = new Intent[1];
        waitFor("the limit dialog", () ->
                (alert[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(AntiAddictionAlertDialog.class.getName(), alert[0].getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertTrue(PayApi.of(server).orders().isEmpty());
        assertTrue(results.isEmpty());
    }

    @Test
    public void logoutFromTheOrderScreenClosesItAndReachesTheGame() throws Exception {
        List<Integer> logouts = new ArrayList<>();
        // Logouts are collected the same way as results; [1] means one logout reached the game.
        XTApiManager.with(game).setOnLogoutCallback(logouts::add);
        buyAs(signIn(), 30.0);
        waitForOrder();
        XTApiManager.with(game).auth().logout();
        passTime(Duration.ofMillis(500));
        waitFor("the logout", () -> screen.isFinishing());
        assertEquals(Arrays.asList(1), logouts);
    }

    @Test
    public void orderEnteredByHandInTheGameOrderFormIsMadeAndShown() throws Exception {
        // This test does not use buyAs, so it signs in, registers and sets screen itself.
        player = signIn();
        register();
        handOrder("18.8").performClick();
        screen = waitForStarted(game, GamePropsBuyActivity.class);
        assertEquals("月卡", text(root(), "xt_tv_props_name"));
        assertEquals("￥18.8", text(root(), "xt_tv_price"));
        PayApi.Order order = waitForOrder();
        // compareTo ignores scale, so 18.8 matches however the server stored the amount.
        assertEquals(0, new BigDecimal("18.8").compareTo(order.amount));
        assertEquals("月卡", order.goodsName);

        // The price left empty is an order of 0: the billing refuses it and no order is made.
        handOrder("").performClick();
        // A second screen starts even for the refused order. The toast reports the refusal and the
        // order count stays at 1.
        waitForStarted(game, GamePropsBuyActivity.class);
        waitFor("the refusal", () -> "订单金额有误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, PayApi.of(server).orders().size());
    }

    /**
     * A signed-in player who bound a phone and set the security code before this login, and to whom
     * the test grants the card package's vouchers and coupons to pay with.
     */
    private AccountApi.User payer() throws Exception {
        // The phone and code are set on the server's user, then its login data is written into the
        // local account store. The SDK then finds them as if the account had them at login.
        AccountApi.User user = signIn();
        PayApi.of(server).grantTickets(user);
        user.mobile = "13800138000";
        user.payPassword = PAY_CODE;
        AccountHelper.getDefault().modifyAccount(Account.format(StubServer.ok(user.loginData())).getData());
        return user;
    }

    /** The game sells 钻石×300 at this price to the player; the order screen opens. */
    private void buyAs(AccountApi.User user, double price) {
        // Sets player and screen for the later helpers; register runs before pay().goods.
        player = user;
        register();
        OrderInfo item = new OrderInfo();
        item.setProductName("钻石×300");
        item.setProductDesc("300颗钻石");
        item.setProductPrice(price);
        item.setCpNumber("CP20240601");
        item.setGameServerId("s1");
        item.setGameServerName("一区");
        item.setGameUserId("r1001");
        item.setGameUserName("勇者");
        // results::add receives each payment result the SDK reports to the game.
        XTApiManager.with(game).pay().goods(item, results::add);
        screen = waitForStarted(game, GamePropsBuyActivity.class);
    }

    /** GameOrderEditDialog.show(game), filled with 月卡 at this price; returns its 确定. */
    private View handOrder(String price) {
        GameOrderEditDialog form = GameOrderEditDialog.show(game);
        // Lets the form be shown before its fields are looked up.
        idle();
        // Each pair is an id suffix and its text; the full id is game_order_edit_ followed by the
        // suffix.
        String[][] fields = {{"goods_name", "月卡"}, {"goods_description", "30天月卡"}, {"goods_price", price},
                {"service_id", "s2"}, {"service_name", "二区"}, {"role_id", "r2002"}, {"role_name", "法师"}};
        for (String[] field : fields) {
            SdkTestCase.<EditText>view(form, "game_order_edit_" + field[0]).setText(field[1]);
        }
        View confirm = view(form, "game_order_edit_confirm");
        assertEquals("确定", ((TextView) confirm).getText().toString());
        return confirm;
    }

    private PayApi.Order waitForOrder() {
        // Passes only while exactly one order exists, then returns it.
        waitFor("the order", () -> PayApi.of(server).orders().size() == 1);
        return PayApi.of(server).orders().get(0);
    }

    /** Security code, then WeChat, the method chosen for the player; the app is not installed. */
    private ScanQRCodePayDialog payByWeChat() {
        // No method row is tapped, so the selector's preselected method, WeChat, is the one
        // confirmed.
        view(root(), "xt_tv_pay").performClick();
        enterCode(waitForShown(screen, SecurityPayCodeDialog.class), PAY_CODE);
        PayMethodSelectorDialog methods = waitForShown(screen, PayMethodSelectorDialog.class);
        view(methods, "pay_method_confirm").performClick();
        return waitForShown(screen, ScanQRCodePayDialog.class);
    }

    private void enterCode(SecurityPayCodeDialog dialog, String code) {
        SdkTestCase.<EditText>view(dialog, "xt_custom_pwd_input").setText(code);
        view(dialog, "xt_tv_submit").performClick();
    }

    private View root() {
        // The activity's decor view, so ids anywhere in its window are found.
        return screen.getWindow().getDecorView();
    }

    private ListView list(String idName) {
        return view(root(), idName);
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The player taps this row of the list. */
    private static void tap(ListView list, int position) {
        // Unlike the message tests, this passes the row view itself to performItemClick.
        list.performItemClick(row(list, position), position, position);
    }

    /**
     * Whether the QR dialog has its next poll waiting, i.e. the answer to the last one has come.
     * The clock moves on only then, so no poll is still out when the 3 minutes end.
     */
    private static boolean nextPollScheduled(ScanQRCodePayDialog dialog) {
        // Reads the dialog's private Handler by reflection; a queued ACTION_TASK_WHAT message is
        // the next poll. A missing field or a refused access fails the test.
        try {
            Field field = ScanQRCodePayDialog.class.getDeclaredField("orderPayResultHandler");
            field.setAccessible(true);
            return ((Handler) field.get(dialog)).hasMessages(ScanQRCodePayDialog.ACTION_TASK_WHAT);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void installPayApps() {
        for (String app : new String[]{"com.tencent.mm", "com.eg.android.AlipayGphone"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(game.getPackageManager()).installPackage(info);
        }
    }

    /** Runs the main looper through this much time, as the clock passes. */
    private void passTime(Duration duration) {
        // idleFor advances the main looper's clock and runs whatever falls due; the base class's
        // idle then runs as well.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        idle();
    }
}
