/*
 * Robolectric tests that drive the SDK's login and session screens as a game and its player would,
 * and check three things: what the game's callbacks receive, what the server side then holds, and
 * what AccountHelper and PreferencesHelper store on the device. Each test first shapes the
 * server's users, small accounts and answers. It then calls promptConfirmedBefore so the
 * permissions prompt is skipped, or leaves it out to meet the prompt. Finally it calls
 * sdk.auth().login and works the dialogs through their view ids. The fields count callback
 * results. startSdk sets them up before every test. The private helpers find tabs and lists, wait
 * for asynchronous answers and advance the main looper's clock.
 */
package com.ixtalor.login;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixtalor.SdkTestCase;
import com.ixtalor.core.util.PreferencesHelper;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.AuthResult;
import com.ixtalor.sdk.IXTApiManager;
import com.ixtalor.sdk.UpdateRoleInfo;
import com.ixtalor.sdk.XTApiCallbacks;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.Account;
import com.ixtalor.sdk.data.model.LoginRecord;
import com.ixtalor.sdk.ui.agreement.PermissionsPromptDialog;
import com.ixtalor.sdk.ui.agreement.PrivacyPolicyDialog;
import com.ixtalor.sdk.ui.auth.AccountLoginFragment;
import com.ixtalor.sdk.ui.auth.AuthSwitcherDialog;
import com.ixtalor.sdk.ui.auth.AuthType;
import com.ixtalor.sdk.ui.auth.AutoLoginDialog;
import com.ixtalor.sdk.ui.auth.CreateSecondaryAccountDialog;
import com.ixtalor.sdk.ui.auth.ForgetPasswordDialog;
import com.ixtalor.sdk.ui.auth.MobileLoginFragment;
import com.ixtalor.sdk.ui.auth.QuickLoginFragment;
import com.ixtalor.sdk.ui.auth.ResetPasswordDialog;
import com.ixtalor.sdk.ui.auth.SecondaryAccountListDialog;
import com.ixtalor.sdk.ui.auth.SettingPasswordDialog;
import com.ixtalor.sdk.ui.auth.TokenExceedAlertDialog;
import com.ixtalor.sdk.ui.common.GameNoticeDialog;
import com.ixtalor.sdk.ui.common.UnopenedServiceDialog;
import com.ixtalor.stubs.AccountApi;
import com.ixtalor.stubs.LoginApi;
import com.ixtalor.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Login and session (jobs 12-25, 27-30) as a game and its player use them: auth().login(...), the
 * permissions prompt, the login dialog's tabs, small accounts, the real-name config, and after
 * login an expired token, logout and role data, against the server's stand-in.
 */
public class LoginJobsTest extends SdkTestCase {

    /**
     * JUnit makes a new instance for every test, so both lists start empty. logins receives each
     * AuthResult given to onAuthSuccess; authentications receives each result of the
     * authentication callback registered in startSdk.
     */
    private final List<AuthResult> logins = new ArrayList<>();
    private final List<AuthResult> authentications = new ArrayList<>();
    /**
     * failures counts onAuthFailure calls and exits counts exit-game callbacks; the tests assert
     * exact counts such as 1, so one action that reported twice would fail them.
     */
    private int failures;
    private int exits;
    /**
     * app is the Robolectric application, whose shadow grants permissions and exposes the latest
     * popup window. sdk is the manager that register() returns.
     */
    private Application app;
    private IXTApiManager sdk;

    /** What the game gets: its login callbacks. */
    private final XTApiCallbacks.OnAuthCallbacks gameCallbacks = new XTApiCallbacks.OnAuthCallbacks() {
        @Override
        public void onAuthSuccess(AuthResult result) {
            logins.add(result);
        }

        @Override
        public void onAuthFailure() {
            failures++;
        }
    };

    /**
     * Runs before each test. It sets the two Robolectric properties, then registers the SDK, then
     * hooks the authentication and exit callbacks, so every test starts with its callbacks in
     * place.
     */
    @Before
    public void startSdk() {
        // The system's part: the anti-addiction worker bound after login gets its own binder, and
        // a receiver registered at run time states whether other apps may reach it (Android 14).
        System.setProperty("robolectric.bindRealServices", "true");
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        app = RuntimeEnvironment.getApplication();
        sdk = register();
        // Each authentication result is appended in arrival order, so tests read
        // authentications.get(0) for the first one.
        sdk.setOnAuthenticationCallbacks(authentications::add);
        sdk.setOnExitGameCallback(() -> exits++);
    }

    /**
     * System properties are global to the JVM, so they are cleared after each test to keep other
     * test classes from running with them.
     */
    @After
    public void clearRealServices() {
        System.clearProperty("robolectric.bindRealServices");
        System.clearProperty("robolectric.validateReceiverExportFlags");
    }

    /**
     * Cancel counts as one exit. The test goes on using the same prompt's views, which shows that
     * cancel leaves the prompt in place.
     */
    @Test
    public void permissionsPromptLeadsToTheLoginDialogOnceConfirmed() {
        sdk.auth().login(gameCallbacks);
        PermissionsPromptDialog prompt = waitForShown(game, PermissionsPromptDialog.class);
        view(prompt, "xt_permissions_prompt_cancel").performClick();
        assertEquals(1, exits);

        // Unticking the privacy policy disables confirm; agreeing in the policy ticks it again.
        view(prompt, "xt_privacy_policy_check").performClick();
        assertFalse(view(prompt, "xt_permissions_prompt_confirm").isClickable());
        view(prompt, "xt_privacy_policy").performClick();
        idle();
        // The policy opens in the prompt's child fragment manager under the tag "privacy_policy".
        // idle() runs first so that fragment transaction has been applied before the lookup.
        PrivacyPolicyDialog privacy = (PrivacyPolicyDialog) prompt.getChildFragmentManager().findFragmentByTag("privacy_policy");
        view(privacy, "xt_privacy_policy_confirm").performClick();
        idle();
        assertTrue(view(prompt, "xt_permissions_prompt_confirm").isClickable());

        // Confirm asks the system; the player grants the permissions there.
        view(prompt, "xt_permissions_prompt_confirm").performClick();
        // Confirm starts an activity for result. The test takes that request and answers it with
        // the same intent, as the system's permission screen would.
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        // The permissions are granted on the application before the result arrives, so a later
        // check of the granted state agrees with the results array. Each of its three 0 entries
        // equals PackageManager.PERMISSION_GRANTED.
        shadowOf(app).grantPermissions(PermissionsPromptDialog.PERMISSION);
        shadowOf(game).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PermissionsPromptDialog.PERMISSION)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{0, 0, 0}));
        // Granting leads to the login dialog, and the prompt must be gone by then.
        waitForShown(game, AuthSwitcherDialog.class);
        assertNull(shown(game, PermissionsPromptDialog.class));
    }

    @Test
    public void quickRegisterLogsInWithTheGeneratedName() {
        // With the permissions and prompt flags already stored, login goes straight to
        // AuthSwitcherDialog.
        promptConfirmedBefore();
        sdk.auth().login(gameCallbacks);
        AuthSwitcherDialog dialog = waitForShown(game, AuthSwitcherDialog.class);
        view(dialog, "xt_quick_register").performClick();
        QuickLoginFragment quick = tab(dialog, QuickLoginFragment.class);
        EditText name = view(quick, "xt_edit_account");
        // The account name is filled in asynchronously, so the test waits for text to appear and
        // only then reads the name to look the user up.
        waitFor("generated name", () -> name.getText().length() > 0);
        String username = name.getText().toString();
        ((EditText) view(quick, "xt_edit_password")).setText("abc12345");
        view(quick, "xt_tv_register").performClick();

        // The new user has no small account yet: the SDK makes one, and the player picks it.
        SecondaryAccountListDialog list = waitForShown(game, SecondaryAccountListDialog.class);
        // The server must have created a user under exactly the name the field showed.
        AccountApi.User user = server.accounts().findUser(username);
        assertNotNull(user);
        // Index 0 is the small account the SDK created for the new user; its nickname begins with
        // "xh".
        LoginApi.SmallAccount small = LoginApi.of(server).smallAccounts(user).get(0);
        assertTrue(small.nickname.startsWith("xh"));
        pick(list, 0);
        view(list, "xt_tv_submit").performClick();

        waitFor("login", () -> logins.size() == 1);
        // The game receives the small account's uid and playToken, while AccountHelper keeps the
        // user's own token: two different tokens for one login.
        assertEquals(small.uid, logins.get(0).getUid());
        assertEquals(small.playToken, logins.get(0).getToken());
        assertEquals(user.token, AccountHelper.getDefault().getToken());
        // No real name yet: the game is told so (code 0).
        waitFor("authentication", () -> authentications.size() == 1);
        assertEquals(0, authentications.get(0).getCode());
        assertEquals(0, failures);
    }

    /**
     * The user has a real name, an id card and a default small account (isDefault = 1), so a right
     * password logs in without the small-account list.
     */
    @Test
    public void accountLoginWithItsPasswordEyeAndAWrongPassword() {
        AccountApi.User user = server.accounts().addUser("player02", "abc12345");
        user.realname = "张三";
        user.idcard = "11010519491231002X";
        LoginApi.SmallAccount small = LoginApi.of(server).addSmallAccount(user, "战士");
        small.isDefault = 1;
        promptConfirmedBefore();
        sdk.auth().login(gameCallbacks);
        AuthSwitcherDialog dialog = waitForShown(game, AuthSwitcherDialog.class);
        view(dialog, "xt_account_login").performClick();
        AccountLoginFragment tab = tab(dialog, AccountLoginFragment.class);
        EditText password = view(tab, "xt_edit_password");
        ((EditText) view(tab, "xt_edit_account")).setText("player02");
        password.setText("abc99999");

        // Each tap of the eye flips the password field between visible and hidden input types, and
        // two taps return it to hidden.
        view(tab, "xt_rl_look_pwd_icon").performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        view(tab, "xt_rl_look_pwd_icon").performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());

        view(tab, "xt_tv_login").performClick();
        // A wrong password reports one failure to the game and shows the error toast. The login
        // dialog stays added so the player can retry.
        waitFor("refusal", () -> failures == 1);
        assertTrue(ShadowToast.showedToast("账号或密码错误"));
        assertTrue(dialog.isAdded());

        // The right password logs into the default small account, and a real name is passed on.
        password.setText("abc12345");
        // The clock moves on a second so the second login tap does not come within a second of the
        // first.
        passTime(Duration.ofSeconds(1));
        view(tab, "xt_tv_login").performClick();
        waitFor("login", () -> logins.size() == 1);
        assertEquals(small.uid, logins.get(0).getUid());
        assertEquals("张三", logins.get(0).getRealName());
        waitFor("authentication", () -> authentications.size() == 1);
        // With a real name on file the authentication result has code 1 and carries the user's id
        // card, unlike code 0 in the quick-register test.
        assertEquals(1, authentications.get(0).getCode());
        assertEquals(user.idcard, authentications.get(0).getIdCard());
        assertFalse(dialog.isAdded());
    }

    @Test
    public void phoneLoginWithTheSentCodeThenSetsAPassword() {
        promptConfirmedBefore();
        sdk.auth().login(gameCallbacks);
        AuthSwitcherDialog dialog = waitForShown(game, AuthSwitcherDialog.class);
        MobileLoginFragment tab = tab(dialog, MobileLoginFragment.class);

        // With no phone number, both send-code and login only show a toast: two toasts in all, and
        // no request.
        view(tab, "xt_send_code").performClick();
        assertTrue(ShadowToast.showedToast("请输入手机号码"));
        view(tab, "xt_tv_login").performClick();
        assertEquals(2, ShadowToast.shownToastCount());

        ((EditText) view(tab, "xt_edit_phone")).setText("138 0013 8000");
        passTime(Duration.ofSeconds(1));
        view(tab, "xt_send_code").performClick();
        waitFor("the code sent", () -> ShadowToast.showedToast("发送验证码成功!"));
        // The player reads the SMS in another app and comes back: the button frees after the minute.
        gameController.pause().resume();
        passTime(Duration.ofSeconds(60));
        assertTrue(view(tab, "xt_send_code").isClickable());
        assertEquals("重新获取", text(root(tab), "xt_send_code"));
        ((EditText) view(tab, "xt_edit_verification_code")).setText(server.lastSmsCode("13800138000"));
        view(tab, "xt_tv_login").performClick();

        // A first phone login has no password: the player sets one before playing.
        SettingPasswordDialog setting = waitFor(dialog, SettingPasswordDialog.class);
        EditText password = view(setting, "xt_et_again_new_password");
        view(setting, "xt_look_pwd_icon").performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        view(setting, "xt_look_pwd_icon").performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        password.setText("abc12345");
        view(setting, "xt_tv_submit").performClick();
        // After the password is set, login continues to the small-account list, and the server
        // holds the new password for the phone user.
        waitForShown(game, SecondaryAccountListDialog.class);
        AccountApi.User user = server.accounts().findUser("13800138000");
        assertEquals("abc12345", user.password);
    }

    @Test
    public void loginHistoryListsEachAccountOnceNewestFirstAndDeletesAnEntry() throws Exception {
        // Both Accounts are parsed from the server's login answers for newly added users, which
        // gives them real tokens and ids to save.
        Account player = Account.format(StubServer.ok(server.accounts().addUser("player03", "abc12345").loginData())).getData();
        Account phone = Account.format(StubServer.ok(server.accounts().addUser("13800138000", "abc12345").loginData())).getData();
        // Four saves in order: player03, the phone, then player03 twice. player03 therefore has
        // the latest login, and duplicates are present to be merged.
        saveLogin(player, "player03", AuthType.ACCOUNT);
        saveLogin(phone, "13800138000", AuthType.MOBILE);
        saveLogin(player, "player03", AuthType.ACCOUNT);
        saveLogin(player, "player03", AuthType.ACCOUNT);
        // Clearing the current account leaves only the history, so login opens the tab dialog
        // rather than logging in by itself.
        AccountHelper.getDefault().clearAccount();
        promptConfirmedBefore();
        sdk.auth().login(gameCallbacks);
        AuthSwitcherDialog dialog = waitForShown(game, AuthSwitcherDialog.class);

        // The phone tab lists phone logins only.
        MobileLoginFragment mobile = tab(dialog, MobileLoginFragment.class);
        view(mobile, "xt_rl_record_icon").performClick();
        // A second tap shows the list once, not a second one over the first.
        PopupWindow first = shadowOf(app).getLatestPopupWindow();
        passTime(Duration.ofSeconds(1));
        view(mobile, "xt_rl_record_icon").performClick();
        assertFalse(first.isShowing());
        assertEquals(1, historyList().getAdapter().getCount());
        // Tapping the only phone entry copies its number into the phone field.
        historyList().performItemClick(null, 0, 0);
        assertEquals("13800138000", ((EditText) view(mobile, "xt_edit_phone")).getText().toString());

        // Three logins of player03 list it once, and first: its latest login is the newest.
        view(dialog, "xt_account_login").performClick();
        AccountLoginFragment tab = tab(dialog, AccountLoginFragment.class);
        view(tab, "xt_rl_record_icon").performClick();
        first = shadowOf(app).getLatestPopupWindow();
        passTime(Duration.ofSeconds(1));
        view(tab, "xt_rl_record_icon").performClick();
        assertFalse(first.isShowing());
        ListView list = historyList();
        // Two rows: player03 once despite three saves, and the phone number. Row 0 is player03
        // because its last save is the newest.
        assertEquals(2, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("player03", ((TextView) ResHelper.findViewById(newest, "tv_login_account")).getText().toString());
        // The row's close icon removes the entry both from the list and from the stored login
        // records, leaving only the phone entry.
        ResHelper.findViewById(newest, "iv_close").performClick();
        assertEquals(1, list.getAdapter().getCount());
        List<LoginRecord> records = AccountHelper.getDefault().getLoginRecord();
        assertEquals(1, records.size());
        assertEquals("13800138000", records.get(0).getAccount());
    }

    @Test
    public void companionAppLoginAndItsRefusal() throws Exception {
        AccountApi.User user = server.accounts().addUser("player04", "abc12345");
        LoginApi.of(server).addSmallAccount(user, "法师").isDefault = 1;
        promptConfirmedBefore();
        sdk.auth().login(gameCallbacks);
        AuthSwitcherDialog dialog = waitForShown(game, AuthSwitcherDialog.class);
        view(dialog, "xt_quick_register").performClick();
        // The authorization button opens the companion app through an intent whose data is a
        // custom URI naming its authorization page.
        view(tab(dialog, QuickLoginFragment.class), "xt_app_authorization").performClick();
        Intent open = shadowOf(game).getNextStartedActivity();
        assertEquals("gameapp://open?page=authorization", open.getDataString());

        // The app's part: the player refuses, then agrees and the app sends the account back.
        game.sendBroadcast(new Intent("com.xt3011.gameapp.authorization").putExtra("code", 101));
        waitFor("refusal", () -> failures == 1);
        assertTrue(ShadowToast.showedToast("取消登录"));
        // A fresh token is issued first, so the agreeing broadcast carries one the server accepts;
        // the SDK must then store exactly that token.
        server.accounts().issueToken(user);
        game.sendBroadcast(new Intent("com.xt3011.gameapp.authorization")
                .putExtra("code", 1)
                .putExtra("id", user.id)
                .putExtra("username", user.username)
                .putExtra("token", user.token));
        waitFor("login", () -> logins.size() == 1);
        assertEquals(user.token, AccountHelper.getDefault().getToken());
    }

    @Test
    public void forgottenPasswordIsResetBySms() {
        // The user's mobile differs from its name. The dialog, given the number, masks its middle:
        // 13900139000 shows as 139****9000.
        AccountApi.User user = server.accounts().addUser("player05", "abc12345");
        user.mobile = "13900139000";
        ForgetPasswordDialog forget = askForgottenPasswordCode();
        assertTrue(text(root(forget), "xt_tv_phone").contains("139****9000"));
        waitFor("the code sent", () -> ShadowToast.showedToast("发送验证成功"));
        // The player reads the SMS in another app and comes back: the send button frees after the minute.
        gameController.pause().resume();
        passTime(Duration.ofSeconds(60));
        assertTrue(view(forget, "xt_tv_send").isClickable());
        assertEquals("重新获取", text(root(forget), "xt_tv_send"));
        ((EditText) view(forget, "xt_et_code")).setText(server.lastSmsCode("13900139000"));
        view(forget, "xt_tv_next").performClick();

        ResetPasswordDialog reset = waitForShown(game, ResetPasswordDialog.class);
        ((EditText) view(reset, "xt_et_new_password")).setText("xyz12345");
        ((EditText) view(reset, "xt_et_again_new_password")).setText("xyz12346");
        // Different passwords only show a mismatch toast. Matching ones, a second later, reset the
        // password at the server.
        view(reset, "xt_tv_submit").performClick();
        assertTrue(ShadowToast.showedToast("两次密码输入不一致"));
        ((EditText) view(reset, "xt_et_again_new_password")).setText("xyz12345");
        passTime(Duration.ofSeconds(1));
        view(reset, "xt_tv_submit").performClick();
        waitFor("reset", () -> ShadowToast.showedToast("重置密码成功"));
        assertEquals("xyz12345", user.password);
    }

    @Test
    public void forgottenPasswordCodeAnsweredWithoutDataShowsTheServersMessage() {
        // The server answers manySendCode with code 1, a message and no data. The SDK must show
        // that message as its only toast.
        server.on("manySendCode", params -> StubServer.envelope(1, "短信已发送", null));
        askForgottenPasswordCode();
        waitFor("answer", () -> ShadowToast.shownToastCount() == 1);
        assertTrue(ShadowToast.showedToast("短信已发送"));
    }

    @Test
    public void savedTokenLogsInByItselfWithTheSavedChoiceAndShowsTheNotice() throws Exception {
        // signIn leaves a stored account, so login shows AutoLoginDialog instead of the tabs.
        AccountApi.User user = signIn();
        LoginApi login = LoginApi.of(server);
        login.smallAccounts(user).get(0).isDefault = 1;
        LoginApi.SmallAccount chosen = login.addSmallAccount(user, "小号2");
        // What switching small account from the account screen leaves for the next login.
        PreferencesHelper.getDefault().put("secondary_account_uid", chosen.uid);
        login.setGameNotice("开服公告", "新区今日开放", "http://127.0.0.1/notice");
        promptConfirmedBefore();
        sdk.auth().login(gameCallbacks);

        AutoLoginDialog auto = waitForShown(game, AutoLoginDialog.class);
        assertEquals("测试游戏，登录中...", text(root(auto), "xt_tv_switch_account_loading"));
        // The looper runs three seconds before the login answer is expected. The test waits for
        // that answer and then for the game notice set on the server.
        passTime(Duration.ofSeconds(3));
        waitFor("login", () -> logins.size() == 1);
        assertEquals(chosen.uid, logins.get(0).getUid());
        assertNull(PreferencesHelper.getDefault().getString("secondary_account_uid"));
        GameNoticeDialog notice = waitForShown(game, GameNoticeDialog.class);
        assertEquals("开服公告", text(root(notice), "game_notice_title"));
    }

    @Test
    public void autoLoginAnsweredWhileTheGameIsInTheBackground() throws Exception {
        AccountApi.User user = signIn();
        LoginApi.of(server).smallAccounts(user).get(0).isDefault = 1;
        promptConfirmedBefore();
        sdk.auth().login(gameCallbacks);
        waitForShown(game, AutoLoginDialog.class);

        // The player leaves the game before the login answers; the answer closes the dialog.
        gameController.pause().saveInstanceState(new Bundle()).stop();
        passTime(Duration.ofSeconds(3));
        waitFor("login", () -> logins.size() == 1);
        assertEquals(0, failures);

        // With no default small account the answer opens their list, which shows when the player is back.
        LoginApi.of(server).smallAccounts(user).get(0).isDefault = 0;
        gameController.start().resume();
        sdk.auth().login(gameCallbacks);
        waitForShown(game, AutoLoginDialog.class);
        gameController.pause().saveInstanceState(new Bundle()).stop();
        passTime(Duration.ofSeconds(3));
        waitFor("the answer", () -> shown(game, AutoLoginDialog.class) == null);
        gameController.start().resume();
        waitForShown(game, SecondaryAccountListDialog.class);
    }

    @Test
    public void autoLoginSwitchAccountOpensTheLoginDialog() throws Exception {
        signIn();
        promptConfirmedBefore();
        sdk.auth().login(gameCallbacks);
        AutoLoginDialog auto = waitForShown(game, AutoLoginDialog.class);
        // Switching account clears both the stored account and the small account. No login arrives
        // even after the three seconds an automatic login would take.
        view(auto, "xt_btn_switch_account").performClick();

        waitForShown(game, AuthSwitcherDialog.class);
        assertNull(AccountHelper.getDefault().getAccount());
        assertNull(AccountHelper.getDefault().getSecondaryAccount());
        passTime(Duration.ofSeconds(3));
        assertTrue(logins.isEmpty());
    }

    @Test
    public void smallAccountCreatedAndChosen() throws Exception {
        AccountApi.User user = signIn();
        LoginApi login = LoginApi.of(server);
        promptConfirmedBefore();
        sdk.auth().login(gameCallbacks);
        // The signed-in user has no default small account, so login ends at the small-account
        // list.
        passTime(Duration.ofSeconds(3));
        SecondaryAccountListDialog list = waitForShown(game, SecondaryAccountListDialog.class);

        // The tips show the first time; closing them tells the server.
        passTime(Duration.ofMillis(300));
        PopupWindow tips = shadowOf(app).getLatestPopupWindow();
        ResHelper.findViewById(tips.getContentView(), "xt_iv_close").performClick();
        waitFor("tips seen", () -> login.tipsSeen(user));
        view(list, "xt_tv_submit").performClick();
        // Submitting with no row picked shows a toast instead of logging in.
        assertTrue(ShadowToast.showedToast("请选择要登录的小号"));
        // The tips text shows them again, once however often it is tapped; they close with the list.
        view(list, "xt_tv_tips").performClick();
        tips = shadowOf(app).getLatestPopupWindow();
        // A second tap on the tips text closes the first popup rather than stacking another. The
        // latest one is kept to check that opening the create dialog closes it.
        view(list, "xt_tv_tips").performClick();
        assertFalse(tips.isShowing());
        tips = shadowOf(app).getLatestPopupWindow();
        view(list, "xt_tv_add_account").performClick();

        CreateSecondaryAccountDialog create = waitForShown(game, CreateSecondaryAccountDialog.class);
        assertFalse(tips.isShowing());
        EditText nickname = view(create, "xt_et_nickname");
        // The counter shows length over the maximum: "ab" gives 2/12. Submitting it shows the 3-12
        // length toast, and a four-character name is accepted.
        nickname.setText("ab");
        assertEquals("2/12", text(root(create), "xt_tv_count"));
        view(create, "xt_tv_submit").performClick();
        assertTrue(ShadowToast.showedToast("请输入3-12位的名字"));
        nickname.setText("刺客小号");
        view(create, "xt_tv_submit").performClick();

        // The list may be shown again as a new dialog, so the wait returns whichever list is shown
        // once it has two rows, and the old reference is replaced.
        list = waitFor("the list again", () -> {
            SecondaryAccountListDialog shown = shown(game, SecondaryAccountListDialog.class);
            return shown != null && listOf(shown).getAdapter().getCount() == 2 ? shown : null;
        });
        LoginApi.SmallAccount created = login.smallAccounts(user).get(1);
        assertEquals("刺客小号", created.nickname);
        // The star makes it the default one at the server.
        View row = pick(list, 1);
        ResHelper.findViewById(row, "xt_iv_default").performClick();
        waitFor("default", () -> created.isDefault == 1);
        view(list, "xt_tv_submit").performClick();

        waitFor("login", () -> logins.size() == 1);
        assertEquals(created.uid, logins.get(0).getUid());
        assertEquals(created.uid, AccountHelper.getDefault().getUid());
        assertTrue(login.tipsSeen(user));
    }

    @Test
    public void serverNotOpenYetShowsItsOpeningTime() throws Exception {
        AccountApi.User user = signIn();
        LoginApi login = LoginApi.of(server);
        login.smallAccounts(user).get(0).isDefault = 1;
        // The opening time is converted in the system zone, the zone the dialog's text is expected
        // to use, so the formatted time matches.
        long opens = LocalDateTime.of(2099, 1, 31, 8, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
        login.setOpenTime(opens, "新服将于明早开放");
        promptConfirmedBefore();
        sdk.auth().login(gameCallbacks);
        passTime(Duration.ofSeconds(3));

        UnopenedServiceDialog dialog = waitForShown(game, UnopenedServiceDialog.class);
        assertEquals("开服时间：2099.01.31 08:00:00", text(root(dialog), "unopened_service_time"));
        assertEquals("新服将于明早开放", text(root(dialog), "unopened_service_announcement"));
        // The exit button is one exit for the game, and no login is reported.
        view(dialog, "unopened_service_exit").performClick();
        assertEquals(1, exits);
        assertTrue(logins.isEmpty());
    }

    @Test
    public void expiredTokenLogsOut() throws Exception {
        AccountApi.User user = signIn();
        List<Integer> logouts = new ArrayList<>();
        sdk.setOnLogoutCallback(logouts::add);
        // The server drops the token before login, so the automatic login meets an expired token.
        // The alert, half a second later, logs out with code 1 and clears the store.
        server.accounts().logout(user.token);
        promptConfirmedBefore();
        sdk.auth().login(gameCallbacks);
        passTime(Duration.ofSeconds(3));

        waitForShown(game, TokenExceedAlertDialog.class);
        passTime(Duration.ofMillis(500));
        waitFor("logout", () -> logouts.size() == 1);
        assertEquals(1, (int) logouts.get(0));
        assertNull(AccountHelper.getDefault().getAccount());
        assertNull(AccountHelper.getDefault().getSecondaryAccount());
        assertTrue(logins.isEmpty());
    }

    @Test
    public void logoutReachesTheGameAndClearsTheStore() throws Exception {
        AccountApi.User user = signIn();
        // The token is kept in a local, so the final check asks the server about the token that
        // was signed in.
        String token = user.token;
        List<Integer> logouts = new ArrayList<>();
        sdk.setOnLogoutCallback(logouts::add);

        // Logout clears the current account and small account but keeps the login history, one
        // record, while the server also drops the token.
        sdk.auth().logout();
        passTime(Duration.ofMillis(500));
        waitFor("logout", () -> logouts.size() == 1);
        assertEquals(1, (int) logouts.get(0));
        assertNull(AccountHelper.getDefault().getAccount());
        assertNull(AccountHelper.getDefault().getSecondaryAccount());
        assertEquals(1, AccountHelper.getDefault().getLoginRecord().size());
        waitFor("the server's logout", () -> server.accounts().userByToken(token) == null);
    }

    @Test
    public void roleDataReportedOrRefused() throws Exception {
        AccountApi.User user = signIn();
        String uid = AccountHelper.getDefault().getUid();
        UpdateRoleInfo role = new UpdateRoleInfo();
        role.setServerId("s1");
        role.setServerName("一区");
        role.setRoleId("r100");
        role.setRoleName("勇者");
        role.setRoleLevel("12");
        List<String> results = new ArrayList<>();
        XTApiCallbacks.OnUserPlayerCharactersCallbacks callbacks = new XTApiCallbacks.OnUserPlayerCharactersCallbacks() {
            @Override
            public void onSuccess() {
                results.add("success");
            }

            @Override
            public void onFailure() {
                results.add("failure");
            }
        };

        // A report made while signed in succeeds, and the server stores the role under the current
        // uid, keyed as "rolename" and "serverid".
        sdk.auth().setUserPlayerCharacters(role, callbacks);
        waitFor("report", () -> results.size() == 1);
        assertEquals("success", results.get(0));
        Map<String, String> stored = LoginApi.of(server).role(uid);
        assertEquals("勇者", stored.get("rolename"));
        assertEquals("s1", stored.get("serverid"));

        // After the server drops the token, the same report reaches onFailure, so results ends as
        // success then failure.
        server.accounts().logout(user.token);
        sdk.auth().setUserPlayerCharacters(role, callbacks);
        waitFor("refusal", () -> results.size() == 2);
        assertEquals("failure", results.get(1));
    }

    /** As after a prompt the player confirmed before: permissions granted and the prompt's flags kept. */
    /** The player opens 忘记密码 in the account tab, gives 13900139000 and asks for a code. */
    private ForgetPasswordDialog askForgottenPasswordCode() {
        // Opens the account tab, then 忘记密码, then asks for a code for the number. The returned
        // dialog is already waiting for the send to answer.
        promptConfirmedBefore();
        sdk.auth().login(gameCallbacks);
        AuthSwitcherDialog dialog = waitForShown(game, AuthSwitcherDialog.class);
        view(dialog, "xt_account_login").performClick();
        view(tab(dialog, AccountLoginFragment.class), "xt_forget_password").performClick();
        ForgetPasswordDialog forget = waitForShown(game, ForgetPasswordDialog.class);
        ((EditText) view(forget, "xt_et_account")).setText("13900139000");
        view(forget, "xt_tv_send").performClick();
        return forget;
    }

    /**
     * Grants the prompt's permissions and stores the two preference values. Together they let
     * login skip PermissionsPromptDialog, so it must run before sdk.auth().login.
     */
    private void promptConfirmedBefore() {
        shadowOf(app).grantPermissions(PermissionsPromptDialog.PERMISSION);
        PreferencesHelper.getDefault().put("sdk_version", "2.1.1");
        PreferencesHelper.getDefault().put("show_permissions_dialog", true);
    }

    /** What a login screen saves after a login; the next login comes a millisecond later or more. */
    private static void saveLogin(Account account, String name, AuthType type) throws InterruptedException {
        // Saves the account as the login screen does, then reads the account back. The
        // two-millisecond sleep gives each following save a later time, so newest-first order is
        // fixed.
        AccountHelper.getDefault().save(account, name, type, null);
        AccountHelper.getDefault().getAccount();
        Thread.sleep(2);
    }

    /** One tab of the login dialog. */
    private static <T extends Fragment> T tab(AuthSwitcherDialog dialog, Class<T> type) {
        // Returns the first child fragment of the wanted class among those currently in the
        // dialog's manager. If none is there it throws AssertionError, failing the test with the
        // tab's name.
        for (Fragment fragment : dialog.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    /** A dialog the login dialog shows in its own fragment manager. */
    private <T extends DialogFragment> T waitFor(AuthSwitcherDialog dialog, Class<T> type) {
        // The tag is the simple class name, so SettingPasswordDialog is looked up under
        // "SettingPasswordDialog".
        String tag = type.getSimpleName();
        waitFor(tag, () -> dialog.getChildFragmentManager().findFragmentByTag(tag) != null);
        return type.cast(dialog.getChildFragmentManager().findFragmentByTag(tag));
    }

    /** Waits until the value is there and returns it. */
    private <T> T waitFor(String what, Supplier<T> value) {
        // The supplier may be polled many times. Only non-null values are kept, and the wait ends
        // on the first one, so the last kept value is the one returned.
        List<T> found = new ArrayList<>();
        waitFor(what, () -> {
            T current = value.get();
            if (current != null) {
                found.add(current);
            }
            return current != null;
        });
        return found.get(found.size() - 1);
    }

    /** The list of the login history drop-down shown last. */
    private ListView historyList() {
        // The latest popup must be showing, or the test fails here. Its list has the id "list".
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return ResHelper.findViewById(popup.getContentView(), "list");
    }

    private static ListView listOf(SecondaryAccountListDialog dialog) {
        return view(dialog, "xt_list_view");
    }

    /** The player taps a row of the small-account list; returns the row as now bound. */
    private static View pick(SecondaryAccountListDialog dialog, int position) {
        // getView with a null convert view binds a fresh row. After the tap the row is bound
        // again, so the returned view shows the state the tap produced, such as the star on the
        // picked row.
        ListView list = listOf(dialog);
        View row = list.getAdapter().getView(position, null, list);
        ResHelper.findViewById(row, "xt_root_layout").performClick();
        return list.getAdapter().getView(position, null, list);
    }

    /** Runs the main looper through this much time, as the clock passes. */
    private void passTime(Duration duration) {
        // idleFor moves the main looper's clock on and runs the tasks due within it. idle() then
        // runs what those tasks posted.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        idle();
    }
}
