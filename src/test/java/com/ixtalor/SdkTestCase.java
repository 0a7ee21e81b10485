package com.ixtalor;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.IXTApiManager;
import com.ixtalor.sdk.Option;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.Account;
import com.ixtalor.sdk.data.model.SecondaryAccountLoginResult;
import com.ixtalor.sdk.ui.auth.AuthType;
import com.ixtalor.stubs.AccountApi;
import com.ixtalor.stubs.LoginApi;
import com.ixtalor.stubs.StubServer;
import com.ixtalor.stubs.WalletApi;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that drive the SDK as a game does: a fresh game activity, the server's
 * stand-in on a free port, and the SDK's process-wide singletons cleared before each test (one JVM
 * runs every test, and the SDK keeps its manager, options, account store and services in statics).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    protected StubServer server;
    protected ActivityController<Activity> gameController;
    protected Activity game;

    @Before
    public void startGame() throws Exception {
        // Reset before the server starts and the activity is built, so nothing in this test sees
        // statics from the previous test.
        resetSdk();
        // Port 0 takes any free port; baseUrl() then carries the real port into option().
        server = new StubServer().start(0);
        gameController = Robolectric.buildActivity(Activity.class).setup();
        game = gameController.get();
    }

    @After
    public void stopServer() {
        // Only the server is stopped here; statics are cleared when the next test starts.
        server.stop();
    }

    /** What the game does first: XTApiManager.with(activity).register(option) on the stand-in. */
    protected IXTApiManager register() {
        // Must run after startGame, because option() reads the server's base URL.
        IXTApiManager sdk = XTApiManager.with(game);
        sdk.register(option());
        return sdk;
    }

    /**
     * A player whom a finished login left signed in: the stand-in knows the user and its token, and
     * the SDK's AccountHelper holds the account and the chosen small account, parsed by the SDK's
     * own models. For the screens after login; the login itself is tested through auth().login.
     */
    protected AccountApi.User signIn() throws Exception {
        // Fixed credentials are fine because every test starts with a fresh server.
        AccountApi.User user = server.accounts().addUser("player01", "abc12345");
        server.accounts().issueToken(user);
        // Parsed by the SDK's own Account.format, so the saved account has the shape a real login
        // answer produces.
        Account account = Account.format(StubServer.ok(user.loginData())).getData();
        AccountHelper.getDefault().save(account, user.username, AuthType.ACCOUNT, null);
        // The small account is one the stand-in holds for this user, saved as userPlayLogin answers it.
        LoginApi login = LoginApi.of(server);
        // The small account must exist on the server before playLogin can sign into it.
        JSONObject small = login.playLogin(user, login.addSmallAccount(user, "小号1"));
        AccountHelper.getDefault().saveSecondaryAccount(SecondaryAccountLoginResult.format(StubServer.ok(small)).getData());
        return user;
    }

    /**
     * The player tops up this much through the stand-in's recharge path, and the billing marks it
     * paid: the test's own call, the only way money enters the stand-in.
     */
    protected void topUp(AccountApi.User user, String amount) throws Exception {
        // A plain POST made outside the SDK, so the SDK's recharge screens play no part in
        // funding.
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + "/rechargeParking").openConnection();
        http.setDoOutput(true);
        // The amount is sent unencoded; pass a plain number string such as "6".
        http.getOutputStream().write(("token=" + user.token + "&paycode=wxpay&amount=" + amount).getBytes(StandardCharsets.UTF_8));
        JSONObject answer = new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // The order number from the recharge answer is what the billing side marks as paid.
        WalletApi.of(server).markRechargePaid(answer.getJSONObject("data").getString("ordernumber"));
    }

    protected Option option() {
        // setIpAddress points the SDK at the test server; the other values are fixed test
        // settings.
        return Option.newBuilder()
                .setPromoteId("1")
                .setPromoteAccount("test_channel")
                .setGameId("101")
                .setGameName("测试游戏")
                .setAccessKey("test_access_key")
                .setIpAddress(server.baseUrl())
                .setDebug(true)
                .build();
    }

    /** Runs the main looper until the condition holds; requests answer from other threads. */
    protected void waitFor(String what, BooleanSupplier condition) {
        // Ten seconds in total, checked about every 20 ms.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // Draining the main looper first lets posted callbacks run before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is tested after the condition, so a condition met on the last pass
            // still succeeds.
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restore the interrupt flag before failing.
                Thread.currentThread().interrupt();
                fail("interrupted waiting for " + what);
            }
        }
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fragment or dialog fragment of this class that the activity shows now, or null. */
    protected <T extends Fragment> T shown(Activity activity, Class<T> type) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            // isAdded skips fragments that were removed but are still listed.
            if (type.isInstance(fragment) && fragment.isAdded()) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    protected <T extends Fragment> T waitForShown(Activity activity, Class<T> type) {
        waitFor(type.getSimpleName(), () -> shown(activity, type) != null);
        // Looked up again, because the lambda's result is not kept.
        return shown(activity, type);
    }

    /** A fragment of this type anywhere under the game's fragments (child fragments too), once shown. */
    protected <T extends Fragment> T waitForNested(Class<T> type) {
        return waitForNested(type, fragment -> true);
    }

    /** The same, of the fragments of this type that match. */
    protected <T extends Fragment> T waitForNested(Class<T> type, Predicate<T> match) {
        waitFor(type.getSimpleName(), () -> nested(game.getFragmentManager().getFragments(), type, match) != null);
        return nested(game.getFragmentManager().getFragments(), type, match);
    }

    private static <T extends Fragment> T nested(List<Fragment> fragments, Class<T> type, Predicate<T> match) {
        for (Fragment fragment : fragments) {
            if (!fragment.isAdded()) {
                continue;
            }
            // root != null requires the view, or a dialog's window, to exist, so a fragment not
            // yet built is not returned.
            if (type.isInstance(fragment) && root(fragment) != null && match.test(type.cast(fragment))) {
                return type.cast(fragment);
            }
            // Depth-first search: a parent is tested before its children, and the first match
            // wins.
            T child = nested(fragment.getChildFragmentManager().getFragments(), type, match);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** The activity that this one started, created as the system would. */
    protected <T extends Activity> T waitForStarted(Activity from, Class<T> type) {
        Intent[] started = new Intent[1];
        // The array carries the intent out of the lambda. getNextStartedActivity removes it from
        // the queue, so it is read only once.
        waitFor(type.getSimpleName() + " started", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        // setup() takes the new activity through create, start and resume.
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /** The view of a shown dialog fragment; its window holds the fragment's view. */
    protected static View root(Fragment fragment) {
        // A dialog fragment with no view of its own has its content only in its dialog window, so
        // the window's decor view is searched instead.
        if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                && fragment.getView() == null) {
            return ((DialogFragment) fragment).getDialog().getWindow().getDecorView();
        }
        return fragment.getView();
    }

    protected static <T extends View> T view(View root, String idName) {
        T view = ResHelper.findViewById(root, idName);
        // Fails with the id name rather than a later NullPointerException.
        if (view == null) {
            throw new AssertionError("no view " + idName);
        }
        return view;
    }

    protected static <T extends View> T view(Fragment fragment, String idName) {
        return view(root(fragment), idName);
    }

    protected static String text(View root, String idName) {
        return ((TextView) view(root, idName)).getText().toString();
    }

    /** Clears the statics that outlive a test in the shared JVM. */
    private static void resetSdk() throws Exception {
        // Fields are named by string; if one is renamed in the SDK, the reflective lookup fails
        // here.
        setStatic("com.ixtalor.sdk.XTApiManager", "manager", null);
        setStatic("com.ixtalor.sdk.XTApiManager", "option", null);
        setStatic("com.ixtalor.sdk.data.db.AccountHelper", "manager", null);
        setStatic("com.ixtalor.sdk.data.api.UpdateHelper", "helper", null);
        setStatic("com.ixtalor.sdk.report.ReportTaskService", "service", null);
        setStatic("com.ixtalor.sdk.ui.payment.PayResultDispatcher", "dispatcher", null);
        setStatic("com.ixtalor.core.util.CrashLogUtil", "crashLogUtil", null);
        setStatic("com.ixtalor.core.util.CrashLogUtil", "mContext", null);
        ((AtomicReference<?>) getStatic("com.ixtalor.core.provider.ApplicationProvider", "CONTEXT_PROVIDER")).set(null);
        ((AtomicReference<?>) getStatic("com.ixtalor.core.util.TextHelper", "CLIPBOARD_MANAGER")).set(null);
        // Each database is closed before the map is cleared; otherwise its connection stays open
        // after the map forgets it.
        Map<?, ?> databases = (Map<?, ?>) getStatic("com.ixtalor.core.db.DbManagerImpl", "INSTANCES");
        for (Object database : databases.values()) {
            ((com.ixtalor.core.db.DbManager) database).getDatabase().close();
        }
        databases.clear();
        // The FloatingWindowImpl instance from with() survives; only its window helper is cleared.
        Object floating = Class.forName("com.ixtalor.core.floating.FloatingWindowImpl").getMethod("with").invoke(null);
        Field window = floating.getClass().getDeclaredField("windowHelper");
        window.setAccessible(true);
        ((AtomicReference<?>) window.get(floating)).set(null);
    }

    private static Object getStatic(String type, String name) throws Exception {
        Field field = Class.forName(type).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(String type, String name, Object value) throws Exception {
        Field field = Class.forName(type).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
