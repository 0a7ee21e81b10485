/*
 * Robolectric tests that drive the SDK menu's account tab (coupons and vouchers, wallet, top-up,
 * gift packs and orders) against an in-process stub server, and check both the shown text or list
 * counts and the state the stub records. Most tests sign in through the shared `player` field,
 * register, show the menu and tap an account-tab entry via `openFromAccount` and `open`. Lists are
 * read through `row`, which has the adapter draw a row, and further pages are requested by
 * `pullUp`, which feeds a synthetic upward drag to the screen's SpringView. Top-ups finish through
 * `payPageReports`, which calls the pay page's JavaScript bridge the way its script would.
 */
package com.ixtalor.wallet;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ixtalor.SdkTestCase;
import com.ixtalor.core.widget.spring.SpringView;
import com.ixtalor.sdk.OrderInfo;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.ui.account.AccountFragment;
import com.ixtalor.sdk.ui.game.GameDiscountFragment;
import com.ixtalor.sdk.ui.game.GameGiftListFragment;
import com.ixtalor.sdk.ui.game.GameGiftReceiveDialog;
import com.ixtalor.sdk.ui.gift.GiftCenterFragment;
import com.ixtalor.sdk.ui.gift.MyGiftBeUsedFragment;
import com.ixtalor.sdk.ui.gift.MyGiftExpiredFragment;
import com.ixtalor.sdk.ui.goods.GamePropsBuyActivity;
import com.ixtalor.sdk.ui.menu.MenuFragment;
import com.ixtalor.sdk.ui.order.OrderDetailFragment;
import com.ixtalor.sdk.ui.order.OrderListFragment;
import com.ixtalor.sdk.ui.payment.WebPayActivity;
import com.ixtalor.sdk.ui.ticket.CouponListFragment;
import com.ixtalor.sdk.ui.ticket.CouponTypeListFragment;
import com.ixtalor.sdk.ui.ticket.TicketListFragment;
import com.ixtalor.sdk.ui.ticket.VoucherListFragment;
import com.ixtalor.sdk.ui.ticket.VoucherTypeListFragment;
import com.ixtalor.sdk.ui.wallet.WalletFragment;
import com.ixtalor.sdk.ui.wallet.WalletRechargeFragment;
import com.ixtalor.sdk.ui.wallet.WelfareDescriptionFragment;
import com.ixtalor.stubs.AccountApi;
import com.ixtalor.stubs.PayApi;
import com.ixtalor.stubs.StubServer;
import com.ixtalor.stubs.WalletApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 46 to 50: the account tab's coupons and vouchers, wallet, top-up, gift packs and orders,
 * driven from the menu on the stand-in.
 */
public class WalletJobsTest extends SdkTestCase {

    @Test
    public void couponAndVoucherTabsShowTheCountsAndPageTheLists() throws Exception {
        // The test grants the player the seed's 23 coupons and 23 vouchers; one coupon and two
        // vouchers are past their end time.
        player = signIn();
        PayApi.of(server).grantTickets(player);
        openFromAccount("xt_ll_ticket_over", TicketListFragment.class);
        CouponListFragment coupons = waitForNested(CouponListFragment.class);
        // The coupon tab counts 22 unused coupons: the 23 granted minus the one whose end time has
        // passed.
        waitFor("unused coupon count", () -> "(22)".equals(text(coupons.getView(), "xt_tv_unused_count")));

        // `typeList` picks the CouponTypeListFragment whose `coupon_type` argument is UNUSED. The
        // same ListView object is kept, so `getCount` later reflects the rows the next page adds.
        ListView unused = list(typeList(CouponTypeListFragment.class, "coupon_type", "UNUSED"), "xt_voucher_list");
        // The first page holds 20 rows. The pull-up below loads the remaining 2, which gives the
        // 22 checked next.
        waitFor("first page of coupons", () -> unused.getCount() == 20);
        assertEquals("新人满减券 01", text(row(unused, 0), "xt_tv_coupon_name"));
        assertEquals("满100元可用", text(row(unused, 0), "xt_tv_use_condition"));
        pullUp(typeList(CouponTypeListFragment.class, "coupon_type", "UNUSED"), "xt_voucher_spring", "xt_voucher_list");
        waitFor("second page of coupons", () -> unused.getCount() == 22);
        assertEquals("周末特惠券 22", text(row(unused, 21), "xt_tv_coupon_name"));
        // The expired coupon is listed on its own type tab, with its status view visible.
        ListView expired = list(typeList(CouponTypeListFragment.class, "coupon_type", "EXPIRED"), "xt_voucher_list");
        waitFor("expired coupons", () -> expired.getCount() == 1);
        assertEquals("春节礼券", text(row(expired, 0), "xt_tv_coupon_name"));
        assertEquals(View.VISIBLE, view(row(expired, 0), "coupon_status").getVisibility());

        TicketListFragment tickets = waitForNested(TicketListFragment.class);
        view(tickets, "ticket_list_voucher").performClick();
        VoucherListFragment vouchers = waitForNested(VoucherListFragment.class);
        // 23 vouchers minus the 2 expired ones gives 21 unused. The paging is therefore 20 rows,
        // then one more.
        waitFor("unused voucher count", () -> "(21)".equals(text(vouchers.getView(), "voucher_list_unused_count")));
        ListView unusedVouchers = list(typeList(VoucherTypeListFragment.class, "voucher_type", "UNUSED"), "xt_voucher_list");
        waitFor("first page of vouchers", () -> unusedVouchers.getCount() == 20);
        assertEquals("使用范围：全部游戏", text(row(unusedVouchers, 0), "xt_tv_use_range"));
        assertEquals("10", text(row(unusedVouchers, 0), "voucher_amount"));
        pullUp(typeList(VoucherTypeListFragment.class, "voucher_type", "UNUSED"), "xt_voucher_spring", "xt_voucher_list");
        waitFor("second page of vouchers", () -> unusedVouchers.getCount() == 21);
    }

    @Test
    public void walletShowsTheBalanceAndFiltersTheRecordsByType() throws Exception {
        // Two top-ups the billing marked paid, then an item bought from the balance.
        player = signIn();
        // The balance expected below is 100.00 + 50.00 - 30.00 = 120.00, with three records: two
        // top-ups and one spend.
        topUp(player, "100.00");
        topUp(player, "50.00");
        WalletApi.of(server).spend(player, new BigDecimal("30.00"), "购买 月卡");
        WalletFragment wallet = openFromAccount("xt_ll_wallet_over", WalletFragment.class);
        waitFor("balance", () -> "120.00".equals(text(wallet.getView(), "xt_tv_over")));
        assertEquals("0", text(wallet.getView(), "xt_tv_welfare_coin"));
        ListView records = list(wallet, "xt_wallet_list");
        waitFor("all records", () -> records.getCount() == 3);

        // Position 1 filters to recharge records. Only the two top-ups remain, and the filter
        // label changes to match.
        pickRecordType(wallet, 1);
        waitFor("recharge records", () -> records.getCount() == 2);
        for (int i = 0; i < 2; i++) {
            assertEquals("余额充值", text(row(records, i), "xt_tv_type"));
        }
        assertEquals("充值", text(wallet.getView(), "xt_tv_condition"));
        pickRecordType(wallet, 2);
        // The consume filter leaves the single spend, whose amount is shown with a minus sign.
        waitFor("consume records", () -> records.getCount() == 1
                && "-30.00".equals(text(row(records, 0), "xt_tv_amount")));

        view(wallet, "xt_tv_welfare_coin").performClick();
        assertTrue(waitForNested(WelfareDescriptionFragment.class).isAdded());
    }

    @Test
    public void topUpStaysUnpaidUntilTheBillingMarksItPaid() throws Exception {
        WalletRechargeFragment recharge = openRecharge();
        WalletApi wallet = WalletApi.of(server);

        // Tapping the 200 preset fills the amount field. No pay method is picked, so the recharge
        // goes out with the default `wxpay` code checked below.
        view(recharge, "xt_text_pay_200").performClick();
        assertEquals("200.00", text(recharge.getView(), "xt_tv_amount"));
        view(recharge, "xt_tv_pay").performClick();
        WebPayActivity page = waitForPayPage();
        // The stub keeps one Recharge per tap on pay, in order. Index 0 is this first 200.00
        // attempt.
        WalletApi.Recharge first = wallet.recharges().get(0);
        assertEquals("wxpay", first.payCode);
        assertEquals("200.00", first.amount.toPlainString());
        // The page loads an HTML payload whose decoded text carries a pay-app link with the
        // recharge's order number.
        assertTrue(loadedPage(page).contains("weixin://wap/pay?ordernumber=" + first.orderNumber));
        // The bridge reports the pay as finished, but the recharge is still unpaid on the server.
        // The SDK shows the failure toast, closes the page and leaves the balance at 0.00.
        payPageReports(page);
        waitFor("unpaid answer", () -> "充值失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(page.isFinishing());
        assertEquals("0.00", text(recharge.getView(), "xt_tv_current_balance"));
        assertEquals("0.00", wallet.money(player));

        // The custom amount "300" combined with the second pay option produces a recharge with the
        // `alipay` code.
        view(recharge, "xt_text_pay_customize").performClick();
        ((EditText) view(recharge, "xt_et_amount")).setText("300");
        view(recharge, "xt_layout_zfb_pay").performClick();
        view(recharge, "xt_tv_pay").performClick();
        page = waitForPayPage();
        WalletApi.Recharge second = wallet.recharges().get(1);
        assertEquals("alipay", second.payCode);
        assertEquals("300.00", second.amount.toPlainString());
        // The recharge is marked paid before the page reports, so the check that follows the
        // report finds it paid.
        wallet.markRechargePaid(second.orderNumber);
        payPageReports(page);
        waitFor("paid answer", () -> "300.00".equals(text(recharge.getView(), "xt_tv_current_balance")));
        assertEquals("充值成功", ShadowToast.getTextOfLatestToast());
        // The wallet screen reloads with one record. The unpaid 200.00 attempt never becomes a
        // record, only the paid 300.00 does.
        WalletFragment walletScreen = waitForNested(WalletFragment.class);
        waitFor("wallet reloaded", () -> "300.00".equals(text(walletScreen.getView(), "xt_tv_over"))
                && list(walletScreen, "xt_wallet_list").getCount() == 1);
        assertEquals("+300.00", text(row(list(walletScreen, "xt_wallet_list"), 0), "xt_tv_amount"));
    }

    @Test
    public void topUpWithoutAnAmountIsRefused() throws Exception {
        WalletRechargeFragment recharge = openRecharge();
        view(recharge, "xt_text_pay_customize").performClick();
        // With the custom option chosen but no amount entered, the tap is refused before anything
        // is sent. No recharge reaches the stub and no pay page is started.
        view(recharge, "xt_tv_pay").performClick();
        idle();
        assertEquals("请选择充值金额", ShadowToast.getTextOfLatestToast());
        assertTrue(WalletApi.of(server).recharges().isEmpty());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void topUpOpensWhenTheWalletCouldNotLoad() throws Exception {
        // A player who passed real-name; the server is gone by the time the wallet opens.
        player = signIn();
        // The real name is set on the stub's user before registering, so the account tab's user
        // info carries it to the SDK.
        player.realname = "张三";
        player.idcard = "110101199001011234";
        register();
        XTApiManager.with(game).menu().show();
        // The test waits until the real name is stored before stopping the server. After that,
        // only the wallet load meets the dead server.
        waitFor("real name stored", () -> "张三".equals(AccountHelper.getDefault().getRealName()));
        server.stop();
        // `open` is used instead of `openFromAccount` because the menu is already showing and the
        // server is stopped.
        WalletFragment wallet = open("xt_ll_wallet_over", WalletFragment.class);
        waitFor("the failure", () -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
        view(wallet, "xt_tv_pay").performClick();
        // The wallet never loaded, so the recharge screen opens with an empty balance text rather
        // than 0.00.
        assertEquals("", text(waitForNested(WalletRechargeFragment.class).getView(), "xt_tv_current_balance"));
    }

    @Test
    public void giftCodeIsCopied() throws Exception {
        // The player receives the first gift pack's code in the menu's game tab.
        player = signIn();
        register();
        XTApiManager.with(game).menu().show();
        ListView tabs = view(waitForShown(game, MenuFragment.class), "menu_list_view");
        // Row 1 of the menu's tab list is the game tab; row 0, tapped further down, is the account
        // tab.
        tabs.performItemClick(row(tabs, 1), 1, 1);
        view(waitForNested(GameDiscountFragment.class), "game_gift_tab").performClick();
        ListView offered = list(waitForNested(GameGiftListFragment.class), "xt_gift_list_view");
        waitFor("gift packs", () -> offered.getCount() == 2);
        view(row(offered, 0), "xt_gift_receive").performClick();
        // Tapping receive on the first of the two offered packs opens the receive dialog. That
        // pack then shows up in the gift center with a count of 1.
        waitForNested(GameGiftReceiveDialog.class);

        tabs.performItemClick(row(tabs, 0), 0, 0);
        GiftCenterFragment gifts = open("xt_ll_gift_over", GiftCenterFragment.class);
        waitFor("gift count", () -> "(1)".equals(text(gifts.getView(), "gift_center_used_count")));
        ListView usable = list(waitForNested(MyGiftBeUsedFragment.class), "xt_my_gift_list");
        waitFor("usable gifts", () -> usable.getCount() == 1);
        assertEquals(0, list(waitForNested(MyGiftExpiredFragment.class), "xt_my_gift_list").getCount());

        View first = row(usable, 0);
        assertEquals("XS-7K2M-9QDA", text(first, "xt_tv_activation_code"));
        view(first, "xt_tv_copy").performClick();
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button puts the activation code on the system clipboard as the first item of
        // the primary clip.
        assertEquals("XS-7K2M-9QDA", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Pending main-thread work is run before the latest toast is read.
        idle();
        assertEquals("成功复制礼包码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expiredGiftsStayShownWhenALoadMoreFails() throws Exception {
        // The server lists one expired pack (the stand-in's never expire); a further page fails.
        AtomicInteger loadMores = new AtomicInteger();
        // This handler replaces the stub's gift list. Page "1" returns one pack. Any other page
        // value is counted and fails with an IOException, so every load-more fails.
        server.onUser("getMyGiftList", (user, params) -> {
            if (!"1".equals(params.get("page"))) {
                loadMores.incrementAndGet();
                throw new IOException("网络中断");
            }
            return StubServer.ok(new JSONObject().put("list", new JSONArray().put(new JSONObject()
                    .put("name", "春节礼包").put("key", "CJ-2023-8Q").put("endtime", "2023-12-31"))));
        });
        GiftCenterFragment gifts = openFromAccount("xt_ll_gift_over", GiftCenterFragment.class);
        view(gifts, "gift_center_expired").performClick();
        MyGiftExpiredFragment expired = waitForNested(MyGiftExpiredFragment.class);
        ListView list = list(expired, "xt_my_gift_list");
        waitFor("the expired pack", () -> list.getCount() == 1);
        // A second pull is taken once the first one's failure has come back.
        waitFor("a second load-more", () -> {
            pullUp(expired, "xt_my_gift_spring", "xt_my_gift_list");
            return loadMores.get() >= 2;
        });
        // After the failed loads, the list stays visible, the no-data view stays hidden, and the
        // first page's pack is still in row 0.
        assertEquals(View.VISIBLE, view(expired, "xt_my_gift_spring").getVisibility());
        assertEquals(View.GONE, view(expired, "xt_layout_no_data_root").getVisibility());
        assertEquals("CJ-2023-8Q", text(row(list, 0), "xt_tv_activation_code"));
    }

    @Test
    public void unpaidOrderIsCancelled() throws Exception {
        PayApi.Order order = unpaidOrder();
        XTApiManager.with(game).menu().show();
        OrderListFragment orders = open("xt_ll_order_over", OrderListFragment.class);
        ListView list = list(orders, "xt_recharge_list_view");
        waitFor("orders", () -> list.getCount() == 1);
        assertEquals("待支付", text(row(list, 0), "xt_tv_spend_order_status"));
        // The hint banner starts visible, and its close button hides it.
        assertEquals(View.VISIBLE, view(orders, "xt_rl_cop_hint").getVisibility());
        view(orders, "xt_iv_close_cop_hint").performClick();
        assertEquals(View.GONE, view(orders, "xt_rl_cop_hint").getVisibility());

        list.performItemClick(row(list, 0), 0, 0);
        OrderDetailFragment detail = waitForNested(OrderDetailFragment.class);
        waitFor("detail", () -> "待支付".equals(text(detail.getView(), "xt_tv_order_info_states")));
        assertEquals("购买游戏内钻石礼包商品", text(detail.getView(), "xt_tv_order_name"));
        // The pay-again label carries the 30.0 price from `unpaidOrder`, formatted with two
        // decimals.
        assertEquals("￥30.00 继续支付", text(detail.getView(), "xt_tv_order_info_make_up"));
        view(detail, "xt_tv_order_info_cancel").performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        // The confirm button lives in the alert dialog's own window, so it is looked up from the
        // dialog's decor view.
        view(confirm.getWindow().getDecorView(), "xt_alert_dialog_tv_confirm_submit").performClick();

        waitFor("cancelled", () -> "订单取消成功".equals(ShadowToast.getTextOfLatestToast()));
        // `cancelled` is the flag on the stub's order, so this checks the server side and not just
        // the toast.
        assertTrue(order.cancelled);
        // The list reloads and still shows the one order, now with the closed status.
        waitFor("list reloaded", () -> list.getCount() == 1 && "交易关闭".equals(text(row(list, 0), "xt_tv_spend_order_status")));
        assertEquals(View.GONE, view(orders, "order_container").getVisibility());
    }

    @Test
    public void orderPaidMeanwhileIsNotCancelled() throws Exception {
        PayApi.Order order = unpaidOrder();
        // The server's detail of this order names no goods: the rest of it is still shown.
        server.onUser("getSpendOrderDetail", (user, params) -> StubServer.ok(new JSONObject().put("orderInfo",
                new JSONObject().put("ordernumber", order.orderNumber).put("orderamount", "30.00").put("status", 0))));
        XTApiManager.with(game).menu().show();
        ListView list = list(open("xt_ll_order_over", OrderListFragment.class), "xt_recharge_list_view");
        waitFor("orders", () -> list.getCount() == 1);
        list.performItemClick(row(list, 0), 0, 0);
        OrderDetailFragment detail = waitForNested(OrderDetailFragment.class);
        waitFor("detail", () -> "待支付".equals(text(detail.getView(), "xt_tv_order_info_states")));
        assertEquals(order.orderNumber, text(detail.getView(), "xt_tv_order_number"));
        assertEquals("-30.00", text(detail.getView(), "xt_tv_order_amount"));
        // The player pays it in the pay app meanwhile: the billing refuses the cancel.
        PayApi.of(server).markPaid(order.orderNumber);
        view(detail, "xt_tv_order_info_cancel").performClick();
        view(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "xt_alert_dialog_tv_confirm_submit").performClick();
        waitFor("the refusal", () -> "该订单不能取消".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(order.cancelled);
    }

    // ---- helpers ----

    private AccountApi.User player;

    /** Signs in, opens the menu and taps this entry of the account tab. */
    private <T extends Fragment> T openFromAccount(String entry, Class<T> screen) throws Exception {
        // Sign-in happens only when the test has not already set `player`. `openRecharge` and the
        // wallet test sign in first so they can shape the user or seed data. JUnit creates a new
        // instance per test, so the field starts null in each one.
        if (player == null) {
            player = signIn();
        }
        register();
        XTApiManager.with(game).menu().show();
        return open(entry, screen);
    }

    /** The game sells an item; its order screen makes the order, and the player leaves it unpaid. */
    private PayApi.Order unpaidOrder() throws Exception {
        player = signIn();
        register();
        OrderInfo item = new OrderInfo();
        item.setProductName("钻石礼包");
        item.setProductDesc("钻石×300");
        item.setProductPrice(30.0);
        item.setCpNumber("CP20240601");
        // The pay call passes a no-op callback. The order is made by the started
        // GamePropsBuyActivity, so the test waits for exactly one order at the stub and returns
        // it.
        XTApiManager.with(game).pay().goods(item, result -> { });
        waitForStarted(game, GamePropsBuyActivity.class);
        waitFor("the order", () -> PayApi.of(server).orders().size() == 1);
        return PayApi.of(server).orders().get(0);
    }

    /** Taps this entry of the menu's account tab. */
    private <T extends Fragment> T open(String entry, Class<T> screen) {
        // Each entry is looked up in the AccountFragment nested in the menu, and the method waits
        // for the screen that the tap opens.
        view(waitForNested(AccountFragment.class), entry).performClick();
        return waitForNested(screen);
    }

    /** The recharge screen of a player who has passed real-name, with WeChat and Alipay installed. */
    private WalletRechargeFragment openRecharge() throws Exception {
        // A player who passed real-name earlier: the account tab's getUserInfo brings it to the SDK.
        player = signIn();
        player.realname = "张三";
        player.idcard = "110101199001011234";
        // Both pay apps' packages are registered with the shadow package manager, so the recharge
        // screen finds them installed.
        for (String app : new String[]{"com.tencent.mm", "com.eg.android.AlipayGphone"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(game.getPackageManager()).installPackage(info);
        }
        WalletFragment wallet = openFromAccount("xt_ll_wallet_over", WalletFragment.class);
        // Both the wallet load and the stored real name are awaited before the recharge screen is
        // opened, so it starts from a loaded 0.00 balance.
        waitFor("balance", () -> "0.00".equals(text(wallet.getView(), "xt_tv_over")));
        waitFor("real name stored", () -> "张三".equals(AccountHelper.getDefault().getRealName()));
        view(wallet, "xt_tv_pay").performClick();
        WalletRechargeFragment recharge = waitForNested(WalletRechargeFragment.class);
        assertEquals("0.00", text(recharge.getView(), "xt_tv_current_balance"));
        return recharge;
    }

    /** The pay page that the top-up started, created as the system would. */
    private WebPayActivity waitForPayPage() {
        return waitForStarted(game, WebPayActivity.class);
    }

    private static String loadedPage(WebPayActivity page) {
        WebView webView = view(page.getWindow().getDecorView(), "xt_pay_web_view");
        // The WebView's last `loadData` payload is Base64. It is decoded and read as UTF-8 so
        // tests can search the page text.
        return new String(Base64.decode(shadowOf(webView).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /** What the pay page's script does when the pay app returns: payRes, then payResConfirm. */
    private static void payPageReports(WebPayActivity page) {
        WebView webView = view(page.getWindow().getDecorView(), "xt_pay_web_view");
        // This is the object registered under the JavaScript name "android" on the page's WebView.
        WebPayActivity.JavaScriptInterface bridge =
                (WebPayActivity.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("android");
        // `payRes` is called before `payResConfirm`, the order the page's script uses. Code 1
        // reports the pay as done, and the server still decides paid or unpaid.
        bridge.payRes("{\"code\":1,\"msg\":\"支付完成\"}");
        bridge.payResConfirm();
    }

    /** Opens the filter popup and picks the type at this position (0 all, 1 recharge, 2 consume). */
    private void pickRecordType(WalletFragment wallet, int position) {
        view(wallet, "xt_tv_condition").performClick();
        // The filter popup is found as the latest popup window known to the shadow application.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView types = view(popup.getContentView(), "list");
        // The picked row is drawn by the adapter and clicked with its position as both position
        // and id. Picking closes the popup.
        types.performItemClick(types.getAdapter().getView(position, null, types), position, position);
        assertFalse(popup.isShowing());
    }

    /** The list of a paged tab: the one whose argument holds this type name. */
    private <T extends Fragment> T typeList(Class<T> type, String argument, String typeName) {
        // Each type tab is a separate instance of the same fragment class, so the predicate tells
        // them apart by the type stored in their arguments.
        return waitForNested(type, fragment -> typeName.equals(fragment.getArguments().getString(argument)));
    }

    /** The player scrolls to the end of the list and pulls it up: its SpringView asks for the next page. */
    private void pullUp(Fragment listScreen, String springId, String listId) {
        SpringView spring = view(listScreen, springId);
        ListView list = view(listScreen, listId);
        // The last row is selected so the list sits at its end, which lets the drag reach the
        // load-more edge. `idle` lets that selection be applied before touching.
        list.setSelection(list.getCount() - 1);
        idle();
        long start = SystemClock.uptimeMillis();
        // The drag starts at the horizontal middle, 10 px above the bottom edge.
        float x = spring.getWidth() / 2f;
        float y = spring.getHeight() - 10;
        spring.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves go 30 px further up every 10 ms, reaching 300 px above the start at 100 ms.
        for (int i = 1; i <= 10; i++) {
            spring.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 30, 0));
        }
        // The finger lifts at the same 300 px offset at 120 ms, which ends the pull.
        spring.dispatchTouchEvent(MotionEvent.obtain(start, start + 120, MotionEvent.ACTION_UP, x, y - 300, 0));
    }

    private static ListView list(Fragment fragment, String idName) {
        return view(fragment, idName);
    }

    /** The row at this position as the list's adapter draws it. */
    private static View row(ListView list, int position) {
        // The adapter draws a fresh view with no recycled view, so the row reflects current data
        // whether or not it is on screen.
        return list.getAdapter().getView(position, null, list);
    }
}
