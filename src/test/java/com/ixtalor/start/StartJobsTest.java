/*
 * Drives the SDK's start-up against a Robolectric game activity and the test server, checking what
 * a player or the game would observe. Each test registers, either from a config asset or through
 * the inherited register helper, then waits on main-thread work, dialogs or log lines and inspects
 * the requests or objects the server received. The exit test swaps in a security manager so that
 * the process exit becomes an exception it can catch. Two private helpers poll the server's stored
 * keys and Robolectric's captured log.
 */
package com.ixtalor.start;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;

import com.ixtalor.SdkTestCase;
import com.ixtalor.core.util.ActivityOrientation;
import com.ixtalor.sdk.IXTApiManager;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.ui.common.MsgAlertDialog;
import com.ixtalor.sdk.ui.common.UpdateDialog;
import com.ixtalor.stubs.UpdateApi;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start of a game (jobs 1-9): register from an asset or an Option, the update check, the
 * upload of a crash log left on the device, the exit dialog in the SDK's orientation, and the exit.
 */
public class StartJobsTest extends SdkTestCase {

    @Test
    public void registerFromAssetRefusesModuleCallsBeforeAndMissingFields() {
        // with binds the SDK to the game activity without registering, so module access such as
        // auth() must throw until register has run.
        IXTApiManager sdk = XTApiManager.with(game);
        try {
            sdk.auth();
            fail("auth() before register");
        } catch (RuntimeException e) {
            assertEquals("SDK初始化未完成!", e.getMessage());
        }

        AtomicBoolean completed = new AtomicBoolean();
        // The flag is read right after register returns, so the completion callback runs
        // synchronously; the asset supplies the game id, name and update host asserted below.
        sdk.register("xt_config.json", () -> completed.set(true));
        assertTrue(completed.get());
        assertEquals("101", XTApiManager.getOptions().getGameId());
        assertEquals("测试游戏", XTApiManager.getOptions().getGameName());
        assertEquals("http://127.0.0.1:1/getUpdateInfo", HostConstants.getUpdateInfo);

        try {
            // A config without gameId is refused with a NullPointerException that carries a
            // message, rather than falling back to a default.
            sdk.register("xt_config_no_game_id.json");
            fail("a config without gameId");
        } catch (NullPointerException e) {
            assertEquals("配置文件缺少gameId值", e.getMessage());
        }
    }

    @Test
    public void registerFromOptionChecksForUpdateAndNoneIsOffered() {
        register();
        // The update answer is only observable as a log line, so the test polls the captured log
        // until that exact message appears.
        waitFor("the update answer", () -> logged("当前游戏暂无更新！"));
        Map<String, String> sent = UpdateApi.of(server).lastRequest();
        // No channel file in the APK: the channel comes from the options.
        assertEquals("1", sent.get("promote_id"));
        assertEquals("test_channel", sent.get("promote_account"));
        assertNull(shown(game, UpdateDialog.class));
    }

    @Test
    public void newerVersionOffersUpdateThatOpensTheLink() {
        UpdateApi.of(server).setLatestVersion("2.0.0", "http://127.0.0.1/game-2.0.0.apk");
        register();
        UpdateDialog dialog = waitForShown(game, UpdateDialog.class);
        view(dialog, "update_confirm").performClick();
        idle();
        // Confirming records an ACTION_VIEW intent for the package link on the activity's shadow
        // rather than opening anything.
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1/game-2.0.0.apk", opened.getDataString());
        assertNull(shown(game, UpdateDialog.class));
    }

    @Test
    public void leftCrashLogIsUploadedThenRemoved() throws Exception {
        // With external storage mounted the SDK once deleted a path there instead of the log.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The log is written under the cache directory's crash folder, so removal is checked on
        // that exact file while external storage is mounted.
        File log = new File(game.getCacheDir(), "Crash/xtsdkcrash/crash_log.txt");
        log.getParentFile().mkdirs();
        byte[] content = "java.lang.IllegalStateException: boom".getBytes(StandardCharsets.UTF_8);
        Files.write(log.toPath(), content);

        register();
        waitFor("the crash log in the store", () -> crashKey() != null);
        String key = crashKey();
        assertTrue(key, key.contains("/测试游戏/") && key.endsWith("crash_log.txt"));
        // Stored keys begin with the bucket name; stripping "sdk-stub/" gives the object key
        // within that bucket for the byte comparison.
        assertArrayEquals(content, server.storedObject("sdk-stub", key.substring("sdk-stub/".length())));
        waitFor("the crash log removed", () -> !log.exists());
    }

    @Test
    public void exitDialogInSdkOrientationConfirmsToTheGame() {
        IXTApiManager sdk = register();
        // Landscape is asked of the game only while the dialog shows; once it is confirmed, the
        // requested orientation returns to unspecified.
        sdk.setScreenOrientation(ActivityOrientation.LANDSCAPE);
        AtomicInteger exits = new AtomicInteger();
        sdk.showExitGameAlertDialog(exits::incrementAndGet);

        MsgAlertDialog dialog = waitForShown(game, MsgAlertDialog.class);
        assertEquals("退出游戏", text(root(dialog), "msg_alert_title"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
        view(dialog, "msg_alert_confirm").performClick();
        idle();
        assertEquals(1, exits.get());
        assertNull(shown(game, MsgAlertDialog.class));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, game.getRequestedOrientation());
    }

    @Test
    public void exitGameProgressGoesHomeFinishesActivitiesAndExits() {
        IXTApiManager sdk = register();
        SecurityManager before = System.getSecurityManager();
        // Every permission check passes so the test can go on, but checkExit throws with the
        // status, turning System.exit into a catchable SecurityException.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            sdk.exitGameProgress();
            fail("exitGameProgress returned");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restoring in finally returns later tests in the same JVM to the previous manager
            // even when the assertion fails.
            System.setSecurityManager(before);
        }
        // These checks run after the exit was blocked, showing that going home and finishing
        // happen before the exit call.
        Intent home = shadowOf(game).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(game.isFinishing());
    }

    /**
     * Returns the first key under the crash_log prefix, or null while nothing has arrived, so
     * waitFor can poll it.
     */
    private String crashKey() {
        for (String key : server.storedKeys()) {
            if (key.startsWith("sdk-stub/crash_log/")) {
                return key;
            }
        }
        return null;
    }

    /**
     * An entry matches only when its whole message equals the text; substrings do not count.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }
}
