/*
 * Drives the SDK's menu under Robolectric the way a player would, then reads the results back from
 * the rendered views and from the server's records. Each test signs in, seeds messages through
 * MessageApi where it needs them, and calls openTab, which shows the menu and taps a tab by its
 * list position. Fragments are found again by class through the menu's nested child fragment
 * managers rather than kept as references. The player and menu fields are shared by the helpers,
 * and tapTab and menuDotShown read menu, so openTab must run first in each test. Lists and details
 * are checked through waitFor rather than asserted at once, because they fill only after a tab or
 * row is tapped.
 */
package com.ixtalor.msg;

import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.ixtalor.SdkTestCase;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.ui.common.CustomerServiceDialog;
import com.ixtalor.sdk.ui.common.MsgAlertDialog;
import com.ixtalor.sdk.ui.customer.CustomerServiceFragment;
import com.ixtalor.sdk.ui.customer.FeedbackDialog;
import com.ixtalor.sdk.ui.customer.QuestionDetailFragment;
import com.ixtalor.sdk.ui.customer.QuestionListFragment;
import com.ixtalor.sdk.ui.menu.MenuFragment;
import com.ixtalor.sdk.ui.msg.ActiveDetailFragment;
import com.ixtalor.sdk.ui.msg.ActiveListFragment;
import com.ixtalor.sdk.ui.msg.FeedBackDetailFragment;
import com.ixtalor.sdk.ui.msg.FeedBackListFragment;
import com.ixtalor.sdk.ui.msg.MsgCenterFragment;
import com.ixtalor.sdk.ui.msg.NoticeDetailFragment;
import com.ixtalor.sdk.ui.msg.NoticeListFragment;
import com.ixtalor.stubs.AccountApi;
import com.ixtalor.stubs.MessageApi;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The menu's message and customer-service tabs as a player uses them: notices, activities and
 * feedback replies; the FAQ; contacting customer service; sending feedback.
 */
public class MsgJobsTest extends SdkTestCase {

    /**
     * Positions in the menu's tab list, passed to performItemClick. TAB_MESSAGES is also the row
     * whose badge menuDotShown reads, so both constants must change if the menu's order does.
     */
    private static final int TAB_MESSAGES = 3;
    private static final int TAB_CUSTOMER_SERVICE = 4;

    /**
     * Set by signIn in a test or lazily by openTab. A non-null value makes openTab skip signing
     * in, and the feedback test reads the player's opinions under it.
     */
    private AccountApi.User player;
    /**
     * The shown menu, set only by openTab. tapTab and menuDotShown dereference it, so calling them
     * before openTab throws a NullPointerException.
     */
    private MenuFragment menu;

    @Test
    public void noticesAndActivitiesOpenedAndTheirDotsGone() throws Exception {
        player = signIn();
        MsgCenterFragment center = openTab(TAB_MESSAGES, MsgCenterFragment.class);
        // The dots are awaited rather than asserted, because the unread counts arrive after the
        // tab opens. Three notices and two activities are counted below.
        waitFor("the notices' dot", () -> visible(center, "msg_center_tab_notice_tips"));
        waitFor("the menu's dot", this::menuDotShown);
        ListView notices = view(child(center, NoticeListFragment.class), "xt_notice_list");
        waitFor("three notices", () -> notices.getCount() == 3);

        // Each pass checks that row i is unread, opens it, and waits for the title, which the
        // detail fills later. It then checks that the web view got article i + 1 (for example, i =
        // 0 gives .../notice/1) and that the row's mark is now GONE. Going back must hide the
        // detail container before the next row is tapped.
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, unreadMark(notices, i));
            notices.performItemClick(null, i, i);
            NoticeDetailFragment notice = waitForChild(center, NoticeDetailFragment.class);
            waitFor("the notice", () -> !text(notice.getView(), "xt_notice_det_tv_title").isEmpty());
            assertEquals("https://sdk.example/article/notice/" + (i + 1), loadedUrl(notice, "xt_notice_det_tv_content"));
            assertEquals(View.GONE, unreadMark(notices, i));
            back(notice, "notice_detail_toolbar");
            assertEquals(View.GONE, view(center, "msg_center_container").getVisibility());
        }
        // The notices' tab dot goes only once all three notices are read.
        waitFor("the notices' dot gone", () -> !visible(center, "msg_center_tab_notice_tips"));
        // The activities are still unread: their dot and the menu's stay.
        assertTrue(visible(center, "msg_center_tab_active_tips"));
        assertTrue(menuDotShown());

        // Switching tabs shows that tab's indicator. The activity list lives in a different child
        // fragment, so it is found again by class.
        view(center, "msg_center_tab_active").performClick();
        assertEquals(View.VISIBLE, view(center, "msg_center_tab_active_indicator").getVisibility());
        ListView activities = view(child(center, ActiveListFragment.class), "xt_active_list");
        waitFor("two activities", () -> activities.getCount() == 2);
        for (int i = 0; i < 2; i++) {
            activities.performItemClick(null, i, i);
            ActiveDetailFragment activity = waitForChild(center, ActiveDetailFragment.class);
            waitFor("the activity", () -> !text(activity.getView(), "xt_active_det_tv_title").isEmpty());
            // Activity URLs count from 11, so i = 0 and i = 1 expect .../activity/11 and
            // .../activity/12.
            assertEquals("https://sdk.example/article/activity/" + (11 + i), loadedUrl(activity, "xt_active_det_tv_content"));
            if (i == 1) {
                // All read now: the server counts no unread message, and the menu's dot goes once
                // closing the detail refreshes it.
                assertTrue(menuDotShown());
            }
            back(activity, "active_detail_toolbar");
        }
        waitFor("the activities' dot gone", () -> !visible(center, "msg_center_tab_active_tips"));
        waitFor("the menu's dot gone", () -> !menuDotShown());
    }

    @Test
    public void replyOpenedAndFeedbackWithoutReplyNot() throws Exception {
        // Seeded before the tab opens, so the first load of the list sees both opinions: an older
        // one with a reply and a newer one without.
        MessageApi messages = MessageApi.of(server);
        player = signIn();
        MessageApi.Opinion answered = messages.addOpinion(player, "充值未到账");
        messages.reply(answered, "已为您补发，请查收");
        messages.addOpinion(player, "希望增加新活动");
        MsgCenterFragment center = openTab(TAB_MESSAGES, MsgCenterFragment.class);

        view(center, "msg_center_tab_feedback").performClick();
        // The dot shows because one reply is unread.
        waitFor("the replies' dot", () -> visible(center, "msg_center_tab_feedback_tips"));
        ListView replies = view(child(center, FeedBackListFragment.class), "xt_feedback_list");
        waitFor("two feedbacks", () -> replies.getCount() == 2);
        // Newest first: the one without a reply does not open.
        assertEquals("未回复", text(row(replies, 0), "xt_feedback_tv_status"));
        // Tapping an unanswered row only shows a toast; no detail opens and its container stays
        // hidden.
        replies.performItemClick(null, 0, 0);
        assertEquals("该问题暂无回复！", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(center, "msg_center_container").getVisibility());

        assertEquals("已回复", text(row(replies, 1), "xt_feedback_tv_status"));
        // Row 1 is the older, answered opinion. Its detail shows both the reply and the player's
        // own message.
        replies.performItemClick(null, 1, 1);
        FeedBackDetailFragment reply = waitForChild(center, FeedBackDetailFragment.class);
        waitFor("the reply", () -> "已为您补发，请查收".equals(text(reply.getView(), "xt_feedback_det_tv_replymessage")));
        assertEquals("充值未到账", text(reply.getView(), "xt_feedback_det_tv_message"));
        back(reply, "feedback_detail_toolbar");
        // Reading the only reply clears the tab's dot once the player goes back.
        waitFor("the replies' dot gone", () -> !visible(center, "msg_center_tab_feedback_tips"));
    }

    @Test
    public void questionTypeQuestionAndAnswerOpened() {
        // No signIn here: openTab signs in lazily because player is still null.
        CustomerServiceFragment service = openTab(TAB_CUSTOMER_SERVICE, CustomerServiceFragment.class);
        ListView types = view(service, "xt_question_list_view");
        waitFor("three question types", () -> types.getCount() == 3);
        assertEquals("账号问题", text(row(types, 0), "question_item_title"));

        // Type row 0 opens its question list as a child of the service fragment. Question row 1
        // then opens the answer as a child of that list, which is why the answer is searched for
        // from list.
        types.performItemClick(null, 0, 0);
        QuestionListFragment list = waitForChild(service, QuestionListFragment.class);
        ListView questions = view(list, "xt_question_info_list_view");
        waitFor("three questions", () -> questions.getCount() == 3);
        assertEquals("如何绑定手机号？", text(row(questions, 1), "question_item_title"));

        questions.performItemClick(null, 1, 1);
        QuestionDetailFragment answer = waitForChild(list, QuestionDetailFragment.class);
        waitFor("the answer", () -> "如何绑定手机号？".equals(text(answer.getView(), "xt_question_info_title")));
        // The answer body is loaded as a web page whose URL ends in the question's id, 102.
        assertEquals("https://sdk.example/article/question/102", loadedUrl(answer, "xt_question_info_tv_content"));
        back(answer, "question_detail_toolbar");
        assertEquals(View.GONE, view(list, "xt_question_container").getVisibility());
    }

    @Test
    public void weChatIdCopiedAndQqOpenedWhenInstalled() {
        CustomerServiceFragment service = openTab(TAB_CUSTOMER_SERVICE, CustomerServiceFragment.class);
        // Opens the contact dialog. Its WeChat and QQ ids come from the server, so the first one
        // is awaited before anything is asserted.
        view(service, "xt_ll_customer").performClick();
        CustomerServiceDialog contact = waitForChild(service, CustomerServiceDialog.class);
        waitFor("the contacts", () -> "xt_kefu01".equals(text(root(contact), "xt_customer_item_wx")));
        assertEquals("800012345", text(root(contact), "xt_customer_item_qq"));

        // The second contact row copies the WeChat id to the clipboard and confirms with a toast.
        view(contact, "xt_ll_customer_item_two").performClick();
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("xt_kefu01", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());

        // QQ is not installed: the player is told so and nothing starts.
        view(contact, "xt_ll_customer_item").performClick();
        // The QQ row asks for confirmation through a MsgAlertDialog before trying to launch
        // anything.
        confirm(contact);
        assertEquals("未检测到QQ客户端，请安装后重试。", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity returns null when no activity start was recorded.
        assertNull(shadowOf(game).getNextStartedActivity());

        // Once QQ is installed, its launch activity starts.
        installQq();
        view(contact, "xt_ll_customer_item").performClick();
        confirm(contact);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", started.getComponent().getPackageName());
    }

    @Test
    public void feedbackSentAndListedAndEmptyFeedbackRefused() throws Exception {
        CustomerServiceFragment service = openTab(TAB_CUSTOMER_SERVICE, CustomerServiceFragment.class);
        view(service, "xt_ll_feedback").performClick();
        FeedbackDialog dialog = waitForChild(service, FeedbackDialog.class);
        EditText text = view(dialog, "xt_et_feedback");

        // Text made only of spaces counts as empty: a toast refuses it and the dialog stays added.
        text.setText("   ");
        view(dialog, "xt_tv_feedback_submit").performClick();
        assertEquals("请输入想反馈的问题", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isAdded());

        // The saved message has the inner space removed: "充值 未到账" is stored as "充值未到账".
        text.setText("充值 未到账");
        view(dialog, "xt_tv_feedback_submit").performClick();
        waitFor("the dialog closed", () -> !dialog.isAdded());
        assertEquals("反馈成功", ShadowToast.getTextOfLatestToast());
        // player was set by the sign-in inside openTab, so the opinion is looked up under that
        // user.
        assertEquals(1, MessageApi.of(server).opinions(player).size());
        assertEquals("充值未到账", MessageApi.of(server).opinions(player).get(0).message);

        // The menu is still shown, so tapTab switches to the messages tab without reopening the
        // menu.
        MsgCenterFragment center = tapTab(TAB_MESSAGES, MsgCenterFragment.class);
        view(center, "msg_center_tab_feedback").performClick();
        ListView replies = view(child(center, FeedBackListFragment.class), "xt_feedback_list");
        waitFor("the feedback listed", () -> replies.getCount() == 1);
        assertEquals("充值未到账", text(row(replies, 0), "xt_feedback_tv_message"));
        assertEquals("未回复", text(row(replies, 0), "xt_feedback_tv_status"));
    }

    // ---- helpers ----

    /** Signs in (unless done), opens the menu and taps one of its tabs. */
    private <T extends Fragment> T openTab(int position, Class<T> type) {
        // signIn throws a checked exception. Rethrowing it as AssertionError lets tests call
        // openTab without a throws clause and still fails the test.
        try {
            if (player == null) {
                player = signIn();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        register();
        XTApiManager.with(game).menu().show();
        // Kept in the field for tapTab and menuDotShown.
        menu = waitForShown(game, MenuFragment.class);
        return tapTab(position, type);
    }

    private <T extends Fragment> T tapTab(int position, Class<T> type) {
        ListView tabs = view(menu, "menu_list_view");
        // The clicked view is null; the position also serves as the row id.
        tabs.performItemClick(null, position, position);
        return waitForChild(menu, type);
    }

    /**
     * Reads the badge on the messages tab's row. The row is built fresh from the adapter, so it
     * reflects the current unread state rather than a row drawn earlier.
     */
    private boolean menuDotShown() {
        ListView tabs = view(menu, "menu_list_view");
        return ResHelper.findViewById(row(tabs, TAB_MESSAGES), "menu_tab_badge").getVisibility() == View.VISIBLE;
    }

    /** Taps the confirm button of the alert the dialog shows. */
    private void confirm(Fragment parent) {
        MsgAlertDialog alert = waitForChild(parent, MsgAlertDialog.class);
        view(alert, "msg_alert_confirm").performClick();
        // Waiting until the alert is removed makes the next step run after the alert's action has
        // happened.
        waitFor("the alert closed", () -> !alert.isAdded());
    }

    /**
     * Registers the package, a launcher activity and a MAIN/LAUNCHER intent filter on the shadow
     * package manager. A launcher intent for the QQ package can then resolve to that activity;
     * without the filter, no activity would match one.
     */
    private void installQq() {
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        qq.applicationInfo = new ApplicationInfo();
        qq.applicationInfo.packageName = qq.packageName;
        ComponentName launcher = new ComponentName(qq.packageName, "com.tencent.mobileqq.activity.SplashActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(game.getPackageManager()).installPackage(qq);
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /**
     * Clicks the toolbar's first child, the back control in these detail layouts. The cast throws
     * if the id names a view that is not a ViewGroup.
     */
    private static void back(Fragment detail, String toolbar) {
        ((ViewGroup) view(detail, toolbar)).getChildAt(0).performClick();
    }

    private static boolean visible(Fragment fragment, String idName) {
        return view(fragment, idName).getVisibility() == View.VISIBLE;
    }

    private static int unreadMark(ListView notices, int position) {
        // Returns the View visibility constant of the row's unread mark: VISIBLE or GONE here.
        return ResHelper.findViewById(row(notices, position), "msg_item_unread").getVisibility();
    }

    private static String loadedUrl(Fragment detail, String webView) {
        // Returns the URL recorded by the shadow WebView for the last loadUrl call on that view.
        return shadowOf((WebView) view(detail, webView)).getLastLoadedUrl();
    }

    private static View row(ListView list, int position) {
        // A null convertView makes each call inflate a new row bound to the adapter's current
        // item, rather than reading a row already drawn on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private <T extends Fragment> T waitForChild(Fragment parent, Class<T> type) {
        // Waits until an added fragment of that type exists below parent, then looks it up again
        // to return it.
        waitFor(type.getSimpleName(), () -> child(parent, type) != null);
        return child(parent, type);
    }

    /** The shown fragment of this class among the parent's children, at any depth, or null. */
    private static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        // Depth-first search: each direct child is checked, then its own children before the next
        // sibling. A match that is not added is skipped but still searched into.
        for (Fragment fragment : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded()) {
                return type.cast(fragment);
            }
            T inner = child(fragment, type);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }
}
