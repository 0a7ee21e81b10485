/*
 * Robolectric tests that drive the SDK's floating ball, menu and account screens the way a player
 * would, from the first tap through each account sub-screen. Each test signs in through the shared
 * base class and gets back the server-side user record, and some tests edit that record before a
 * screen opens so the screen loads the edited values. The tests then assert both on what the
 * screens show and on what the server stored. The helpers at the bottom click, type, wait for
 * toasts, and use reflection to read private SDK state: the floating-window holder and the upload
 * config. The main looper is advanced by fixed simulated durations so that delayed posts can run,
 * such as docking, the delayed logout and the click interval.
 */
package com.ixtalor.account;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.hardware.SensorManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.ViewSwitcher;

import com.ixtalor.SdkTestCase;
import com.ixtalor.core.floating.FloatingWindow;
import com.ixtalor.core.floating.FloatingWindowImpl;
import com.ixtalor.core.oss.ClientOssService;
import com.ixtalor.core.oss.OSSConfig;
import com.ixtalor.core.util.BitmapCodeHelper;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.PreferencesHelper;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.sdk.AuthResult;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.picture.PictureSelectorDialog;
import com.ixtalor.sdk.ui.account.AccountFragment;
import com.ixtalor.sdk.ui.account.BindMobile2Fragment;
import com.ixtalor.sdk.ui.account.BindMobileFragment;
import com.ixtalor.sdk.ui.account.BindMobile3Fragment;
import com.ixtalor.sdk.ui.account.BindMobile4Fragment;
import com.ixtalor.sdk.ui.account.ModifyNickNameDialog;
import com.ixtalor.sdk.ui.account.ModifyPasswordFragment;
import com.ixtalor.sdk.ui.account.RealNameAuthFragment;
import com.ixtalor.sdk.ui.account.SecondaryAccountDeleteDialog;
import com.ixtalor.sdk.ui.account.SecondaryAccountListFragment;
import com.ixtalor.sdk.ui.account.SecondaryAccountModifyFragment;
import com.ixtalor.sdk.ui.account.SecondaryAccountSwitcherDialog;
import com.ixtalor.sdk.ui.account.BindMobile1Fragment;
import com.ixtalor.sdk.ui.account.SettingSecurityCode1Fragment;
import com.ixtalor.sdk.ui.account.SettingSecurityCode2Fragment;
import com.ixtalor.sdk.ui.auth.AuthSwitcherDialog;
import com.ixtalor.sdk.ui.auth.AutoLoginDialog;
import com.ixtalor.sdk.ui.common.FloatingView;
import com.ixtalor.sdk.ui.common.MsgAlertDialog;
import com.ixtalor.sdk.ui.menu.MenuFragment;
import com.ixtalor.stubs.AccountApi;
import com.ixtalor.stubs.LoginApi;
import com.ixtalor.stubs.StubServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The floating ball, the menu and the account tab (jobs 10, 34-45, 69), driven as a player does:
 * the ball or menu().show(), then the account screens, against the server's stand-in.
 */
public class AccountJobsTest extends SdkTestCase {

    /**
     * The identity number the overview test plants on the server user and the real-name test
     * submits; that test expects verification to succeed with it, so it must pass the SDK's format
     * check.
     */
    private static final String ID_CARD = "110101199003074477";

    @After
    public void clearRealServices() {
        // System properties outlive a single test in the same JVM, so the real-service binding
        // that two tests switch on is cleared after every test to keep it from reaching the
        // others.
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void ballShownAfterLoginTapOpensMenuWithItsDotsAndAShakeHidesIt() throws Exception {
        signIn();
        // The device has an accelerometer.
        SensorManager sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added to the shadow SensorManager before the ball appears, so the
        // shake events sent later have a listener registered on this sensor to reach.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // The system's part: the anti-addiction service that the login starts is bound for real.
        System.setProperty("robolectric.bindRealServices", "true");
        register();

        // The last step of a login: the anti-addiction task starts and the ball is put up.
        XTApiManager.with(game).auth().startAntiAddictionWorker();
        // The ball appears asynchronously after the worker starts, so the reflected holder is
        // polled until it is non-null instead of being read straight after the call.
        waitFor("the floating ball", () -> floatingWindow() != null);
        View ball = floatingWindow().getRootView();
        assertTrue(ball.isAttachedToWindow());
        assertEquals(View.VISIBLE, ball.getVisibility());
        // The root view attached to the window wraps the SDK's FloatingView as its first child,
        // which confirms the overlay shown is the ball.
        assertTrue(((ViewGroup) ball).getChildAt(0) instanceof FloatingView);
        // The game comes back to the front: the ball stays.
        gameController.pause().resume();
        // One simulated second lets any hide or show posted by the pause and resume run before the
        // showing check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(FloatingWindowImpl.with().isShowing());
        // The game puts the ball near the right edge and lets it dock: it docks to that edge.
        WindowManager.LayoutParams params = floatingWindow().getLayoutParams();
        // The largest x at which the whole ball stays on screen. For example, on a 1080-pixel
        // screen with a 120-pixel ball this is 960, and the first settle places the ball at 950.
        int rightEdge = DisplayHelper.getScreenWidth() - ball.getWidth();
        FloatingWindowImpl.with().settleFloatingAt(rightEdge - 10, params.y);
        // The (-1, -1) call follows a real position, and the test expects it to dock the ball from
        // where it last settled, so x should end exactly at rightEdge.
        FloatingWindowImpl.with().settleFloatingAt(-1, -1);
        // 600 simulated milliseconds let the docking move finish. params is the object read before
        // the moves, and the assertion passes only if the SDK updates that same object.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(rightEdge, params.x);

        // A quick down and up at one spot is read as a tap rather than a drag, and the tap opens
        // the menu.
        tap(ball);
        MenuFragment menu = waitForShown(game, MenuFragment.class);
        // The menu opens on its account tab, which is nested inside MenuFragment, so the tab's
        // badges are read only after that screen exists.
        waitForNested(AccountFragment.class);
        ListView tabs = view(menu, "menu_list_view");
        assertEquals(5, tabs.getAdapter().getCount());
        // Unread notices, and coupons and gift packs left to claim: the message and game tabs show dots.
        waitFor("the message dot", () -> badge(tabs, 3) == View.VISIBLE);
        assertEquals(View.VISIBLE, badge(tabs, 1));
        assertEquals(View.GONE, badge(tabs, 2));

        // With the game's floating switch on, a shake hides the ball.
        XTApiManager.with(game).setFloating(true);
        // The switch alone must not hide the ball; a simulated second lets it take effect, and the
        // ball is checked to be still showing before the shake.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(FloatingWindowImpl.with().isShowing());
        // Values (25, 0, 9.8) give a magnitude of about sqrt(625 + 96) ≈ 26.9 m/s², well above the
        // 9.8 of a device lying still, which the test expects the SDK to treat as a shake.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{25f, 0f, 9.8f}).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(FloatingWindowImpl.with().isShowing());
        // Hiding sets the same root view to GONE; the view is still the one read before the tap.
        assertEquals(View.GONE, ball.getVisibility());
    }

    @Test
    public void overviewShowsTheAccountTheServerHolds() throws Exception {
        AccountApi.User user = signIn();
        // These fields are set on the server record before the account screen opens, so the
        // screen's own requests return them.
        user.nickname = "风清扬";
        user.mobile = "13800138000";
        user.realname = "张三";
        user.idcard = ID_CARD;

        View screen = openAccount().getView();

        // The nickname is polled; once it appears, the other profile fields are asserted without
        // waiting.
        waitFor("the server's nickname", () -> "风清扬".equals(text(screen, "xt_tv_nick_name")));
        assertEquals("player01", text(screen, "xt_tv_username"));
        // The default small-account name that a fresh signed-in user starts with, as the
        // small-account tests also expect.
        assertEquals("小号1", text(screen, "xt_tv_sub_account"));
        assertEquals("已绑定", text(screen, "tv_bind_flag"));
        assertEquals("已填写", text(screen, "tv_verified_flag"));
        assertEquals("未设置", text(screen, "tv_set_level2_password_flag"));
        // A new player's empty card package, no money and no gift packs.
        waitFor("the totals", () -> "0".equals(text(screen, "xt_tv_ticket_count")));
        assertEquals("0.00", text(screen, "xt_tv_overage"));
        assertEquals("0", text(screen, "xt_tv_gift_count"));
        assertEquals("2.1.1", text(screen, "xt_account_tv_version_code"));
    }

    @Test
    public void avatarPickedFromTheGalleryIsUploadedAndSent() throws Exception {
        AccountApi.User user = signIn();
        Application app = RuntimeEnvironment.getApplication();
        // The storage permissions are granted up front so the picker can read the gallery file and
        // write the crop output without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The game's label names the SDK's picture folder.
        game.getApplicationInfo().labelRes = android.R.string.unknownName;
        // The gallery's picture, and the gallery app answering for it.
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "gallery/beach.jpg");
        // The gallery subfolder does not exist in Robolectric's external storage until it is
        // created here.
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), "original".getBytes(StandardCharsets.UTF_8));
        // GalleryProvider.path is static and read on every query, so the test can change the
        // gallery's answer between two results.
        GalleryProvider.path = picture.getPath();
        Robolectric.setupContentProvider(GalleryProvider.class, MediaStore.AUTHORITY);

        AccountFragment account = openAccount();
        // The avatar tap waits until the account screen has pointed uploads at the test server,
        // because the final assertion reads the object from that server.
        waitFor("the upload settings", this::uploadConfigured);
        click(view(account, "xt_iv_head_icon"));
        click(view(waitForShown(game, PictureSelectorDialog.class), "picture_selector_gallery"));

        // The gallery is launched for a result, and its requestCode is reused below to deliver
        // both of the gallery's answers.
        ShadowActivity.IntentForResult pick = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A picture that the gallery holds without a file path is not cropped, and the game goes on.
        GalleryProvider.path = null;
        XTApiManager.with(game).onActivityResult(pick.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "6")));
        // getNextStartedActivityForResult removes what it returns, so null here means nothing was
        // started after the pick.
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        GalleryProvider.path = picture.getPath();
        // The ids 6 and 7 only make the two answers differ, since GalleryProvider answers the same
        // row for any uri.
        XTApiManager.with(game).onActivityResult(pick.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));

        // The crop app reads the picture and writes the square it cut where it was told.
        ShadowActivity.IntentForResult crop = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop is pointed at the file path that GalleryProvider returned.
        assertTrue(crop.intent.getData().toString().endsWith("/gallery/beach.jpg"));
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] cropped = "cropped".getBytes(StandardCharsets.UTF_8);
        // The test writes the crop's result to the output uri the SDK supplied, as a crop app
        // would; the same bytes are compared with the uploaded object at the end.
        Files.write(new File(output.getPath()).toPath(), cropped);
        // The crop answers while the device is offline: one failure shown, nothing uploaded.
        ConnectivityManager network = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network info makes the device look offline.
        shadowOf(network).setActiveNetworkInfo(null);
        XTApiManager.with(game).onActivityResult(crop.requestCode, Activity.RESULT_OK, new Intent());
        idle();
        // No toast appears earlier in this test, so a count of 1 means the offline answer produced
        // exactly one failure message.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("修改头像失败", ShadowToast.getTextOfLatestToast());
        // Back online, the same answer is uploaded.
        shadowOf(network).setActiveNetworkInfo(online);
        // The same requestCode and empty intent are sent again; the cropped file is still at the
        // output path.
        XTApiManager.with(game).onActivityResult(crop.requestCode, Activity.RESULT_OK, new Intent());

        // The portrait starts empty and becomes the uploaded picture's URL once the SDK reports
        // it.
        waitFor("uploadPortrait", () -> !user.portrait.isEmpty());
        // The object key is whatever follows "/sdk-stub/" in the URL, so a URL ending in
        // "/sdk-stub/image/a_player01.jpg" yields "image/a_player01.jpg".
        String key = user.portrait.substring(user.portrait.indexOf("/sdk-stub/") + "/sdk-stub/".length());
        assertTrue(key, key.startsWith("image/") && key.contains("player01"));
        // The stored object must hold the cropped bytes, not the gallery file's original bytes.
        assertArrayEquals(cropped, server.storedObject("sdk-stub", key));
    }

    @Test
    public void nicknameChanged() throws Exception {
        AccountApi.User user = signIn();
        AccountFragment account = openAccount();

        click(view(account, "xt_tv_nick_name"));
        ModifyNickNameDialog dialog = waitForNested(ModifyNickNameDialog.class);
        // The typed name contains a space, and every assertion below expects the name without it,
        // both on screen and as stored.
        type(dialog, "xt_et_nickname", "逍遥 子");
        click(view(dialog, "xt_tv_submit"));

        waitFor("the new nickname", () -> "逍遥子".equals(text(account.getView(), "xt_tv_nick_name")));
        assertEquals("逍遥子", user.nickname);
        // Besides the server, the locally stored account must also carry the new nickname.
        assertEquals("逍遥子", AccountHelper.getDefault().getNickname());
    }

    @Test
    public void passwordChangedLogsThePlayerOut() throws Exception {
        AccountApi.User user = signIn();
        List<Integer> logouts = new ArrayList<>();
        AccountFragment account = openAccount();
        // The callback is set after the menu opens and records each logout code it is given.
        XTApiManager.with(game).setOnLogoutCallback(logouts::add);

        click(view(account, "xt_rl_update_password"));
        ModifyPasswordFragment screen = waitForNested(ModifyPasswordFragment.class);
        type(screen, "xt_old_pwd", "wrong123");
        type(screen, "xt_new_pwd", "new12345");
        type(screen, "xt_re_new_pwd", "new12345");
        click(view(screen, "xt_commit_change"));
        waitForToast("修改密码失败:原密码错误");
        // After the wrong old password is refused, the server keeps the sign-in password
        // unchanged.
        assertEquals("abc12345", user.password);

        type(screen, "xt_old_pwd", "abc12345");
        click(view(screen, "xt_commit_change"));
        waitForToast("修改密码成功请重新登录");
        assertEquals("new12345", user.password);
        // The logout runs half a second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("the logout", () -> logouts.contains(1) && user.token.isEmpty());
        assertEquals("", AccountHelper.getDefault().getToken());
        // The logout also closes the menu.
        assertNull(shown(game, MenuFragment.class));
    }

    @Test
    public void phoneBoundWithItsSmsCodeAndAWrongCodeRefused() throws Exception {
        AccountApi.User user = signIn();
        AccountFragment account = openAccount();
        click(view(account, "xt_rl_binding_phone"));
        BindMobile1Fragment step1 = waitForNested(BindMobile1Fragment.class);

        // The number is typed with spaces; the code is later looked up under the digits alone, so
        // the SDK must send it without the spaces.
        type(step1, "xt_et_account", "138 0013 8000");
        click(view(step1, "xt_tv_send"));
        waitForToast("发送验证成功");
        // The code the server generated for this number, which a player would read from the SMS.
        String code = server.lastSmsCode("13800138000");

        type(step1, "xt_et_code", "000000");
        click(view(step1, "xt_tv_next"));
        waitForToast("验证码错误");
        assertEquals("", user.mobile);
        // The countdown stopped by the refused confirm lets a new code be asked for.
        assertTrue(view(step1, "xt_tv_send").isEnabled());

        type(step1, "xt_et_code", code);
        click(view(step1, "xt_tv_next"));
        // The right code moves on to the screen that shows the bound number.
        BindMobile2Fragment bound = waitForNested(BindMobile2Fragment.class);
        assertEquals("13800138000", user.mobile);
        // The masked form keeps the first three and last two digits: 13800138000 becomes
        // 138******00.
        waitFor("the masked number", () -> "已绑定手机号:138******00".equals(text(bound.getView(), "xt_tv_bind_mobile")));

        // The back arrow belongs to the outer BindMobileFragment's toolbar, and leaving it returns
        // to the account tab.
        back(waitForNested(BindMobileFragment.class), "bind_mobile_toolbar");
        waitFor("the bound flag", () -> "已绑定".equals(text(account.getView(), "tv_bind_flag")));
    }

    @Test
    public void boundPhoneChangedOnceTheOldOneIsVerified() throws Exception {
        AccountApi.User user = signIn();
        user.mobile = "13800138000";
        user.payPassword = "123456";
        AccountFragment account = openAccount();
        click(view(account, "xt_rl_binding_phone"));
        // Because a number is already bound, the phone row opens the bound-number screen, which
        // offers the change.
        click(view(waitForNested(BindMobile2Fragment.class), "xt_tv_update_bind_phone"));

        // The old number is verified first, then the new one is bound.
        BindMobile3Fragment verify = waitForNested(BindMobile3Fragment.class);
        sendCode(verify, "13800138000");
        // A submit without the code is refused and frees the send button.
        click(view(verify, "xt_tv_submit"));
        assertEquals("请输入短信验证码", ShadowToast.getTextOfLatestToast());
        assertTrue(view(verify, "xt_tv_send").isEnabled());
        type(verify, "xt_et_code", server.lastSmsCode("13800138000"));
        click(view(verify, "xt_tv_submit"));

        BindMobile4Fragment change = waitForNested(BindMobile4Fragment.class);
        sendCode(change, "13900139000");
        // The send button stays disabled while the countdown runs; the refused submit below must
        // enable it again.
        waitFor("the countdown", () -> !view(change, "xt_tv_send").isEnabled());
        click(view(change, "xt_tv_submit"));
        assertEquals("请输入短信验证码", ShadowToast.getTextOfLatestToast());
        assertTrue(view(change, "xt_tv_send").isEnabled());
        type(change, "xt_et_code", server.lastSmsCode("13900139000"));
        click(view(change, "xt_tv_submit"));
        waitForToast("换绑成功");
        assertEquals("13900139000", user.mobile);
        // The account screen's container going GONE means the nested phone screens have closed.
        waitFor("back on the account tab", () -> view(account, "account_container").getVisibility() == View.GONE);
        // The local store is updated after the success toast, so it is polled.
        waitFor("the new number stored", () -> "13900139000".equals(AccountHelper.getDefault().getMobile()));
    }

    @Test
    public void realNameGivenAndAnIdCardOfTheWrongFormRefused() throws Exception {
        AccountApi.User user = signIn();
        AtomicReference<AuthResult> result = new AtomicReference<>();
        AccountFragment account = openAccount();
        // The callback receives the AuthResult of the verification.
        XTApiManager.with(game).setOnAuthenticationCallbacks(result::set);
        click(view(account, "xt_rl_verified"));
        RealNameAuthFragment screen = waitForNested(RealNameAuthFragment.class);

        type(screen, "realname_auth_edit_name", "张三");
        // A 14-character number is refused before any request, so the toast is already there when
        // it is read; ID_CARD has 18 characters.
        type(screen, "realname_auth_edit_idcard", "11010119900307");
        click(view(screen, "realname_auth_submit"));
        assertEquals("请输入正确的证件号码", ShadowToast.getTextOfLatestToast());

        type(screen, "realname_auth_edit_idcard", ID_CARD);
        click(view(screen, "realname_auth_submit"));
        waitFor("the verification", () -> result.get() != null);
        // The test expects code 1 for a successful verification.
        assertEquals(1, result.get().getCode());
        assertEquals("张三", user.realname);
        assertEquals(ID_CARD, user.idcard);
        // Child 1 of the switcher is the result view that replaces the form.
        assertEquals(1, SdkTestCase.<ViewSwitcher>view(screen, "realname_auth_switcher").getDisplayedChild());
        // The shown name keeps its first character and stars the rest, so a two-character name
        // ends in one star.
        assertEquals("张*", text(screen.getView(), "realname_auth_name"));
    }

    @Test
    public void securityPasswordSetAndAMismatchedRepeatRefused() throws Exception {
        AccountApi.User user = signIn();
        // A bound number is set on the server first; this screen sends its code to that number.
        user.mobile = "13800138000";
        AccountFragment account = openAccount();
        click(view(account, "xt_rl_set_level2_password"));
        SettingSecurityCode1Fragment step1 = waitForNested(SettingSecurityCode1Fragment.class);

        // This screen's number field is xt_et_account, while the phone-change screens use
        // xt_et_phone, which sendCode types into.
        type(step1, "xt_et_account", "13800138000");
        click(view(step1, "xt_tv_send"));
        waitForToast("发送验证成功");
        // Next without the code is refused and frees the send button.
        click(view(step1, "xt_tv_next"));
        assertEquals("请输入短信验证码", ShadowToast.getTextOfLatestToast());
        assertTrue(view(step1, "xt_tv_send").isEnabled());
        type(step1, "xt_et_code", server.lastSmsCode("13800138000"));
        click(view(step1, "xt_tv_next"));
        SettingSecurityCode2Fragment step2 = waitForNested(SettingSecurityCode2Fragment.class);

        type(step2, "xt_et_level2_pwd", "123456");
        // The last two digits are swapped; the mismatch is caught before any request, so the
        // server's pay password stays empty.
        type(step2, "xt_et_level2_repwd", "123465");
        click(view(step2, "xt_tv_set_level2_pwd_confirm"));
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        assertEquals("", user.payPassword);

        type(step2, "xt_et_level2_repwd", "123456");
        click(view(step2, "xt_tv_set_level2_pwd_confirm"));
        waitFor("the set flag", () -> "已设置".equals(text(account.getView(), "tv_set_level2_password_flag")));
        assertEquals("123456", user.payPassword);
        // The success toast is read only after the flag shows, by which point it is the latest
        // toast.
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void securityCodeSendAnsweredWithoutItsStatusShowsTheServersMessage() throws Exception {
        AccountApi.User user = signIn();
        user.mobile = "13800138000";
        AccountFragment account = openAccount();
        // The server takes the request but says nothing of the SMS.
        server.on("manySendCode", params -> StubServer.ok("请稍后再试", null));
        click(view(account, "xt_rl_set_level2_password"));
        SettingSecurityCode1Fragment step1 = waitForNested(SettingSecurityCode1Fragment.class);

        type(step1, "xt_et_account", "13800138000");
        click(view(step1, "xt_tv_send"));
        waitForToast("请稍后再试");
    }

    @Test
    public void smallAccountAddedRenamedMadeDefaultAndDeletedBehindItsCaptcha() throws Exception {
        AccountApi.User user = signIn();
        LoginApi login = LoginApi.of(server);
        SecondaryAccountListFragment list = openSmallAccounts();
        ListView rows = view(list, "secondary_account_list_view");
        // The list starts with the one small account every signed-in user has.
        waitFor("the list", () -> rows.getAdapter().getCount() == 1);

        // Added: a name shorter than three characters is refused first.
        click(view(list, "secondary_account_list_add"));
        SecondaryAccountModifyFragment add = waitForNested(SecondaryAccountModifyFragment.class);
        // Two characters are refused; the three-character name that follows passes.
        type(add, "xt_et_small", "打金");
        click(view(add, "xt_tv_determine"));
        assertEquals("小号昵称格式不符", ShadowToast.getTextOfLatestToast());
        type(add, "xt_et_small", "打金号");
        click(view(add, "xt_tv_determine"));
        waitFor("the added row", () -> rows.getAdapter().getCount() == 2);
        // Index 1 is the added account, after the initial one at index 0.
        LoginApi.SmallAccount added = login.smallAccounts(user).get(1);
        assertEquals("打金号", added.nickname);

        // Renamed.
        click(row(rows, 1, "secondary_account_modify"));
        SecondaryAccountModifyFragment modify = waitForNested(SecondaryAccountModifyFragment.class);
        // The modify screen opens already filled with the current name.
        assertEquals("打金号", SdkTestCase.<EditText>view(modify, "xt_et_small").getText().toString());
        type(modify, "xt_et_small", "打金号二");
        click(view(modify, "xt_tv_determine"));
        waitFor("the renamed row", () -> "打金号二".equals(text(rowView(rows, 1), "secondary_account_nickname")));
        assertEquals("打金号二", added.nickname);

        // Made the default one.
        click(row(rows, 1, "secondary_account_default"));
        // The server marks the default account with isDefault equal to 1.
        waitFor("the default mark", () -> added.isDefault == 1);
        waitFor("the default row", () -> "默认小号".equals(text(rowView(rows, 1), "secondary_account_default")));

        // Deleted behind the picture code, which a wrong answer does not pass.
        click(row(rows, 1, "secondary_account_delete"));
        // Deleting first asks for a confirmation and then shows the picture-code dialog.
        click(view(waitForNested(MsgAlertDialog.class), "msg_alert_confirm"));
        SecondaryAccountDeleteDialog delete = waitForNested(SecondaryAccountDeleteDialog.class);
        type(delete, "xt_edit_code", "0000");
        click(view(delete, "xt_tv_confirm_submit"));
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(2, login.smallAccounts(user).size());
        // The player reads the code off the picture; case does not matter.
        type(delete, "xt_edit_code", BitmapCodeHelper.with().getVerifyCode().toLowerCase());
        click(view(delete, "xt_tv_confirm_submit"));
        waitFor("the row gone", () -> rows.getAdapter().getCount() == 1);
        assertEquals(1, login.smallAccounts(user).size());
        // Only the initial small account is left.
        assertEquals("小号1", login.smallAccounts(user).get(0).nickname);
    }

    @Test
    public void switchedToAnotherSmallAccount() throws Exception {
        AccountApi.User user = signIn();
        LoginApi login = LoginApi.of(server);
        // A second small account is added on the server before the list opens, so the list shows
        // two rows.
        LoginApi.SmallAccount other = login.addSmallAccount(user, "打金号");
        // The system's part: the anti-addiction service that the login ends with is bound for real.
        System.setProperty("robolectric.bindRealServices", "true");
        List<Integer> logouts = new ArrayList<>();
        SecondaryAccountListFragment list = openSmallAccounts();
        XTApiManager.with(game).setOnLogoutCallback(logouts::add);
        ListView rows = view(list, "secondary_account_list_view");
        waitFor("the list", () -> rows.getAdapter().getCount() == 2);

        click(view(list, "secondary_account_list_switcher"));
        // Pressing switch with no row selected is refused; tapping a row then selects it.
        assertEquals("请选择要切换的小号", ShadowToast.getTextOfLatestToast());
        click(rowView(rows, 1));
        click(view(list, "secondary_account_list_switcher"));
        SecondaryAccountSwitcherDialog confirm = waitForNested(SecondaryAccountSwitcherDialog.class);
        assertEquals("打金号", text(root(confirm), "secondary_account_switcher"));
        click(view(confirm, "secondary_account_switcher_confirm"));

        // The game is told of the logout, the menu closes, and the login comes back by itself.
        assertEquals(Collections.singletonList(1), logouts);
        waitFor("the menu closed", () -> shown(game, MenuFragment.class) == null);
        waitForShown(game, AutoLoginDialog.class);
        // Four simulated seconds give the auto-login dialog time to go on by itself without a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor("the other small account logged in", () -> other.uid.equals(AccountHelper.getDefault().getUid()));
        // The login gives the other small account a fresh play token.
        assertFalse(other.playToken.isEmpty());
        assertEquals("打金号", AccountHelper.getDefault().getSecondaryAccountNickname());
    }

    @Test
    public void autoLoginTurnedOffAndTheNextLoginAsksAgain() throws Exception {
        AccountApi.User user = signIn();
        AccountFragment account = openAccount();
        Switch autoLogin = view(account, "xt_sw_auto_login");
        // Auto-login is on for a fresh user.
        assertTrue(autoLogin.isChecked());

        autoLogin.performClick();
        // The switch is stored under the user's id as a string; the default of true means a
        // missing key reads as on.
        waitFor("the switch stored", () -> !PreferencesHelper.getDefault().getBoolean(String.valueOf(user.id), true));

        // The game's next login, by a player who took the permissions prompt before.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // This marks the permissions prompt as already shown, so the next login does not stop at
        // it.
        PreferencesHelper.getDefault().put("show_permissions_dialog", true);
        // With auto-login off, the login shows the account switcher instead of the auto-login
        // dialog.
        XTApiManager.with(game).auth().login(null);
        waitForShown(game, AuthSwitcherDialog.class);
        assertNull(shown(game, AutoLoginDialog.class));
    }

    // ---- helpers ----

    /** The small-account manager, opened from the account tab. */
    private SecondaryAccountListFragment openSmallAccounts() {
        // It goes through openAccount, so the menu is shown and the totals have loaded before the
        // manager row is clicked.
        AccountFragment account = openAccount();
        click(view(account, "xt_rl_trumpet_manage"));
        return waitForNested(SecondaryAccountListFragment.class);
    }

    /** The row at this position as the list shows it. */
    private View rowView(ListView rows, int position) {
        // A short idle lets the list lay out pending adapter changes before its children are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A ListView has children only for visible rows, so the child index is the position minus
        // the first visible one; for example, position 1 with first visible 0 is child 1.
        View row = rows.getChildAt(position - rows.getFirstVisiblePosition());
        assertNotNull("row " + position + " not shown", row);
        return row;
    }

    /** A view of the row at this position. */
    private View row(ListView rows, int position, String idName) {
        return view(rowView(rows, position), idName);
    }

    /** menu().show() on a registered game, then the account tab once its requests have answered. */
    private AccountFragment openAccount() {
        // register() runs before every menu show, including repeat calls from openSmallAccounts.
        register();
        XTApiManager.with(game).menu().show();
        AccountFragment account = waitForNested(AccountFragment.class);
        // An empty balance field means the totals have not answered yet; returning only after they
        // have means later clicks act on a loaded screen.
        waitFor("the account's totals", () -> !text(account.getView(), "xt_tv_overage").isEmpty());
        return account;
    }

    /** What the player types into a field. */
    private static void type(Fragment screen, String idName, String text) {
        // The text is set directly, without key events.
        SdkTestCase.<EditText>view(screen, idName).setText(text);
    }

    /** Types the number and asks for a code; the stand-in keeps the code it "sent". */
    private void sendCode(Fragment step, String mobile) {
        // The number field here is xt_et_phone, as on the phone-change screens.
        type(step, "xt_et_phone", mobile);
        click(view(step, "xt_tv_send"));
        waitForToast("发送验证成功");
    }

    /** Waits for this toast; on a time-out the message names the toast shown instead. */
    private void waitForToast(String toast) {
        try {
            waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
        } catch (AssertionError e) {
            // The failure is rethrown with the last toast shown, so a time-out says what appeared
            // instead.
            throw new AssertionError("no toast " + toast + ", last: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** A player's tap: the SDK ignores a second tap on a view within its single-click interval. */
    private void click(View view) {
        // One simulated second before each click clears the single-click interval since the
        // previous click, so back-to-back clicks are not dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A disabled view fails the test here, rather than being clicked to no effect.
        assertTrue(view.isEnabled());
        assertTrue(view.performClick());
        // idle() runs whatever the click posted before the test continues.
        idle();
    }

    /** The back arrow of a screen's toolbar. */
    private void back(Fragment screen, String toolbarId) {
        MaterialToolBar toolbar = view(screen, toolbarId);
        // The toolbar's first child is taken to be its back arrow.
        click(toolbar.getChildAt(0));
    }

    @SuppressWarnings("unchecked")
    private static FloatingWindow floatingWindow() {
        try {
            // windowHelper is a private AtomicReference in FloatingWindowImpl; it holds the window
            // once the ball is shown and null before that.
            Field field = FloatingWindowImpl.class.getDeclaredField("windowHelper");
            field.setAccessible(true);
            return ((AtomicReference<FloatingWindow>) field.get(FloatingWindowImpl.with())).get();
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field turns into a test failure.
            throw new AssertionError(e);
        }
    }

    /** A finger down and up on the ball, quicker than a drag. */
    private static void tap(View ball) {
        // Both events share one down time, and the up comes 50 ms later at the same point, so no
        // movement is seen.
        long now = android.os.SystemClock.uptimeMillis();
        ball.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private static int badge(ListView tabs, int position) {
        // A fresh row view is built from the adapter each call, so the badge reflects the
        // adapter's current data rather than a row already on screen.
        View item = tabs.getAdapter().getView(position, null, tabs);
        return view(item, "menu_tab_badge").getVisibility();
    }

    /** True once the account screen's getOssUploadConfig has pointed the uploads at this stand-in. */
    private boolean uploadConfigured() {
        try {
            // getConfig is private, so it is reached by reflection on the service instance.
            Method getConfig = ClientOssService.class.getDeclaredMethod("getConfig");
            getConfig.setAccessible(true);
            OSSConfig config = (OSSConfig) getConfig.invoke(ClientOssService.getService());
            // The config counts as set only once its CDN URL equals this test server's base URL.
            return config != null && config.getCdnUrl().equals(server.baseUrl());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The gallery app's media store: answers the picked picture's file path. */
    public static class GalleryProvider extends ContentProvider {
        /**
         * This static field is shared between the test and the instance Robolectric creates; the
         * test sets null to simulate a picture with no file path.
         */
        static String path;

        @Override
        public boolean onCreate() {
            // Returning true marks the provider ready for queries.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor has the single DATA column and exactly one row, whatever the uri,
            // projection or selection.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The provider accepts no writes: insert returns null, and delete and update report
            // zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
