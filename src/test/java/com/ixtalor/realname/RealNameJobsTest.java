package com.ixtalor.realname;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.ixtalor.SdkTestCase;
import com.ixtalor.core.util.PreferencesHelper;
import com.ixtalor.sdk.AuthResult;
import com.ixtalor.sdk.IXTApiManager;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.Account;
import com.ixtalor.sdk.report.ReportTaskService;
import com.ixtalor.sdk.ui.addiction.AntiAddictionAlertDialog;
import com.ixtalor.sdk.ui.auth.AuthType;
import com.ixtalor.sdk.ui.realname.RealNameAuthEditDialog;
import com.ixtalor.stubs.AccountApi;
import com.ixtalor.stubs.LoginApi;
import com.ixtalor.stubs.RealNameApi;
import com.ixtalor.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Real-name verification and anti-addiction as a player meets them: the real-name alert at login
 * and its edit dialog, the online-time poll of the worker service and its limit dialog, and the
 * online/offline report.
 */
public class RealNameJobsTest extends SdkTestCase {

    /** An adult's id card of the right form and check character. */
    private static final String ADULT_ID_CARD = "11010519491231002X";

    /** The longest wait between two polls of the worker (2 or 3 minutes). */
    private static final Duration POLL = Duration.ofMinutes(3);

    private Application app;
    private RealNameApi realName;
    private IXTApiManager sdk;
    /**
     * The callbacks only append, so the tests wait on these sizes and read entries by order.
     */
    private final List<AuthResult> authentications = new ArrayList<>();
    private final List<Integer> onlineStates = new ArrayList<>();

    @Before
    public void startSdk() {
        // The system's part: a bound service is created and hands its own binder to the connection.
        System.setProperty("robolectric.bindRealServices", "true");
        app = RuntimeEnvironment.getApplication();
        realName = RealNameApi.of(server);
        sdk = register();
        // The callbacks are set before any login so that the first result is not missed.
        sdk.setOnAuthenticationCallbacks(authentications::add);
        sdk.setOnlineTimeCallbacks(onlineStates::add);
    }

    @After
    public void clearRealServices() {
        // Clearing the property keeps it from reaching other test classes that run in the same
        // JVM.
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void loginThatRequiresARealNameIsVerified() throws Exception {
        AccountApi.User user = signIn();
        realName.setRealNameRequired(true);
        login();

        Activity alert = openAlert();
        assertEquals("实名认证", text(root(alert), "anti_addiction_title"));
        assertEquals(View.VISIBLE, view(root(alert), "anti_addiction_cancel").getVisibility());
        view(root(alert), "anti_addiction_confirm").performClick();
        RealNameAuthEditDialog edit = waitForShown(alert, RealNameAuthEditDialog.class);

        // An id card of the wrong form is refused by the dialog; nothing is sent.
        SdkTestCase.<EditText>view(edit, "xt_tv_name").setText("张三");
        // This is 16 characters, where an id card has 18, so the dialog refuses it before sending
        // anything.
        SdkTestCase.<EditText>view(edit, "xt_tv_card").setText("1101051949123100");
        view(edit, "xt_tv_confirm_submit").performClick();
        idle();
        assertEquals("请输入正确的证件号码", ShadowToast.getTextOfLatestToast());
        // A refused form stays open so the player can retry.
        assertTrue(edit.isAdded());

        SdkTestCase.<EditText>view(edit, "xt_tv_card").setText(ADULT_ID_CARD);
        view(edit, "xt_tv_confirm_submit").performClick();
        waitFor("the game's authentication", () -> authentications.size() == 1);
        AuthResult result = authentications.get(0);
        assertEquals(1, result.getCode());
        assertEquals("张三", result.getRealName());
        assertEquals(ADULT_ID_CARD, result.getIdCard());
        // The result carries the uid of the first small account, the one login() made the default.
        assertEquals(LoginApi.of(server).smallAccounts(user).get(0).uid, result.getUid());
        assertEquals(ADULT_ID_CARD, user.idcard);
        assertTrue(alert.isFinishing());
        // Verified, the player plays on under the worker's watch.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void refusedVerificationOffersVisitorModeAndAMinorOutOfTimeIsStopped() throws Exception {
        AccountApi.User user = signIn();
        // Played minutes equal to the limit (60 of 60) already count as out of time.
        realName.setRealNameRequired(true).setMinorLimitMinutes(60).setMinutesPlayed(user, 60);
        login();

        // The stand-in refuses an id card whose check character is wrong: retry or play as a visitor.
        Activity alert = openAlert();
        view(root(alert), "anti_addiction_confirm").performClick();
        // The first 17 characters match ADULT_ID_CARD; only the last is '1' instead of 'X'.
        submit(waitForShown(alert, RealNameAuthEditDialog.class), "110105194912310021");
        Activity failure = openAlert();
        assertEquals("认证失败,未实名玩家可选择游客模式进行试玩", text(root(failure), "anti_addiction_title"));
        assertEquals("返回实名认证", text(root(failure), "anti_addiction_cancel"));
        // A refused card leaves nothing saved on the server's user.
        assertEquals("", user.idcard);

        // Back to the form: a minor who has played the day's allowance gets the limit dialog.
        view(root(failure), "anti_addiction_cancel").performClick();
        submit(waitForShown(failure, RealNameAuthEditDialog.class), minorIdCard());
        Activity limit = openAlert();
        assertEquals("防沉迷提示", text(root(limit), "anti_addiction_title"));
        assertEquals("我知道了", text(root(limit), "anti_addiction_confirm"));
        assertTrue(authentications.isEmpty());

        // Visitor mode from the failure dialog: the game learns the player is a visitor (-1).
        view(root(failure), "anti_addiction_confirm").performClick();
        assertEquals(1, authentications.size());
        assertEquals(-1, authentications.get(0).getCode());
    }

    @Test
    public void pollPassesTheOnlineStateToTheGameUntilLogout() throws Exception {
        AccountApi.User user = signIn();
        // Setting the fields directly marks the user as a verified adult without going through the
        // edit dialog.
        user.realname = "张三";
        user.idcard = ADULT_ID_CARD;
        sdk.auth().startAntiAddictionWorker();
        // POLL is the longest gap, so one step of that length covers the first poll whether it
        // comes at 2 or 3 minutes.
        passTime(POLL);
        waitFor("the first poll", () -> onlineStates.size() == 1);
        assertEquals(Integer.valueOf(0), onlineStates.get(0));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        sdk.auth().logout();
        // One second of looper time lets the delayed part of the logout run before the connections
        // are checked.
        passTime(Duration.ofSeconds(1));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // Two full gaps without a new state show that the poll has stopped.
        passTime(POLL.multipliedBy(2));
        assertEquals(1, onlineStates.size());
    }

    @Test
    public void visitorOutOfTimeIsShownTheLimitDialog() throws Exception {
        AccountApi.User user = signIn();
        // 30 of 60 minutes is under the limit, so the first poll must not raise an alert.
        realName.setVisitorLimitMinutes(60).setMinutesPlayed(user, 30);
        sdk.auth().startAntiAddictionWorker();
        passTime(POLL);
        waitFor("the first poll", () -> onlineStates.size() == 1);
        assertNull(nextAlert());

        realName.setMinutesPlayed(user, 60);
        passTime(POLL);
        waitFor("the second poll", () -> onlineStates.size() == 2);
        // The first test's poll reads 0; after reaching the limit the state passed to the game is
        // 1.
        assertEquals(Integer.valueOf(1), onlineStates.get(1));
        Activity limit = openAlert();
        assertEquals("防沉迷提示", text(root(limit), "anti_addiction_title"));
        // The limit stops the poll; the dialog's button leads to real-name verification.
        passTime(POLL.multipliedBy(2));
        assertEquals(2, onlineStates.size());
        view(root(limit), "anti_addiction_confirm").performClick();
        assertTrue(limit.isFinishing());
        assertEquals("实名认证", text(root(openAlert()), "anti_addiction_title"));
    }

    @Test
    public void reportSentAfterLoginNoneAfterLogoutAndAgainAtTheNextLogin() throws Exception {
        AccountApi.User user = signIn();
        user.realname = "张三";
        user.idcard = ADULT_ID_CARD;
        realName.setReportRequired(true);
        login();
        waitFor("the game's authentication", () -> authentications.size() == 1);
        passTime(Duration.ofSeconds(1));
        waitFor("the online report", () -> realName.reports().size() == 1);
        assertEquals(1, realName.reports().get(0).state);
        assertEquals(user.token, realName.reports().get(0).token);
        assertFalse(realName.reports().get(0).pi.isEmpty());
        assertEquals(realName.config(user).getString("pi"), realName.reports().get(0).pi);
        // Online, the player is reported again at the next interval.
        waitFor("the next report", () -> {
            passTime(Duration.ofMinutes(1));
            return realName.reports().size() == 2;
        });

        // The offline report goes out at once, the logout itself half a second later.
        sdk.auth().logout();
        // 100 ms is less than the half-second delay, so the offline report is seen before the
        // logout completes.
        passTime(Duration.ofMillis(100));
        waitFor("the offline report", () -> realName.reports().size() == 3);
        assertEquals(0, realName.reports().get(2).state);
        // 20 minutes of looper time, with short real sleeps so report threads can post, must bring
        // no further report.
        for (int minute = 0; minute < 20; minute++) {
            passTime(Duration.ofMinutes(1));
            Thread.sleep(20);
        }
        assertEquals(3, realName.reports().size());

        // Nothing is queued now; a garbage collection clears the service's weakly held handler.
        Field handler = ReportTaskService.class.getDeclaredField("handlerReference");
        handler.setAccessible(true);
        ((WeakReference<?>) handler.get(ReportTaskService.getService())).clear();
        // The player logs in again, saved by the SDK as after a login at its dialog.
        server.accounts().issueToken(user);
        AccountHelper.getDefault().save(Account.format(StubServer.ok(user.loginData())).getData(),
                user.username, AuthType.ACCOUNT, null);
        login();
        waitFor("the second authentication", () -> authentications.size() == 2);
        passTime(Duration.ofSeconds(1));
        waitFor("the online report of the second login", () -> realName.reports().size() == 4);
        assertEquals(1, realName.reports().get(3).state);
        assertEquals(user.token, realName.reports().get(3).token);

        // The game closes: the report service that the login started is stopped.
        gameController.pause().stop().destroy();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(ReportTaskService.class.getName(), stopped.getComponent().getClassName());
    }

    // ---- helpers ----

    /**
     * The game's login by a returning player: the permissions prompt taken before, a saved token
     * and a default small account, so the SDK logs in by itself after its three-second pause.
     */
    private void login() throws Exception {
        // With permissions granted and the flag set, no permissions prompt stops the automatic
        // login.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        PreferencesHelper.getDefault().put("show_permissions_dialog", true);
        AccountApi.User user = server.accounts().userByToken(AccountHelper.getDefault().getToken());
        // A default small account lets the SDK log in without asking the player to choose one.
        LoginApi.of(server).smallAccounts(user).get(0).isDefault = 1;
        sdk.auth().login(null);
        idle();
        passTime(Duration.ofSeconds(3));
    }

    private void submit(RealNameAuthEditDialog edit, String idCard) {
        SdkTestCase.<EditText>view(edit, "xt_tv_name").setText("张三");
        SdkTestCase.<EditText>view(edit, "xt_tv_card").setText(idCard);
        view(edit, "xt_tv_confirm_submit").performClick();
    }

    /** The id card of someone who turned ten this year, with its check character. */
    private static String minorIdCard() {
        // This is 6 + 4 + 7 = 17 characters. The first of January of the year ten years back makes
        // the person ten on every day of this year.
        String body = "110105" + (LocalDate.now().getYear() - 10) + "0101002";
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        // The weighted sum of the 17 digits picks the check character.
        for (int i = 0; i < 17; i++) {
            sum += (body.charAt(i) - '0') * weights[i];
        }
        // A remainder of 0 gives '1' and a remainder of 2 gives 'X'.
        return body + "10X98765432".charAt(sum % 11);
    }

    /** Runs the main looper through this much time, as the clock passes. */
    private void passTime(Duration duration) {
        // idleFor moves the clock and runs the tasks that fall due; idle() then runs whatever
        // those tasks posted.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        idle();
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The intent of the next alert the SDK started, or null. */
    private Intent nextAlert() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // getNextStartedActivity removes each intent it returns, so intents that are not alerts
        // are dropped here.
        while (intent != null && !AntiAddictionAlertDialog.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        return intent;
    }

    /** Plays the system's part: waits for the SDK to start an alert and opens that activity. */
    private Activity openAlert() {
        // The lambda can only capture an effectively final variable; the array keeps the intent it
        // found, which nextAlert has already removed.
        Intent[] intent = new Intent[1];
        waitFor("an alert", () -> (intent[0] = nextAlert()) != null);
        // setup() takes the activity through create, start and resume, so its views exist.
        return Robolectric.buildActivity(AntiAddictionAlertDialog.class, intent[0]).setup().get();
    }
}
