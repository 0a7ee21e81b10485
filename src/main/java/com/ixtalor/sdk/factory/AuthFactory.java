/*
 * Drives the player session after login: it shows a permissions prompt or the login dialog, turns
 * the real-name result into an AuthResult for the game, and starts the anti-addiction task, the
 * floating button and the notice fetch. The two actions report back through this object's callback
 * methods. Control forks there into real-name dialogs, timeout dialogs or a final result. The
 * game's callbacks are stored in fields and read only when an event fires, so setters may be
 * called before or after login. Logout reports the player offline, tears down the UI after a
 * delay, clears stored accounts and tells the server.
 */
package com.ixtalor.sdk.factory;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.floating.FloatingConfig;
import com.ixtalor.core.floating.FloatingWindowImpl;
import com.ixtalor.core.floating.OnFloatingCallbacks;
import com.ixtalor.core.permissions.PermissionHelper;
import com.ixtalor.core.task.TaskControllerImpl;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.PreferencesHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.sdk.AuthResult;
import com.ixtalor.sdk.ResultCode;
import com.ixtalor.sdk.UpdateRoleInfo;
import com.ixtalor.sdk.XTApiCallbacks;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.Account;
import com.ixtalor.sdk.data.model.GameNotice;
import com.ixtalor.sdk.data.model.RealNameConfig;
import com.ixtalor.sdk.data.model.SecondaryAccountLoginResult;
import com.ixtalor.sdk.report.ReportTaskService;
import com.ixtalor.sdk.ui.addiction.AntiAddictionAction;
import com.ixtalor.sdk.ui.addiction.IAntiAddictionAction;
import com.ixtalor.sdk.ui.addiction.OnAntiAddictionCallback;
import com.ixtalor.sdk.ui.agreement.PermissionsPromptDialog;
import com.ixtalor.sdk.ui.auth.AuthSwitcherWrapper;
import com.ixtalor.sdk.ui.common.FloatingView;
import com.ixtalor.sdk.ui.common.GameNoticeDialog;
import com.ixtalor.sdk.ui.realname.IRealNameAuthAction;
import com.ixtalor.sdk.ui.realname.OnRealNameAuthCallback;
import com.ixtalor.sdk.ui.realname.RealNameAuthAction;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 主要处理防沉迷/实名认证功能处理区.
 */
public class AuthFactory extends XTApiAbstract implements OnAntiAddictionCallback,
        OnRealNameAuthCallback {

    /**
     * Public key for passing a secondary account uid; this class does not read it.
     */
    public static final String KEY_SWITCH_SECONDARY_ACCOUNT_UID = "secondary_account_uid";

    /**
     * One fixed tag lets showNoticeDialog find and replace an earlier notice dialog.
     */
    private static final String TAG_NOTICE_DIALOG = GameNoticeDialog.class.getSimpleName();

    /**
     * Preference key holding the SDK version string saved when the permissions prompt is accepted.
     */
    private static final String KEY_SDK_VERSION = "sdk_version";
    /**
     * Preference flag set to true once the player confirms the permissions prompt.
     */
    private static final String KEY_SHOW_PERMISSIONS_DIALOG = "show_permissions_dialog";

    /**
     * Time of the last ACTION_DOWN on the floating button, used to tell a tap from a drag.
     */
    private long actionDownTimeMillis;
    private XTApiCallbacks.OnAuthenticationCallbacks onAuthenticationCallbacks;
    private XTApiCallbacks.OnExitGameCallbacks onExitGameCallbacks;
    private XTApiCallbacks.OnLogoutCallbacks onLogoutCallbacks;
    private XTApiCallbacks.OnlineTimeCallbacks onlineTimeCallbacks;

    private final IRealNameAuthAction realNameAuthAction = new RealNameAuthAction();
    private final IAntiAddictionAction antiAddictionAction = new AntiAddictionAction();

    /**
     * Login UI wrapper; it reports real-name results and exit requests back through the lambdas
     * set in the constructor.
     */
    private final AuthSwitcherWrapper authSwitcherWrapper;

    /**
     * Registers this object as the callback of both actions before anything can trigger them, and
     * registers the report service.
     */
    public AuthFactory(Activity activity) {
        super(activity);
        antiAddictionAction.setCallback(this);
        realNameAuthAction.setCallback(this);

        ReportTaskService.getService().register();

        authSwitcherWrapper = AuthSwitcherWrapper.create(activity);
        // Each login result from the wrapper goes through setRealNameAuthResult, which decides
        // between dialogs and a final result.
        authSwitcherWrapper.setOnRealNameAuthResultCallback(it -> {
            setRealNameAuthResult(it.first, it.second);
        });
        // The field is read when the event fires, so a callback set later through
        // setOnExitGameCallbacks still gets it.
        authSwitcherWrapper.setOnExitGameCallbacks(() -> {
            if (onExitGameCallbacks != null) {
                onExitGameCallbacks.onCallback();
            }
        });
    }

    /**
     * 登陆
     */
    public void login(XTApiCallbacks.OnAuthCallbacks callbacks) {
        // The game's login callbacks go to the wrapper, which owns the login dialog.
        authSwitcherWrapper.setOnAuthCallbacks(callbacks);

        boolean permission = PermissionHelper.hasPermissions(getActivity(), PermissionsPromptDialog.PERMISSION);
        boolean isShow = PreferencesHelper.getDefault().getBoolean(KEY_SHOW_PERMISSIONS_DIALOG);
        // When no version is stored the default is returned, so on a first run the check below
        // depends only on the permission and the flag.
        String version = PreferencesHelper.getDefault().getString(KEY_SDK_VERSION, "2.1.1");
        Log.i("权限&协议", "权限:" + permission + "\tisShowing:" + isShow + "\tversion:" + version);
        // The login dialog opens directly only if the permissions are granted and the flag is
        // already stored as true; otherwise the prompt is shown first.
        if (permission && isShow && version.equals("2.1.1")) {
            PreferencesHelper.getDefault().put(KEY_SDK_VERSION, "2.1.1");
            showAuthDialog();
        } else {
            PermissionsPromptDialog dialog = new PermissionsPromptDialog();
            dialog.showDialog(getFragmentManager());
            // Confirming stores the version and the flag, so the next login with permissions
            // granted skips the prompt.
            dialog.setOnConfirmListener(v -> {
                PreferencesHelper.getDefault().put(KEY_SDK_VERSION, "2.1.1");
                PreferencesHelper.getDefault().put(KEY_SHOW_PERMISSIONS_DIALOG, true);
                showAuthDialog();
            });
            // Declining the prompt is passed on as an exit-game request.
            dialog.setOnExitGameCallbacks(() -> {
                if (onExitGameCallbacks != null) {
                    onExitGameCallbacks.onCallback();
                }
            });
        }
    }

    /**
     * 打开登陆弹窗
     */
    public void showAuthDialog() {
        authSwitcherWrapper.show();
    }

    public void setOnAuthenticationCallbacks(XTApiCallbacks.OnAuthenticationCallbacks onAuthenticationCallbacks) {
        this.onAuthenticationCallbacks = onAuthenticationCallbacks;
    }

    public XTApiCallbacks.OnAuthenticationCallbacks getOnAuthenticationCallbacks() {
        return onAuthenticationCallbacks;
    }

    /**
     * Picks the next step from the server's real-name config: a real-name dialog, a timeout
     * dialog, or a result for the game plus the anti-addiction worker.
     */
    private void setRealNameAuthResult(AuthResult authResult, RealNameConfig realNameConfig) {

        boolean isVisitors = realNameConfig.getVisitors() != 0;
        boolean isVisitorTimeOut = realNameConfig.getVisitorTimeOut() != 0;
        // Any type other than 2 counts as the timeout type; for example, type 1 gives true and
        // type 2 gives false.
        boolean isTimeType = realNameConfig.getType() != 2;

        // Real-name only when both the id card and the real name are non-empty.
        boolean isRealName = TextHelper.isNotEmpty(realNameConfig.getIdCard()) && TextHelper.isNotEmpty(realNameConfig.getRealName());

        // Missing id card with a nonzero id card status asks for real-name auth. With an empty id
        // card and status 0 it falls through to the final branch with code NOT_PERFORMED.
        if (TextHelper.isEmpty(realNameConfig.getIdCard()) && realNameConfig.getIdCardStatus() != 0) {
            realNameAuthAction
                    .setVisitors(isVisitors)
                    .setOnlineTimeOut(isVisitorTimeOut)
                    .setTimeOutType(isTimeType)
                    .showRealNameAuthAlertDialog();
        } else if (TextHelper.isNotEmpty(realNameConfig.getIdCard()) && isVisitorTimeOut) {
            // A real-name player whose visitor-timeout flag is nonzero gets the online-timeout
            // dialog, and no result is sent.
            antiAddictionAction.showRealPlayerOnlineTimeOutDialog();
        } else {
            // Only in this branch does the game get a result, and only here does this method start
            // the worker.
            AuthResult result = new AuthResult();
            if (isRealName) {
                result.setCode(ResultCode.REAL_NAME_AUTH_SUCCESS);
                result.setUid(authResult.getUid());
                result.setIdCard(realNameConfig.getIdCard());
                result.setRealName(realNameConfig.getRealName());
                // Nickname and token come from the stored account, not from authResult; only the
                // uid is taken from authResult.
                result.setNickname(AccountHelper.getDefault().getNickname());
                result.setToken(AccountHelper.getDefault().getUserPlayToken());
            } else {
                result.setCode(ResultCode.REAL_NAME_AUTH_NOT_PERFORMED);
            }
            if (onAuthenticationCallbacks != null) {
                onAuthenticationCallbacks.onCallback(result);
            }
            startAntiAddictionWorker();
        }
    }

    public void setOnlineTimeCallbacks(XTApiCallbacks.OnlineTimeCallbacks onlineTimeCallbacks) {
        this.onlineTimeCallbacks = onlineTimeCallbacks;
    }

    @Override
    public void onlineTimeState(int current) {
        if (onlineTimeCallbacks != null) {
            onlineTimeCallbacks.onlineTimeStatus(current);
        }
    }

    @Override
    public void showRealNameAlertDialog(Activity activity, boolean isVisitor, boolean isOnlineTimeOut, boolean isTimeTypeOut) {
        realNameAuthAction
                .setVisitors(isVisitor)
                .setOnlineTimeOut(isOnlineTimeOut)
                .setTimeOutType(isTimeTypeOut)
                .showRealNameAuthAlertDialog();
    }

    /**
     * 实名认证完成
     *
     * @param state    实名状态
     * @param realName 真实姓名
     * @param idCard   身份证号码
     */
    @Override
    public void onRealNameAuthCompleted(int state, String username, String realName, String idCard) {
        LogUtil.e("实名认证完成，继续防沉迷任务，实名状态" + state);
        //实名认证完成 防沉迷
        antiAddictionAction.restartAntiAddictionTask(true);

        AuthResult result = new AuthResult();
        result.setCode(ResultCode.REAL_NAME_AUTH_SUCCESS);
        result.setIdCard(idCard);
        result.setRealName(realName);
        result.setNickname(AccountHelper.getDefault().getNickname());
        SecondaryAccountLoginResult secondaryAccount = AccountHelper.getDefault().getSecondaryAccount();
        // Uid and play token come from the secondary account; without one they stay unset.
        if (secondaryAccount != null) {
            result.setUid(secondaryAccount.getUid());
            result.setToken(secondaryAccount.getUserPlayToken());
        }

        if (onAuthenticationCallbacks != null) {
            onAuthenticationCallbacks.onCallback(result);
        }

        startAntiAddictionWorker();
    }

    @Override
    public void showAntiAddictionAlertDialog() {
        // A non-empty id card marks the player as real-name.
        String idCard = AccountHelper.getDefault().getIdCard();
        // Passes true as the second argument on every call from here.
        antiAddictionAction.showAntiAddictionAlertDialog(!idCard.isEmpty(), true);
    }

    /**
     * 实名认证取消
     *
     * @param isFollow true 切换游客模式
     */
    @Override
    public void onRealNameAuthCancel(boolean isFollow) {
        LogUtil.e("取消实名认证，进入游客模式，继续防沉迷任务");
        antiAddictionAction.restartAntiAddictionTask(false);
        // Following into visitor mode when the online time has run out shows the visitor timeout
        // dialog instead of a result.
        if (isFollow && realNameAuthAction.isOnlineTimeOut()) {
            antiAddictionAction.setOnlineTimeOut(true).showVisitorTimeOutOnlineDialog();
        } else if (isFollow) {
            AuthResult result = new AuthResult();
            result.setCode(ResultCode.REAL_NAME_AUTH_NOT_PERFORMED);
            if (onAuthenticationCallbacks != null) {
                onAuthenticationCallbacks.onCallback(result);
            }
            startAntiAddictionWorker();
        } else {
            // Without following, a visitor-allowed config reports AUTH_FAILURE and continues.
            // Otherwise the visitor timeout dialog opens with visitors off.
            if (realNameAuthAction.isVisitors()) {
                AuthResult result = new AuthResult();
                result.setCode(ResultCode.REAL_NAME_AUTH_AUTH_FAILURE);
                if (onAuthenticationCallbacks != null) {
                    onAuthenticationCallbacks.onCallback(result);
                }
                startAntiAddictionWorker();
            } else {
                antiAddictionAction.setVisitors(false).showVisitorTimeOutOnlineDialog();
            }
        }
    }

    /**
     * 开启防沉迷组件
     */
    public void startAntiAddictionWorker() {
        String idCard = AccountHelper.getDefault().getIdCard();
        antiAddictionAction.startAntiAddictionTask(!idCard.isEmpty());
        ReportTaskService.getService().setPlayerState(ReportTaskService.PLAYER_ONLINE);
        showFloatingWindow();
        getNoticeContent();
    }

    /**
     * 获取防沉迷逻辑
     *
     * @return 逻辑实例化对象
     */
    public IAntiAddictionAction getAntiAddictionWorker() {
        return antiAddictionAction;
    }

    /**
     * 打开悬浮窗.
     */
    private void showFloatingWindow() {
        // Removes any existing floating window and builds the new one in the callback given to
        // remove, so creation follows the removal step.
        FloatingWindowImpl.with().remove(false, () -> {
            FloatingView floatingView = new FloatingView(getActivity());
            FloatingWindowImpl.with().create(
                    FloatingConfig.newBuilder(getActivity())
                            .setSidePattern(FloatingWindowImpl.RESULT_HORIZONTAL)
                            .setContentView(floatingView)
                            .setCallbacks(new OnFloatingCallbacks.OnFloatingActionCallbacks() {
                                @Override
                                public void onTouchEventChanged(View view, MotionEvent event) {
                                    // Every touch on the floating view is routed here so taps can
                                    // be told from drags.
                                    setFloatingViewClickEvent(event);
                                }
                            })
                            .setDrag(true)
                            .build()
            );
        });
    }

    /**
     * 监听悬浮窗点击事件【单击打开悬浮菜单】
     *
     * @param event 触摸事件
     */
    final void setFloatingViewClickEvent(MotionEvent event) {
        // A press shorter than 150 ms counts as a tap. For example, down at 1000 ms and up at 1100
        // ms opens the menu, while up at 1200 ms does nothing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            actionDownTimeMillis = System.currentTimeMillis();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (System.currentTimeMillis() - actionDownTimeMillis < 150) {
                XTApiManager.with(getActivity()).menu().show();
            }
        }
    }

    /**
     * Posts a request for the game notice, adding the token only when one is stored, and shows the
     * notice dialog when a link comes back.
     */
    private void getNoticeContent() {
        Map<String, String> params = new HashMap<>();
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isNotEmpty(token)) {
            params.put("token", token);
        }
        ClientRequest.with().post(HostConstants.getGameNotice, params, new Callback.PrepareCallback<String, ResultBody<GameNotice>>() {
            @Override
            public ResultBody<GameNotice> prepare(String s) throws Throwable {
                JSONObject object = new JSONObject(s);
                int code = object.optInt("code");
                String msg = object.optString("msg");
                // Only code 1 with a data field produces a GameNotice; any other reply keeps just
                // the code and message.
                if (code == 1 && object.has("data")) {
                    JSONObject dataJson = object.optJSONObject("data");

                    String href = dataJson.optString("href");
                    String title = dataJson.optString("title");
                    String content = dataJson.optString("content");

                    // The constructor takes the title, then the href, then the content.
                    GameNotice data = new GameNotice(title, href, content);
                    return ResultBody.create(data, code, msg);
                } else {
                    return ResultBody.create(code, msg);
                }
            }

            @Override
            public void onSuccess(ResultBody<GameNotice> result) {
                GameNotice data = result.getData();
                // A notice without a link is treated as no notice and is only logged.
                if (result.getCode() == 1 && data != null && TextHelper.isNotEmpty(data.getHref())) {
                    showNoticeDialog(data.getTitle(), data.getContent(), data.getHref());
                } else {
                    LogUtil.e("当前游戏暂无公告！");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.e("获取当前游戏公告失败：" + ex.getMessage());
            }
        });
    }

    /**
     * 显示公告窗口.
     */
    protected void showNoticeDialog(String title, String notice, String href) {
        // Skips showing when there is no activity or it is finishing, since no dialog can be
        // attached.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", notice);
        bundle.putString("link", href);
        Fragment dialogFragment = getFragmentManager().findFragmentByTag(TAG_NOTICE_DIALOG);
        // A visible notice with the same tag is removed first, so a new fetch replaces it rather
        // than stacking a second one.
        if (dialogFragment != null && dialogFragment.isVisible()) {
            getFragmentManager().beginTransaction().remove(dialogFragment).commit();
        }
        GameNoticeDialog fragment = new GameNoticeDialog();
        fragment.showDialog(getFragmentManager(), TAG_NOTICE_DIALOG, bundle);
    }

    /**
     * 设置用户游戏中当前角色数据信息
     *
     * @param updateRoleInfo 角色数据信息
     * @param callbacks      回调结果
     */
    public void setUserPlayerCharacters(UpdateRoleInfo updateRoleInfo, XTApiCallbacks.OnUserPlayerCharactersCallbacks callbacks) {
        Account account = AccountHelper.getDefault().getAccount();
        SecondaryAccountLoginResult secondaryAccount = AccountHelper.getDefault().getSecondaryAccount();
        // Without both accounts and both tokens it returns early and neither callback is called.
        if (account == null || secondaryAccount == null
                || TextHelper.isEmpty(account.getToken())
                || TextHelper.isEmpty(secondaryAccount.getUserPlayToken())) {
            return;
        }
        Map<String, String> map = new HashMap<>();
        // The token comes from the main account and the uid from the secondary account.
        map.put("token", account.getToken());
        map.put("uid", secondaryAccount.getUid());
        map.put("serverid", updateRoleInfo.getServerId());
        map.put("servername", updateRoleInfo.getServerName());
        map.put("roleid", updateRoleInfo.getRoleId());
        map.put("rolename", updateRoleInfo.getRoleName());
        map.put("rolelevel", updateRoleInfo.getRoleLevel());
        map.put("roleviplevel", updateRoleInfo.getRoleVipLevel());
        map.put("rolegold", updateRoleInfo.getRoleGold());
        map.put("rolediamond", updateRoleInfo.getRoleDiamond());
        map.put("roleprofession", updateRoleInfo.getRoleProfession());
        map.put("reincarnationlevel", updateRoleInfo.getReincarnationLevel());
        map.put("combat", updateRoleInfo.getCombat());
        map.put("extend", updateRoleInfo.getExtend());
        ClientRequest.with().post(HostConstants.setUserPlayInfo, map, new Callback.PrepareCallback<String, ResultBody<String>>() {
            @Override
            public ResultBody<String> prepare(String s) throws Throwable {
                return ResultBody.format(s);
            }

            @Override
            public void onSuccess(ResultBody<String> result) {
                if (callbacks != null) {
                    // Only code 1 counts as success; any other code, an error or a cancel reports
                    // onFailure.
                    if (result.getCode() == 1) {
                        callbacks.onSuccess();
                    } else {
                        callbacks.onFailure();
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (callbacks != null) {
                    callbacks.onFailure();
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                if (callbacks != null) {
                    callbacks.onFailure();
                }
            }
        });
    }

    public void setOnExitGameCallbacks(XTApiCallbacks.OnExitGameCallbacks onExitGameCallbacks) {
        this.onExitGameCallbacks = onExitGameCallbacks;
    }

    public void setOnLogoutCallbacks(XTApiCallbacks.OnLogoutCallbacks callbacks) {
        this.onLogoutCallbacks = callbacks;
    }

    public XTApiCallbacks.OnLogoutCallbacks getOnLogoutCallbacks() {
        return onLogoutCallbacks;
    }

    /**
     * Reports the player offline at once, then after 500 ms removes the UI, clears accounts and
     * notifies the server.
     */
    public void logout() {
        // 上报下线
        ReportTaskService.getService().setPlayerState(ReportTaskService.PLAYER_OFFLINE);
        // 延迟500毫秒执行
        TaskControllerImpl.with().postDelayed(() -> {
            // 移除悬浮窗，悬浮菜单
            FloatingWindowImpl.with().dismiss();
            XTApiManager.with(getActivity()).menu().dismiss();

            // The token is read before the accounts are cleared, so it is still available for the
            // server requests below.
            String token = AccountHelper.getDefault().getToken();
            if (TextHelper.isNotEmpty(token)) {
                // 关闭防沉迷
                antiAddictionAction.closeAntiAddictionTask();
                // 删除账号数据
                AccountHelper.getDefault().clearAccount();
                AccountHelper.getDefault().clearSecondaryAccount();
            }

            // The game hears LOGOUT_SUCCESS even when no token was stored.
            if (onLogoutCallbacks != null) {
                onLogoutCallbacks.onCallback(ResultCode.LOGOUT_SUCCESS);
            }

            // Without a token there is no session to report, so no request is sent.
            if (TextHelper.isEmpty(token)) return;
            Map<String, String> params = new HashMap<>();
            params.put("token", token);
            // Both requests use the same params, and neither waits for the other.
            notifyService(HostConstants.getUserLogintimeSum, params, true);
            notifyService(HostConstants.logout, params, false);
        }, 500L);
    }

    /**
     * Posts to the given url and only logs the outcome; type chooses which pair of log messages is
     * used.
     */
    private void notifyService(String url, Map<String, String> params, boolean type) {
        ClientRequest.with().post(url, params, new Callback.PrepareCallback<String, ResultBody<String>>() {
            @Override
            public ResultBody<String> prepare(String s) throws Throwable {
                return ResultBody.format(s);
            }

            @Override
            public void onSuccess(ResultBody<String> result) {
                // Code 1 is success; the server message is logged in both cases.
                if (result.getCode() == 1) {
                    LogUtil.e((type ? "请求下线成功：" : "退出登录成功：") + result.getMsg());
                } else {
                    LogUtil.e((type ? "请求下线失败：" : "退出登录失败：") + result.getMsg());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.e(ex.getMessage());
            }
        });
    }

}
