/*
 * Drives the example game under Robolectric as one scripted session. play starts a StubServer on
 * the config's port, then runs a list of steps. Each step performs the player's clicks or typing,
 * lets the main looper and background work run for about a second and a half, and then prints what
 * changed. That report covers new game log lines, visible SDK fragment texts, the latest toast,
 * changes of the floating window and any activities started. A failing step prints its error and
 * the first SDK stack frame, and the script goes on. The fields carry state from one step's report
 * to the next.
 */
package com.ixtalor.example;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtalor.core.floating.FloatingWindowImpl;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.stubs.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example game under Robolectric, as a player would: it starts the server's stand-in on
 * the port of the game's config, opens the game, plays the system's and the player's part, and
 * prints what the player sees (dialogs and their texts, toasts, other apps opened) and what the
 * game's callbacks receive. Run it with {@code mvn -B -q -Pexample test}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /**
     * Null until the first step builds the activity; print returns early while it is null.
     */
    private ExampleGameActivity game;
    /**
     * Count of log entries under the game's tag already printed, so each entry is printed once.
     */
    private int logsShown;
    /**
     * Last floating-window state reported; it starts false, so only a change to showing prints on
     * the first check.
     */
    private boolean floatingShown;
    /**
     * Set once System.exit has been intercepted; after that print lists no fragments and drops the
     * "no SDK screen" line.
     */
    private boolean exited;

    @Test
    public void play() throws Exception {
        JSONObject config = new JSONObject(asset("xt_config.json"));
        // Only the port of the ipAddress URL is used; host and path are ignored, and Uri.getPort
        // gives -1 when the URL names no port.
        int port = Uri.parse(config.getString("ipAddress")).getPort();
        StubServer server = new StubServer().start(port);
        // The system's part: a bound service (the SDK's anti-addiction worker) is created and hands
        // its own binder to the connection.
        System.setProperty("robolectric.bindRealServices", "true");
        try {
            System.out.println("服务端替身：" + server.baseUrl());
            step("游戏启动：注册SDK，调用 auth().login", () ->
                    game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get());

            step("玩家点「同意」，系统权限窗里玩家允许", () -> {
                // The permissions are granted just before the confirm click, which plays the
                // player's answer in the system permission dialog.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE);
                click("xt_permissions_prompt_confirm");
            });

            // An account the player registered before.
            server.accounts().addUser("player01", "abc12345");
            step("玩家选「账号登录」，输入 player01 / abc12345，点登录", () -> {
                click("xt_account_login");
                type("xt_edit_account", "player01");
                type("xt_edit_password", "abc12345");
                click("xt_tv_login");
            });
            step("玩家选第一个小号，点「进入游戏」", () -> {
                click("xt_root_layout");
                click("xt_tv_submit");
            });

            step("玩家点「SDK版本」", () -> button("SDK版本"));
            step("玩家点「悬浮菜单」", () -> button("悬浮菜单"));
            step("玩家关掉菜单，点「购买元宝」", () -> {
                closeDialogs();
                button("购买元宝");
            });
            step("玩家回到游戏，点「显示悬浮球」", () -> {
                closeDialogs();
                button("显示悬浮球");
            });
            step("玩家点「退出游戏」", () -> button("退出游戏"));
            step("玩家点「确定」（exitGameProgress 结束进程；这里拦下 System.exit 以便打印）", () ->
                    withoutExit(() -> click("msg_alert_confirm")));
        } finally {
            // Stopped in finally, so the port is freed even when a step throws past step's own
            // handler.
            server.stop();
        }
    }

    // ---- the player's hands ----

    private interface Action {
        void run() throws Exception;
    }

    /**
     * Catches Throwable, so assertion errors and other Errors in one step do not end the script.
     * settle runs only after a successful action, and print runs either way.
     */
    private void step(String what, Action action) {
        System.out.println();
        System.out.println("== " + what);
        try {
            action.run();
            settle();
        } catch (Throwable e) {
            System.out.println("   出错：" + e + where(e));
        }
        print();
    }

    /** Where in the SDK the error came from. */
    private static String where(Throwable e) {
        for (StackTraceElement frame : e.getStackTrace()) {
            // Frames of the example package are skipped, so the reported frame lies inside the SDK
            // rather than in this script or the game's lambdas; the result is empty when no SDK
            // frame exists.
            if (frame.getClassName().startsWith("com.ixtalor.") && !frame.getClassName().startsWith("com.ixtalor.example.")) {
                return "（" + frame + "）";
            }
        }
        return "";
    }

    /** Clicks the view of this id name on the topmost dialog that has it. */
    private void click(String idName) {
        // idle runs only the main-thread work that is already due; the longer wait with a moving
        // clock happens in settle at the end of the step.
        find(idName).performClick();
        idle();
    }

    /**
     * Only sets the text; nothing is clicked and the looper is not run.
     */
    private void type(String idName, String text) {
        ((EditText) find(idName)).setText(text);
    }

    /** Clicks one of the game's own buttons. */
    private void button(String text) {
        // android.R.id.content holds the LinearLayout the game passed to setContentView; the first
        // Button whose text matches is clicked.
        ViewGroup buttons = (ViewGroup) game.findViewById(android.R.id.content);
        for (View view : all(buttons)) {
            if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
                view.performClick();
                idle();
                return;
            }
        }
        throw new IllegalStateException("no button " + text);
    }

    private View find(String idName) {
        List<Fragment> shown = shownFragments();
        // Walks from the last added fragment to the first, so when two fragments hold the same id
        // name the one on top wins. A fragment with no dialog window and no view is skipped.
        for (int i = shown.size() - 1; i >= 0; i--) {
            View root = root(shown.get(i));
            if (root == null) {
                continue;
            }
            for (View view : all(root)) {
                // The id name is resolved through ResHelper for the game's context, and a view
                // that is hidden, or under a hidden parent, does not match.
                if (view.getId() == ResHelper.getId(game, idName) && view.isShown()) {
                    return view;
                }
            }
        }
        throw new IllegalStateException("屏幕上没有 " + idName);
    }

    /**
     * dismissAllowingStateLoss does not throw when the activity state is already saved. Each
     * DialogFragment in the manager is dismissed, whether it is showing or not.
     */
    private void closeDialogs() {
        for (Fragment fragment : game.getFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            }
        }
        idle();
    }

    /** Runs the action with System.exit refused, so that the run can go on printing. */
    private void withoutExit(Action action) throws Exception {
        SecurityManager before = System.getSecurityManager();
        // This manager allows every permission check except exit, so only System.exit is refused.
        // Its SecurityException unwinds out of the click.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        try {
            action.run();
        } catch (SecurityException e) {
            printCallbacks();
            exited = true;
            System.out.println("   游戏进程在此结束：" + e.getMessage());
        } finally {
            // The previous manager is restored even when the action throws, so later code can exit
            // normally.
            System.setSecurityManager(before);
        }
    }

    /** Lets the requests answer: the main looper runs, and its clock moves, for a while. */
    private static void settle() {
        // Each round moves the paused main looper's clock by 50 ms and runs what falls due. It
        // also sleeps 50 ms of real time so background threads, such as requests to the
        // StubServer, can answer. That gives about thirty rounds and roughly 1.5 s of looper time.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting early.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- what the player sees ----

    private void printCallbacks() {
        // Re-fetches the whole list each time and prints only the entries past logsShown.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(ExampleGameActivity.TAG);
        for (; logsShown < logs.size(); logsShown++) {
            System.out.println("   游戏回调收到：" + logs.get(logsShown).msg);
        }
    }

    private void print() {
        printCallbacks();
        if (game == null) {
            return;
        }
        StringBuilder screen = new StringBuilder();
        // After the exit no fragment is listed, since the game's process would be gone.
        for (Fragment fragment : exited ? new ArrayList<Fragment>() : shownFragments()) {
            View root = root(fragment);
            if (root != null && root.isShown()) {
                screen.append("   画面 ").append(fragment.getClass().getSimpleName()).append("：")
                        .append(String.join(" | ", texts(root))).append('\n');
            }
        }
        // Prints the "no SDK screen" line only when nothing was listed and the exit has not
        // happened.
        System.out.print(screen.length() > 0 || exited ? screen : "   （没有SDK画面）\n");
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("   提示：" + ShadowToast.getTextOfLatestToast());
            // Reset so the same toast is not printed again by the next step.
            ShadowToast.reset();
        }
        boolean floating = FloatingWindowImpl.with().isShowing();
        // Only a change is printed, so a step that leaves the floating window as it was prints
        // nothing about it.
        if (floating != floatingShown) {
            System.out.println(floating ? "   悬浮球：显示" : "   悬浮球：隐藏");
            floatingShown = floating;
        }
        Intent started;
        // Drains every activity the game started. Explicit intents are built and shown as screens,
        // while implicit ones, such as home or a view of a link, are only described.
        while ((started = shadowOf(game).getNextStartedActivity()) != null) {
            System.out.println("   打开：" + describe(started));
            if (started.getComponent() != null) {
                showScreen(started);
            }
        }
    }

    /** The system's part: starts the SDK's activity, prints it, and the player goes back. */
    private static void showScreen(Intent intent) {
        try {
            // A class that is not an Activity fails in asSubclass, and the error is caught and
            // printed like any other.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
            settle();
            System.out.println("   画面 " + type.getSimpleName() + "：" + String.join(" | ", texts(screen.get().getWindow().getDecorView())));
            // Taken down to destroyed and the looper run, standing for the player pressing back
            // before the next intent is handled.
            screen.pause().stop().destroy();
            idle();
        } catch (Throwable e) {
            System.out.println("   出错：" + e + where(e));
        }
    }

    private static String describe(Intent intent) {
        if (intent.getComponent() != null) {
            // An explicit intent is named by its short class name. Otherwise the home category
            // gets the desktop label, and anything else prints its action and any data URI.
            return intent.getComponent().getShortClassName();
        }
        if (intent.hasCategory(Intent.CATEGORY_HOME)) {
            return "桌面";
        }
        return intent.getAction() + (intent.getData() != null ? " " + intent.getData() : "");
    }

    /** The SDK's dialogs and fragments on the game, in the order they were added. */
    private List<Fragment> shownFragments() {
        List<Fragment> shown = new ArrayList<>();
        for (Fragment fragment : game.getFragmentManager().getFragments()) {
            if (fragment.isAdded()) {
                shown.add(fragment);
            }
        }
        return shown;
    }

    private static View root(Fragment fragment) {
        // A DialogFragment whose dialog is showing is read through the dialog window's decor view.
        // Otherwise the fragment's own view is used, which may be null.
        if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                && ((DialogFragment) fragment).getDialog().isShowing()) {
            return ((DialogFragment) fragment).getDialog().getWindow().getDecorView();
        }
        return fragment.getView();
    }

    /** The visible texts under the view; an empty text field shows its hint in brackets. */
    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (View view : all(root)) {
            // isShown is false when this view or any ancestor is not visible, so text inside
            // hidden containers is left out.
            if (!(view instanceof TextView) || !view.isShown()) {
                continue;
            }
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                // Line breaks become spaces, so each text stays on one printed line.
                texts.add(text.getText().toString().replace('\n', ' ').trim());
            } else if (text instanceof EditText && text.getHint() != null) {
                texts.add("[" + text.getHint() + "]");
            }
        }
        return texts;
    }

    /** The view and everything under it, in reading order. */
    private static List<View> all(View root) {
        // Depth-first, with each parent before its children. Every view under the root is listed,
        // visible or not.
        List<View> views = new ArrayList<>();
        views.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                views.addAll(all(group.getChildAt(i)));
            }
        }
        return views;
    }

    private static String asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole asset is read into memory and decoded as UTF-8.
            in.transferTo(out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
