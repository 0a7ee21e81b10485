/*
 * Drives the menu screens end to end against the server. Each test signs a player in, opens the
 * menu, taps a tab and then works the game tab's coupon, gift, activity and trade lists, the
 * rebate form or the welfare grid through real views. The asserts check both what the screens show
 * and what the server recorded, through the GameApi and LoginApi helpers. Waiting is done by
 * waitFor polling with the find helpers, which search added fragments recursively through child
 * managers. Every step therefore waits until the next fragment is added and has a view before it
 * touches it.
 */
package com.ixtalor.game;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.ixtalor.SdkTestCase;
import com.ixtalor.core.widget.spring.SpringView;
import com.ixtalor.core.widget.wheelview.OptionWheelView;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.ui.account.AccountFragment;
import com.ixtalor.sdk.ui.common.AccountSelectorDialog;
import com.ixtalor.sdk.ui.common.MsgAlertDialog;
import com.ixtalor.sdk.ui.game.GameActivityDetailFragment;
import com.ixtalor.sdk.ui.game.GameActivityListFragment;
import com.ixtalor.sdk.ui.game.GameDiscountFragment;
import com.ixtalor.sdk.ui.game.GameDiscountListFragment;
import com.ixtalor.sdk.ui.game.GameGiftDetailFragment;
import com.ixtalor.sdk.ui.game.GameGiftListFragment;
import com.ixtalor.sdk.ui.game.GameGiftReceiveDialog;
import com.ixtalor.sdk.ui.game.GameTradeListFragment;
import com.ixtalor.sdk.ui.common.TimeSelectorDialog;
import com.ixtalor.sdk.ui.menu.MenuFragment;
import com.ixtalor.sdk.ui.rebate.RebateApplyCompletedDialog;
import com.ixtalor.sdk.ui.rebate.RebateApplyFragment;
import com.ixtalor.sdk.ui.ticket.CouponListFragment;
import com.ixtalor.sdk.ui.welfare.WelfareFragment;
import com.ixtalor.stubs.AccountApi;
import com.ixtalor.stubs.GameApi;
import com.ixtalor.stubs.LoginApi;
import com.ixtalor.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The menu's game and welfare tabs as a player uses them: coupons, gift packs, activities and
 * rebates, trade listings and welfare offers, on the server's stand-in.
 */
public class GameJobsTest extends SdkTestCase {

    /**
     * Set before each test; its token and uid identify the player in server-side checks.
     */
    private AccountApi.User user;
    /**
     * Assigned by openMenuTab, so menuBadge and the account tab tap need a menu tab to have been
     * opened first.
     */
    private MenuFragment menu;

    @Before
    public void signInPlayer() throws Exception {
        // Registration runs before signIn, whose user is then used by every server query in the
        // tests.
        register();
        user = signIn();
    }

    @Test
    public void couponIsClaimedAndShownAsClaimed() throws Exception {
        // The player took both gift packs earlier: only the three coupons are left to claim.
        claimGiftEarlier(401);
        // Both packs are claimed through the server directly, so only coupons are left unclaimed
        // and the dots below depend on coupons alone.
        claimGiftEarlier(402);
        GameDiscountFragment tab = openGameTab();
        GameDiscountListFragment coupons = waitForFound(GameDiscountListFragment.class);
        ListView list = view(coupons, "xt_discount_list_view");
        // The list fills after an asynchronous request, so waitFor polls until the adapter holds
        // three coupons.
        waitFor("coupons", () -> list.getAdapter().getCount() == 3);
        // getGameCount: three coupons, none claimed, so the coupon tab shows its dot.
        waitFor("coupon dot", () -> view(tab, "game_discount_tab_point").getVisibility() == View.VISIBLE);
        assertEquals("(2)", text(tab.getView(), "game_gift_tab_count"));
        assertEquals("(2)", text(tab.getView(), "game_trade_tab_count"));
        // row builds a fresh view from the adapter, so it reflects the adapter's data now, not an
        // older on-screen view.
        View row = row(list, 0);
        assertEquals("新人满减券", text(row, "xt_tv_discount_name"));
        assertEquals("立即领取", text(row, "xt_tv_status"));

        // The menu shows the game tab's dot until the last claim refreshes it.
        waitFor("game tab dot", () -> menuBadge().getVisibility() == View.VISIBLE);
        // Each claim is awaited before the next click, so the three requests run one after another
        // and each row is read again after its own update.
        for (int i = 0; i < 3; i++) {
            int at = i;
            view(row(list, at), "xt_tv_status").performClick();
            waitFor("row " + at + " claimed", () -> "已领取".equals(text(row(list, at), "xt_tv_status")));
        }
        // The server's claimed set must hold exactly the three coupon ids.
        assertEquals(new HashSet<>(Arrays.asList(301, 302, 303)), GameApi.of(server).claimedCoupons(user));
        waitFor("menu dot refreshed", () -> menuBadge().getVisibility() == View.GONE);

        // The same coupon again is refused by the server, and the toast says so.
        view(row(list, 0), "xt_tv_status").performClick();
        // Clicking an already claimed row still sends a request, and the refusal shows up only as
        // the latest toast text.
        waitFor("refusal", () -> "您已领取过该优惠券".equals(ShadowToast.getTextOfLatestToast()));

        // The open-app prompt opens the companion app on the game's page.
        view(coupons, "xt_tv_open_app").performClick();
        assertEquals("gameapp://open?page=game_details", confirmAndReadLink());

        // The account tab counts the claimed coupons and the two gift packs; the card package lists them.
        click(view(menu, "menu_list_view"), 0);
        // Position 0 of the menu list is the account tab; its totals arrive asynchronously, so
        // both counts are awaited in one condition.
        AccountFragment account = waitForFound(AccountFragment.class);
        waitFor("the totals", () -> "3".equals(text(account.getView(), "xt_tv_ticket_count"))
                && "2".equals(text(account.getView(), "xt_tv_gift_count")));
        view(account, "xt_ll_ticket_over").performClick();
        CouponListFragment card = waitForFound(CouponListFragment.class);
        // The card package's unused count matches the three coupons claimed above.
        waitFor("the claimed coupons", () -> "(3)".equals(text(card.getView(), "xt_tv_unused_count")));
    }

    @Test
    public void giftCodeIsReceivedAndCopied() throws Exception {
        GameDiscountFragment tab = openGameTab();
        view(tab, "game_gift_tab").performClick();
        GameGiftListFragment gifts = waitForFound(GameGiftListFragment.class);
        ListView list = view(gifts, "xt_gift_list_view");
        // Two packs are listed, and the first row reports three left.
        waitFor("gifts", () -> list.getAdapter().getCount() == 2);
        assertEquals("新手礼包", text(row(list, 0), "xt_gift_name"));
        assertEquals("剩余3", text(row(list, 0), "xt_gift_last"));

        // Receiving opens a dialog that must show the same code the server recorded for this
        // player and gift 401.
        view(row(list, 0), "xt_gift_receive").performClick();
        GameGiftReceiveDialog dialog = waitForFound(GameGiftReceiveDialog.class);
        String code = GameApi.of(server).giftCode(user, 401);
        assertEquals("XS-7K2M-9QDA", code);
        assertEquals(code, text(root(dialog), "game_gift_receive_code"));
        // The dialog's receive button copies the code to the system clipboard.
        view(dialog, "game_gift_receive").performClick();
        assertEquals(code, clipboard());
        // The row now offers the same code to copy.
        View row = row(list, 0);
        assertEquals(View.VISIBLE, view(row, "xt_gift_copy").getVisibility());
        assertEquals(View.INVISIBLE, view(row, "xt_gift_receive").getVisibility());
        // The clipboard is overwritten first, so the copy button's effect is seen rather than what
        // the dialog left behind.
        clipboardManager().setPrimaryClip(ClipData.newPlainText("", "other"));
        view(row, "xt_gift_copy").performClick();
        assertEquals(code, clipboard());

        // Opened from the list, the other gift is received and copied on its detail page.
        click(list, 1);
        // Row 1 opens gift 402's detail page; its receive click runs asynchronously, so both the
        // server record and the copy button are awaited.
        GameGiftDetailFragment detail = waitForFound(GameGiftDetailFragment.class);
        assertEquals("VIP礼包", text(detail.getView(), "xt_gift_name"));
        view(detail, "xt_gift_receive").performClick();
        waitFor("second code", () -> GameApi.of(server).giftCode(user, 402) != null);
        waitFor("copy button", () -> view(detail, "xt_gift_copy").getVisibility() == View.VISIBLE);
        view(detail, "xt_gift_copy").performClick();
        assertEquals("VIP-5TQ8-2MXB", clipboard());
    }

    @Test
    public void activityIsOpened() throws Exception {
        GameActivityListFragment activities = openActivities();
        ListView list = view(activities, "xt_movable_list_view");
        // The row label depends on the activity, and row 2 has no rebate button at all.
        assertEquals("申请返利", text(row(list, 0), "xt_rebate_apply_text"));
        assertEquals("自动返利", text(row(list, 1), "xt_rebate_apply_text"));
        assertEquals(View.GONE, view(row(list, 2), "xt_rebate_apply").getVisibility());

        click(list, 0);
        GameActivityDetailFragment detail = waitForFound(GameActivityDetailFragment.class);
        android.webkit.WebView page = view(detail, "game_activity_detail_web_view");
        // The detail page loads the activity's address into its WebView, and the shadow records
        // the last URL loaded.
        waitFor("page", () -> "https://sdk.example/activity/501".equals(shadowOf(page).getLastLoadedUrl()));
        assertEquals("申请返利", text(detail.getView(), "rebate_apply"));
    }

    @Test
    public void activityListKeepsItsRowsWhenAPullFails() {
        GameActivityListFragment activities = openActivities();
        SpringView spring = view(activities, "xt_movable_spring_view");
        // The list's requests fail: a refresh, then a load-more once the refresh has ended.
        AtomicInteger tries = new AtomicInteger();
        // From here every list request throws inside the server handler, and the count shows when
        // a second request, the load-more, has been sent.
        server.on("getActivityList", params -> {
            tries.incrementAndGet();
            throw new IOException("网络中断");
        });
        pull(spring, true);
        // The pull is repeated inside the poll because a load-more gesture only takes effect once
        // the failed refresh has ended.
        waitFor("a load-more after the failed refresh", () -> {
            pull(spring, false);
            return tries.get() >= 2;
        });
        // Past the last page the server answers another code, and the screen shows its message.
        server.on("getActivityList", params -> StubServer.fail(0, "没有更多活动了"));
        // A reply with code 0 and a message must appear as a toast, so pulling is retried until it
        // does.
        waitFor("the server's message", () -> {
            pull(spring, false);
            return "没有更多活动了".equals(ShadowToast.getTextOfLatestToast());
        });
        // After the failures the list must still be visible, the no-data view hidden and the three
        // earlier rows kept.
        assertEquals(View.VISIBLE, spring.getVisibility());
        assertEquals(View.GONE, view(activities, "xt_layout_no_data_root").getVisibility());
        assertEquals(3, ((ListView) view(activities, "xt_movable_list_view")).getAdapter().getCount());
    }

    @Test
    public void rebateFormFromTheListSubmitsNoAmountOfAnEarlierDateAndClosesOnBack() throws Exception {
        GameActivityListFragment activities = openActivities();
        // The first small account gets a 20.00 recharge dated after the start day picked below, so
        // the amount query returns it.
        GameApi.of(server).addRecharge(LoginApi.of(server).smallAccounts(user).get(0).uid, 101, "20.00",
                unixSeconds(2024, Calendar.MARCH, 1));
        view(row(view(activities, "xt_movable_list_view"), 0), "xt_rebate_apply").performClick();
        RebateApplyFragment form = waitForFound(RebateApplyFragment.class);
        view(form, "rebate_apply_game_account_selector").performClick();
        // Confirming without turning the wheel keeps the first account.
        view(waitForFound(AccountSelectorDialog.class), "game_account_wheel_confirm").performClick();
        pickDate(form, 2024, Calendar.JANUARY, 1);
        waitFor("amount", () -> "20.00".equals(text(form.getView(), "rebate_apply_recharge_amount_edit")));

        // A later date's amount query fails: the amount since the earlier date is not sent with it.
        server.on("getGameAccountRechargeAmount", params -> {
            // From here every amount query fails with an IOException.
            throw new IOException("网络中断");
        });
        // The later start day sends a new query that fails; the earlier 20.00 must not be
        // submitted with it, hence the zero-amount refusal below.
        pickDate(form, 2024, Calendar.JUNE, 1);
        waitFor("the failed query", () -> "网络异常!".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) view(form, "rebate_apply_game_service_edit")).setText("双线1服");
        ((EditText) view(form, "rebate_apply_game_role_name_edit")).setText("剑圣");
        ((EditText) view(form, "rebate_apply_game_role_id_edit")).setText("R1001");
        view(form, "rebate_apply_submit").performClick();
        // The screen refuses the submit itself, so the toast is already there and the server has
        // no application.
        assertEquals("充值金额不能为0", ShadowToast.getTextOfLatestToast());
        assertTrue(GameApi.of(server).rebateApplications().isEmpty());

        // Back closes the form opened from the list.
        ((ViewGroup) view(form, "rebate_apply_toolbar")).getChildAt(0).performClick();
        // The toolbar's first child acts as back, and the form must be gone from every fragment
        // manager.
        waitFor("form closed", () -> find(RebateApplyFragment.class) == null);
    }

    @Test
    public void rebateIsAppliedForWithAPickedAccountAndDate() throws Exception {
        GameActivityListFragment activities = openActivities();
        // The second small account gets two recharges, one on each side of the start day, so only
        // the later 128.00 should count.
        LoginApi.SmallAccount second = LoginApi.of(server).addSmallAccount(user, "小号2");
        GameApi.of(server).addRecharge(second.uid, 101, "20.00", unixSeconds(2023, Calendar.DECEMBER, 31));
        GameApi.of(server).addRecharge(second.uid, 101, "128.00", unixSeconds(2024, Calendar.MARCH, 1));
        click(view(activities, "xt_movable_list_view"), 0);
        GameActivityDetailFragment detail = waitForFound(GameActivityDetailFragment.class);
        view(detail, "rebate_apply").performClick();
        RebateApplyFragment form = waitForFound(RebateApplyFragment.class);
        assertEquals("测试游戏", text(form.getView(), "rebate_apply_game_name_edit"));

        // The player picks the second small account on the wheel, then the first day of 2024.
        view(form, "rebate_apply_game_account_selector").performClick();
        AccountSelectorDialog accounts = waitForFound(AccountSelectorDialog.class);
        OptionWheelView wheel = view(accounts, "game_account_wheel");
        assertEquals(2, wheel.firstAdapter().getItemsCount());
        // Index 1 is the added second account, out of the two items asserted above.
        wheel.getFirstWheelView().setCurrentItem(1);
        view(accounts, "game_account_wheel_confirm").performClick();
        assertEquals("小号2", text(form.getView(), "rebate_apply_game_account_selector"));
        view(form, "rebate_apply_recharge_start_time").performClick();
        TimeSelectorDialog dates = waitForFound(TimeSelectorDialog.class);
        DatePicker picker = view(dates, "time_selector_picker");
        // updateDate sets the picker directly; confirming writes the day into the field as
        // year-month-day.
        picker.updateDate(2024, Calendar.JANUARY, 1);
        view(dates, "time_selector_confirm").performClick();
        assertEquals("2024-01-01", text(form.getView(), "rebate_apply_recharge_start_time"));
        // Only the recharge since that day counts.
        waitFor("amount", () -> "128.00".equals(text(form.getView(), "rebate_apply_recharge_amount_edit")));

        // A server field of spaces is refused by the screen; nothing reaches the stand-in.
        EditText serverField = view(form, "rebate_apply_game_service_edit");
        // A field of spaces only must be treated as empty and refused.
        serverField.setText("  ");
        ((EditText) view(form, "rebate_apply_game_role_name_edit")).setText("剑圣");
        ((EditText) view(form, "rebate_apply_game_role_id_edit")).setText("R1001");
        view(form, "rebate_apply_submit").performClick();
        assertEquals("请正确填写充值所在区服", ShadowToast.getTextOfLatestToast());
        assertTrue(GameApi.of(server).rebateApplications().isEmpty());

        serverField.setText("双线1服");
        // One second of looper time passes before the second submit, as pickDate does before its
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view(form, "rebate_apply_submit").performClick();
        RebateApplyCompletedDialog done = waitForFound(RebateApplyCompletedDialog.class);
        // The first stored application holds the posted form fields; the 128.00 shown arrives as
        // "128.0".
        Map<String, String> applied = GameApi.of(server).rebateApplications().get(0);
        assertEquals(second.uid, applied.get("uid"));
        assertEquals("双线1服", applied.get("game_server"));
        assertEquals("128.0", applied.get("recharge_money"));
        // bt_id is the id of the activity opened from row 0 of the list.
        assertEquals("501", applied.get("bt_id"));
        // starttime is the picked day's local midnight in seconds, computed the same way as in
        // unixSeconds.
        assertEquals(String.valueOf(unixSeconds(2024, Calendar.JANUARY, 1)), applied.get("starttime"));
        view(done, "rebate_apply_ok").performClick();
        // OK on the done dialog closes the form but leaves the activity detail page beneath it.
        waitFor("form closed", () -> find(RebateApplyFragment.class) == null);
        assertNotNull(find(GameActivityDetailFragment.class));
    }

    @Test
    public void tradeRowsAreShownAndOneOpensTheCompanionApp() throws Exception {
        GameDiscountFragment tab = openGameTab();
        view(tab, "game_trade_tab").performClick();
        GameTradeListFragment trades = waitForFound(GameTradeListFragment.class);
        ListView list = view(trades, "xt_transaction_list_view");
        // Two trades are listed; each row wraps the server's fields in labels and adds a currency
        // sign to the price.
        waitFor("trades", () -> list.getAdapter().getCount() == 2);
        View row = row(list, 0);
        assertEquals("区服:双线1服", text(row, "xt_tv_server"));
        assertEquals("简述:满级战士，神装齐全", text(row, "xt_tv_synopsis"));
        assertEquals("￥388.00", text(row, "xt_tv_price"));

        // Tapping a trade row asks to open the companion app on that order's page.
        click(list, 0);
        assertEquals("gameapp://open?page=commodity_details&order_id=601&ordernumber=JY202401010001",
                confirmAndReadLink());
        view(trades, "game_trade_open_app").performClick();
        assertEquals("gameapp://open?page=home_page&tabstate=2", confirmAndReadLink());
    }

    @Test
    public void welfareGridIsFilled() throws Exception {
        openMenuTab(2);
        WelfareFragment welfare = waitForFound(WelfareFragment.class);
        AdapterView<?> grid = view(welfare, "welfare_grid_view");
        // The grid holds four welfare items, and the fourth opens the companion app's home page.
        waitFor("welfare", () -> grid.getAdapter().getCount() == 4);
        assertEquals("每日签到领好礼", text(grid.getAdapter().getView(0, null, grid), "xt_tv_title"));
        assertEquals(View.GONE, view(welfare, "xt_layout_no_data_root").getVisibility());

        click(grid, 3);
        assertEquals("gameapp://open?page=home_page", confirmAndReadLink());
    }

    // ---- helpers ----

    private GameActivityListFragment openActivities() {
        // Shared setup: opens the game tab, switches to activities and waits for three rows, so
        // callers can read rows at once.
        GameDiscountFragment tab = openGameTab();
        view(tab, "game_active_tab").performClick();
        GameActivityListFragment activities = waitForFound(GameActivityListFragment.class);
        ListView list = view(activities, "xt_movable_list_view");
        waitFor("activities", () -> list.getAdapter().getCount() == 3);
        return activities;
    }

    private GameDiscountFragment openGameTab() {
        openMenuTab(1);
        return waitForFound(GameDiscountFragment.class);
    }

    /** The signed-in player opens the menu and taps a tab of its list (1 game, 2 welfare). */
    private void openMenuTab(int position) {
        // Shows the menu and waits for MenuFragment; the tab tap then needs idle to run its
        // fragment transaction.
        XTApiManager.with(game).menu().show();
        menu = waitForShown(game, MenuFragment.class);
        click(view(menu, "menu_list_view"), position);
        idle();
    }

    /** The player picks this day in the form's start date dialog. */
    private void pickDate(RebateApplyFragment form, int year, int month, int day) {
        // The date field takes one tap a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Each call waits for the date dialog to open and to close, so two calls in a row never
        // overlap.
        view(form, "rebate_apply_recharge_start_time").performClick();
        TimeSelectorDialog dates = waitForFound(TimeSelectorDialog.class);
        ((DatePicker) view(dates, "time_selector_picker")).updateDate(year, month, day);
        view(dates, "time_selector_confirm").performClick();
        waitFor("dates closed", () -> find(TimeSelectorDialog.class) == null);
    }

    /** The player pulls the list down (refresh) or, at its end, up (load more). */
    private static void pull(SpringView spring, boolean down) {
        // Every event of the gesture shares this down time.
        long start = SystemClock.uptimeMillis();
        float x = spring.getWidth() / 2f;
        // The gesture starts 10 px inside the top edge for a pull down, or inside the bottom edge
        // for a pull up.
        float y = down ? 10 : spring.getHeight() - 10;
        // Ten moves of 30 px make a 300 px drag, downward to refresh or upward to load more.
        float step = down ? 30 : -30;
        spring.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            spring.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
        }
        spring.dispatchTouchEvent(MotionEvent.obtain(start, start + 120, MotionEvent.ACTION_UP, x, y + 10 * step, 0));
    }

    /** Local midnight of that day, in unix seconds, as the date picker gives it. */
    private static long unixSeconds(int year, int month, int day) {
        // GregorianCalendar without a zone uses the default zone, and integer division drops the
        // milliseconds.
        return new GregorianCalendar(year, month, day).getTimeInMillis() / 1000;
    }

    /** The player claimed this gift pack earlier, through the stand-in's getGiftCode. */
    private void claimGiftEarlier(int giftId) throws Exception {
        // Posts the form straight to the server, skipping the UI; the token identifies the player.
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + "/getGiftCode").openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(("token=" + user.token + "&gift_id=" + giftId).getBytes(StandardCharsets.UTF_8));
        assertEquals(200, http.getResponseCode());
    }

    /** The badge of the menu's game tab, as its row shows it now. */
    private View menuBadge() {
        // Row 1 of the menu list is the game tab, and its badge is read from a freshly built row.
        ListView tabs = view(menu, "menu_list_view");
        return view(row(tabs, 1), "menu_tab_badge");
    }

    /** Confirms the open-app prompt and returns the link of the intent it started. */
    private String confirmAndReadLink() {
        MsgAlertDialog prompt = waitForFound(MsgAlertDialog.class);
        view(prompt, "msg_alert_confirm").performClick();
        // The next started intent must exist and be a VIEW intent; its data string is the link
        // returned.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Waits for the prompt to close, so a later call cannot find this one again.
        waitFor("prompt closed", () -> find(MsgAlertDialog.class) == null);
        return intent.getDataString();
    }

    private String clipboard() {
        // The text of the first item of the primary clip.
        return clipboardManager().getPrimaryClip().getItemAt(0).getText().toString();
    }

    private ClipboardManager clipboardManager() {
        return (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /** The row the list's adapter builds for this position, as the list would show it. */
    private static View row(AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static void click(AdapterView<?> list, int position) {
        // Clicks the item, with its position also passed as its id.
        list.performItemClick(row(list, position), position, position);
    }

    private <T extends Fragment> T waitForFound(Class<T> type) {
        // Waits until the fragment is added and root finds its view, so id lookups work right
        // after.
        waitFor(type.getSimpleName(), () -> find(type) != null && root(find(type)) != null);
        return find(type);
    }

    /** The added fragment of this type anywhere under the game's fragments, or null. */
    private <T extends Fragment> T find(Class<T> type) {
        return find(game.getFragmentManager(), type);
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            // Fragments that are not added are skipped, along with their children, so a closed
            // screen is not found.
            if (!fragment.isAdded()) {
                continue;
            }
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            // Depth-first: this fragment's child manager is searched before the next sibling is
            // tried.
            T inner = find(fragment.getChildFragmentManager(), type);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }
}
