/*
 * Runs the login flow for a host activity through a chain of dialogs and network requests. show()
 * picks the auto-login dialog when a stored account has a token and its per-account switch is on;
 * otherwise it picks the account switcher. The auto-login path posts a delayed message to a
 * main-looper handler, and call() then fetches the secondary account list. That list leads to a
 * direct secondary-account login, a list dialog, or creation of a new secondary account. A
 * successful login fetches real-name configuration before success is reported, and dialogs tracked
 * in dialogStack are dismissed when the activity is destroyed.
 */
package com.ixtalor.sdk.ui.auth;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.callback.Callback.Callable;
import com.ixtalor.core.callback.Callback.PrepareCallback;
import com.ixtalor.core.lifecycle.ActivityLifecycleCallback;
import com.ixtalor.core.lifecycle.ActivityLifecycleCompat;
import com.ixtalor.core.util.DateHelper;
import com.ixtalor.core.util.DeviceHelper;
import com.ixtalor.core.util.KeyValue;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.PreferencesHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.sdk.AuthResult;
import com.ixtalor.sdk.ResultCode;
import com.ixtalor.sdk.XTApiCallbacks.OnAuthCallbacks;
import com.ixtalor.sdk.XTApiCallbacks.OnExitGameCallbacks;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.Account;
import com.ixtalor.sdk.data.model.RealNameConfig;
import com.ixtalor.sdk.data.model.SecondaryAccount;
import com.ixtalor.sdk.data.model.SecondaryAccountLoginResult;
import com.ixtalor.sdk.ui.auth.callback.OnSecondaryAccountListCallback;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;
import com.ixtalor.sdk.ui.common.UnopenedServiceDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Registers itself for the activity's lifecycle events and receives its own handler's messages
 * through Callable<Message>, so delayed work comes back to call().
 */
public class AuthSwitcherWrapper extends ActivityLifecycleCompat implements ActivityLifecycleCallback, Callback.Callable<Message> {

    /**
     * Message what code for the delayed auto login; it is posted by the auto-login dialog's start
     * callback, handled in call(), and removed on account switch and on activity destruction.
     */
    private static final int ACTION_AUTO_LOGIN_ACCOUNT = 10001;

    /**
     * Set eagerly in the constructor; getHandler() only refills it if it is empty.
     */
    private final AtomicReference<LoginHandler> loginHandler = new AtomicReference<>();
    /**
     * The two dialog holders are filled lazily by their getters, and each instance is reused on
     * later shows, which is why the show methods check isAdded().
     */
    private final AtomicReference<AutoLoginDialog> autoLoginDialog = new AtomicReference<>();
    private final AtomicReference<AuthSwitcherDialog> authSwitcherDialog = new AtomicReference<>();

    /**
     * Receives the same AuthResult passed to onAuthSuccess, paired with the fetched
     * RealNameConfig, and is called after onAuthSuccess.
     */
    private Callable<Pair<AuthResult, RealNameConfig>> onRealNameAuthResultCallback;

    /**
     * Keyed by dialog class simple name and filled after each show; nothing here removes entries,
     * so dismissAllDialog revisits old instances and relies on the isVisible() check.
     */
    private final ConcurrentMap<String, BaseDialogFragment> dialogStack = new ConcurrentHashMap<>();
    /**
     * Created once per wrapper and shown before each secondary-account request; every callback
     * branch of those requests dismisses it.
     */
    private final LoadingDialogWrapper loadingDialog;

    private OnAuthCallbacks onAuthCallbacks;
    private OnExitGameCallbacks onExitGameCallbacks;

    /**
     * Same as calling the constructor; it exists only as a static entry point.
     */
    public static AuthSwitcherWrapper create(Activity activity) {
        return new AuthSwitcherWrapper(activity);
    }

    /**
     * Lifecycle registration happens first so that onActivityDestroyed can clean up. The handler
     * is wired to this object before any dialog can schedule a message through it.
     */
    public AuthSwitcherWrapper(Activity activity) {
        super(activity);
        ActivityLifecycleCompat.register(activity, this);

        LoginHandler handler = new LoginHandler();
        handler.setOnCallback(this);
        loginHandler.set(handler);
        loadingDialog = LoadingDialogWrapper.create(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Destroying the host activity closes every tracked dialog so none outlives its activity,
        // and drops a pending auto login.
        dismissAllDialog();
        getHandler().removeMessages(ACTION_AUTO_LOGIN_ACCOUNT);
    }

    public void setOnAuthCallbacks(OnAuthCallbacks onAuthCallbacks) {
        this.onAuthCallbacks = onAuthCallbacks;
    }

    public void setOnExitGameCallbacks(OnExitGameCallbacks onExitGameCallbacks) {
        this.onExitGameCallbacks = onExitGameCallbacks;
    }

    public void setOnRealNameAuthResultCallback(Callable<Pair<AuthResult, RealNameConfig>> onRealNameAuthResultCallback) {
        this.onRealNameAuthResultCallback = onRealNameAuthResultCallback;
    }

    /**
     * Both branches need an activity; without one, failure is reported and a toast is shown
     * instead.
     */
    public void show() {
        if (getActivity() == null) {
            if (onAuthCallbacks != null) {
                onAuthCallbacks.onAuthFailure();
            }
            ToastHelper.show("登录失败!");
            return;
        }

        final Account account = AccountHelper.getDefault().getAccount();
        final boolean hasToken = account != null && TextHelper.isNotEmpty(account.getToken());
        // The preference key is the account id as a string and defaults to true. For example,
        // account id 42 with a non-empty token and no stored "42" flag goes to the auto-login
        // dialog, while a stored false goes to the switcher.
        final boolean authAutoLoginSwitch = account != null && PreferencesHelper.getDefault().getBoolean(String.valueOf(account.getId()), true);
        if (authAutoLoginSwitch && hasToken) {
            showAutoLoginDialog();
        } else {
            showAuthSwitcherDialog();
        }
    }

    /**
     * Returns the one cached instance, so repeated show calls reuse it rather than stacking new
     * dialogs.
     */
    public AuthSwitcherDialog getAuthSwitcherDialog() {
        if (authSwitcherDialog.get() == null) {
            authSwitcherDialog.set(new AuthSwitcherDialog());
        }
        return authSwitcherDialog.get();
    }

    private void showAuthSwitcherDialog() {
        if (getActivity() == null) {
            if (onAuthCallbacks != null) {
                onAuthCallbacks.onAuthFailure();
            }
            ToastHelper.show("登录失败!");
            return;
        }

        final String tag = AuthSwitcherDialog.class.getSimpleName();
        // Any visible fragment already using this tag is removed before showing. If the cached
        // dialog is already added, nothing is shown and its callbacks are not set again.
        removeDialogByTag(tag);
        if (getAuthSwitcherDialog() != null && !getAuthSwitcherDialog().isAdded()) {
            try {
                AuthSwitcherDialog dialog = getAuthSwitcherDialog();
                dialog.showDialog(getFragmentManager(), tag);
                dialogStack.put(tag, dialog);
                // The switcher hands over a token, which starts the same list-fetch chain that
                // auto login uses.
                dialog.setOnStartGetSecondaryAccountListCallback(this::getSecondaryAccountList);
                dialog.setOnAuthFailureCallback(() -> {
                    if (onAuthCallbacks != null) {
                        onAuthCallbacks.onAuthFailure();
                    }
                });

            } catch (Exception e) {
                LogUtil.e("show auth switcher dialog failure!");
                if (onAuthCallbacks != null) {
                    onAuthCallbacks.onAuthFailure();
                }
                ToastHelper.show("登录失败!");
            }
        }
    }

    public AutoLoginDialog getAutoLoginDialog() {
        if (autoLoginDialog.get() == null) {
            autoLoginDialog.set(new AutoLoginDialog());
        }
        return autoLoginDialog.get();
    }

    private void showAutoLoginDialog() {
        if (getActivity() == null) {
            if (onAuthCallbacks != null) {
                onAuthCallbacks.onAuthFailure();
            }
            ToastHelper.show("登录失败!");
            return;
        }

        final String tag = AutoLoginDialog.class.getSimpleName();
        removeDialogByTag(tag);
        if (getAutoLoginDialog() != null && !getAutoLoginDialog().isAdded()) {
            try {
                AutoLoginDialog dialog = getAutoLoginDialog();
                dialog.showDialog(getFragmentManager(), tag);
                dialogStack.put(tag, dialog);

                // Auto login waits 3000 ms before the handler delivers ACTION_AUTO_LOGIN_ACCOUNT
                // to call(); the user can switch accounts during that window.
                dialog.setOnStartAutoLoginCallback(() -> getHandler().sendEmptyMessageDelayed(ACTION_AUTO_LOGIN_ACCOUNT, 3000));
                // Choosing to switch clears both the stored account and the secondary account. It
                // also removes the pending message, so the delayed auto login cannot fire after
                // the user has left that path.
                dialog.setOnSwitcherAccountCallback(() -> {
                    getAutoLoginDialog().dismissAllowingStateLoss();
                    AccountHelper.getDefault().clearAccount();
                    AccountHelper.getDefault().clearSecondaryAccount();

                    getHandler().removeMessages(ACTION_AUTO_LOGIN_ACCOUNT);
                    showAuthSwitcherDialog();
                });
            } catch (Exception e) {
                LogUtil.e("show auth auto login dialog failure!");
                if (onAuthCallbacks != null) {
                    onAuthCallbacks.onAuthFailure();
                }
                ToastHelper.show("登录失败!");
            }
        }
    }

    /**
     * Receives the fetched list and the integer from the list response, and routes the dialog's
     * three actions back into this class.
     */
    private void showSecondaryAccountDialog(List<SecondaryAccount> data, int firstUserPlay) {
        if (getActivity() == null) {
            if (onAuthCallbacks != null) {
                onAuthCallbacks.onAuthFailure();
            }
            ToastHelper.show("登录失败!");
            return;
        }

        // All tracked dialogs are closed first, so the list dialog is the only tracked one left on
        // screen.
        dismissAllDialog();

        final String tag = SecondaryAccountListDialog.class.getSimpleName();
        removeDialogByTag(tag);

        // A new dialog is built on every call, with its data passed through arguments from
        // toBundle.
        Bundle bundle = SecondaryAccountListDialog.toBundle(data, firstUserPlay);
        SecondaryAccountListDialog dialog = new SecondaryAccountListDialog();

        dialog.showDialog(getFragmentManager(), tag, bundle);
        dialogStack.put(SecondaryAccountListDialog.class.getSimpleName(), dialog);

        dialog.setCallback(new OnSecondaryAccountListCallback() {
            @Override
            public void onSwitcherAccount() {
                showAuthSwitcherDialog();
            }

            @Override
            public void onAddSecondaryAccount() {
                showAddSecondaryAccountDialog();
            }

            @Override
            public void onLoginSecondaryAccount(String uid) {
                loginSecondaryAccount(uid);
            }
        });
    }

    /**
     * This dialog is not put into dialogStack, so dismissAllDialog does not reach it.
     */
    private void showAddSecondaryAccountDialog() {
        if (getActivity() == null) {
            if (onAuthCallbacks != null) {
                onAuthCallbacks.onAuthFailure();
            }
            ToastHelper.show("登录失败!");
            return;
        }

        final String tag = CreateSecondaryAccountDialog.class.getSimpleName();
        removeDialogByTag(tag);

        CreateSecondaryAccountDialog dialog = new CreateSecondaryAccountDialog();
        dialog.showDialog(getFragmentManager(), tag);

        // A submitted nickname goes to addSecondaryAccount. Switching back re-fetches the list
        // with the current stored token.
        dialog.setOnCallback(this::addSecondaryAccount);
        dialog.setOnSwitchAccountCallback(() -> getSecondaryAccountList(AccountHelper.getDefault().getToken()));
    }

    /**
     * Rebuilds and rewires a handler only if the reference is empty; normally it returns the one
     * made in the constructor.
     */
    private LoginHandler getHandler() {
        if (loginHandler.get() == null) {
            LoginHandler handler = new LoginHandler();
            handler.setOnCallback(this);
            loginHandler.set(handler);
        }
        return loginHandler.get();
    }

    /**
     * Only the auto-login code is acted on. The token is read when the message fires, not when it
     * was scheduled, so changes made during the delay are seen.
     */
    @Override
    public void call(Message msg) {
        if (msg.what == ACTION_AUTO_LOGIN_ACCOUNT) {
            String token = AccountHelper.getDefault().getToken();
            if (TextHelper.isNotEmpty(token)) {
                getSecondaryAccountList(token);
            } else {
                if (onAuthCallbacks != null) {
                    onAuthCallbacks.onAuthFailure();
                }
                ToastHelper.show("登录失败");
                dismissAllDialog();
            }
        }
    }

    /**
     * 添加小号
     *
     * @param nickname 昵称
     */
    private void addSecondaryAccount(String nickname) {
        // The token is read once and reused for the follow-up list fetch on success.
        final String token = AccountHelper.getDefault().getToken();
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        map.put("mac", DeviceHelper.getMacAddress());
        // A null or empty nickname is replaced by "xh" followed by TextHelper.getRandomCode(8).
        map.put("nickname", TextHelper.isNotEmpty(nickname) ? nickname : ("xh" + TextHelper.getRandomCode(8)));

        loadingDialog.show();
        ClientRequest.with().post(HostConstants.userPlayRegister, map, new PrepareCallback<String, ResultBody<String>>() {
            @Override
            public ResultBody<String> prepare(String result) throws Throwable {
                return ResultBody.format(result);
            }

            @Override
            public void onSuccess(ResultBody<String> result) {
                loadingDialog.dismiss();
                // Code 1 re-fetches the list, so the new account goes through the same
                // default-login-or-list choice.
                if (result.getCode() == 1) {
                    getSecondaryAccountList(token);
                } else if (result.getCode() == 1001) {
                    TokenExceedAlertDialog.show(getActivity());
                    dismissAllDialog();
                } else {
                    ToastHelper.show(result.getMsg());
                }
            }

            // A network error here toasts and hides the loading dialog without calling
            // onAuthFailure.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastHelper.show("网络异常");
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * 获取小号列表
     *
     * @param token 令牌
     */
    private void getSecondaryAccountList(String token) {
        Map<String, String> map = new HashMap<>();
        map.put("token", token);

        loadingDialog.show();
        // SecondaryAccount.format turns the response into a list paired with an integer; the
        // integer is later passed on as firstUserPlay.
        ClientRequest.with().post(HostConstants.getSubList, map, new PrepareCallback<String, ResultBody<Pair<List<SecondaryAccount>, Integer>>>() {
            @Override
            public ResultBody<Pair<List<SecondaryAccount>, Integer>> prepare(String result) throws Throwable {
                LogUtil.i("小号列表：" + result);
                return SecondaryAccount.format(result);
            }

            @Override
            public void onSuccess(ResultBody<Pair<List<SecondaryAccount>, Integer>> result) {
                LogUtil.i(result.toString());
                loadingDialog.dismiss();

                if (result.getCode() == 1) {
                    List<SecondaryAccount> accountList = result.getData().first;
                    // Order of choice: a stored switch uid wins, then
                    // SecondaryAccount.getDefaultAccount, then the list dialog. For example, with
                    // no stored uid and no default account, the list dialog opens.
                    String switchSecondaryAccountUid = PreferencesHelper.getDefault().getString("secondary_account_uid");
                    if (TextHelper.isNotEmpty(switchSecondaryAccountUid)) {
                        loginSecondaryAccount(switchSecondaryAccountUid);
                    } else {
                        SecondaryAccount defaultAccount = SecondaryAccount.getDefaultAccount(accountList);
                        if (defaultAccount != null) {
                            loginSecondaryAccount(defaultAccount.getUid());
                        } else {
                            int firstUserPlay = result.getData().second;
                            showSecondaryAccountDialog(accountList, firstUserPlay);
                        }
                    }
                } else if (result.getCode() == 1001) {
                    TokenExceedAlertDialog.show(getActivity());
                    dismissAllDialog();
                } else {
                    // Any code other than 1 or 1001 creates a secondary account with an empty
                    // nickname, which gets the generated name. On success, that request fetches
                    // the list again.
                    addSecondaryAccount("");
                }
            }

            // A failed list request is terminal: failure is reported, and both the loading dialog
            // and all tracked dialogs are closed.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.e(ex.getMessage());
                if (onAuthCallbacks != null) {
                    onAuthCallbacks.onAuthFailure();
                }
                ToastHelper.show("登录失败");
                loadingDialog.dismiss();
                dismissAllDialog();
            }
        });
    }

    /**
     * 登录小号
     *
     * @param uid uid
     */
    private void loginSecondaryAccount(String uid) {
        // The main account token is sent together with the chosen uid.
        String token = AccountHelper.getDefault().getToken();
        Map<String, String> map = new HashMap<>();
        map.put("uid", uid);
        map.put("token", token);

        loadingDialog.show();
        ClientRequest.with().post(HostConstants.userPlayLogin, map, new PrepareCallback<String, ResultBody<SecondaryAccountLoginResult>>() {
            @Override
            public ResultBody<SecondaryAccountLoginResult> prepare(String result) throws Throwable {
                return SecondaryAccountLoginResult.format(result);
            }

            // The stored switch uid is removed on every server answer, whatever the code, so
            // getSecondaryAccountList uses it only once; onError leaves it in place.
            @Override
            public void onSuccess(ResultBody<SecondaryAccountLoginResult> result) {
                // 删除切换小号缓存
                PreferencesHelper.getDefault().remove("secondary_account_uid");
                loadingDialog.dismiss();

                if (result.getCode() == 1) {

                    SecondaryAccountLoginResult account = result.getData();
                    // The login result is persisted before the AuthResult is built from it.
                    AccountHelper.getDefault().saveSecondaryAccount(account);

                    // idCard and realName are set here from the login result; obtainConfiguration
                    // overwrites both with the configuration's values before reporting.
                    AuthResult authResult = new AuthResult();
                    authResult.setCode(ResultCode.AUTH_SUCCESS);
                    authResult.setUid(account.getUid());
                    authResult.setNickname(account.getNickname());
                    authResult.setToken(account.getUserPlayToken());
                    authResult.setIdCard(account.getIdCard());
                    authResult.setRealName(account.getRealName());

                    // 不用判断是否已实名认证，都需要调用此接口获取防沉迷配置
                    obtainConfiguration(authResult);
                    // 注意：此处应主动关闭所有的Dialog
                    dismissAllDialog();
                } else if (result.getCode() == 2) {
                    // Code 2 formats the result's first time as the open time and shows the
                    // unopened-service dialog. No failure callback is made, and the tracked
                    // dialogs stay open.
                    String openServiceTime = DateHelper.formatDate(result.getData().getFirstTime(), "yyyy.MM.dd HH:mm:ss");
                    showUnopenedServiceDialog(getActivity(), openServiceTime, result.getMsg());
                } else if (result.getCode() == 1001) {
                    TokenExceedAlertDialog.show(getActivity());
                    dismissAllDialog();
                } else {
                    // Any other code counts as failure: it reports, toasts the server message and
                    // closes the tracked dialogs.
                    if (onAuthCallbacks != null) {
                        onAuthCallbacks.onAuthFailure();
                    }
                    ToastHelper.show(result.getMsg());
                    dismissAllDialog();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (onAuthCallbacks != null) {
                    onAuthCallbacks.onAuthFailure();
                }
                ToastHelper.show("登录失败");
                loadingDialog.dismiss();
                dismissAllDialog();
            }
        });
    }

    /**
     * 获取配置
     */
    private void obtainConfiguration(AuthResult result) {
        // Uses the main account token. No loading dialog is shown, and success is reported only
        // from this request's callback.
        HashMap<String, String> params = new HashMap<>();
        params.put("token", AccountHelper.getDefault().getToken());

        ClientRequest.with().post(HostConstants.newRealname_find, params, new PrepareCallback<String, ResultBody<RealNameConfig>>() {
            @Override
            public ResultBody<RealNameConfig> prepare(String result) throws Throwable {
                return RealNameConfig.format(result);
            }

            @Override
            public void onSuccess(ResultBody<RealNameConfig> data) {
                if (data.getCode() == 1) {
                    RealNameConfig config = data.getData();
                    // 更新配置信息
                    AccountHelper.getDefault().modifyAccount(
                            new KeyValue("pi", config.getPi()),
                            new KeyValue("id_card", config.getIdCard()),
                            new KeyValue("real_name", config.getRealName()),
                            new KeyValue("is_report", config.getIsReport()),
                            new KeyValue("id_card_status", config.getIdCardStatus()));

                    // setPiReport receives true only when isReport equals 0; for example, isReport
                    // 1 gives false.
                    AccountHelper.getDefault().setPiReport(config.getIsReport() == 0);

                    // The AuthResult is updated so both callbacks see the configuration's identity
                    // values.
                    result.setIdCard(config.getIdCard());
                    result.setRealName(config.getRealName());

                    if (onAuthCallbacks != null) {
                        onAuthCallbacks.onAuthSuccess(result);
                    }

                    if (onRealNameAuthResultCallback != null) {
                        // Runs after onAuthSuccess and gets the same AuthResult object together
                        // with the config.
                        onRealNameAuthResultCallback.call(Pair.create(result, config));
                    }
                } else {
                    // A non-1 code or a network error reports onAuthFailure even though the
                    // secondary login already succeeded and was saved.
                    LogUtil.e("获取配置信息：" + data.getMsg());
                    if (onAuthCallbacks != null) {
                        onAuthCallbacks.onAuthFailure();
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.e("获取配置信息：" + ex.getMessage());
                if (onAuthCallbacks != null) {
                    onAuthCallbacks.onAuthFailure();
                }
            }
        });
    }

    /**
     * 显示未开放服务对话框
     *
     * @param activity     容器
     * @param openTitle    游戏开放时间
     * @param announcement 公告
     */
    private void showUnopenedServiceDialog(Activity activity, String openTitle, String announcement) {
        // With no activity or an empty formatted time, nothing is shown and nothing is reported.
        if (activity == null || TextHelper.isEmpty(openTitle)) {
            return;
        }

        final String tag = UnopenedServiceDialog.class.getSimpleName();
        removeDialogByTag(tag);

        Bundle bundle = UnopenedServiceDialog.toBundle(openTitle, announcement);
        UnopenedServiceDialog dialog = new UnopenedServiceDialog();

        // Uses the fragment manager of the passed activity. Like the create dialog, it is not
        // tracked in dialogStack.
        dialog.showDialog(activity.getFragmentManager(), tag, bundle);
        // The dialog's exit action is forwarded only if an exit callback has been set.
        dialog.setOnExitGameCallbacks(() -> {
            if (onExitGameCallbacks != null) {
                onExitGameCallbacks.onCallback();
            }
        });
    }

    /**
     * Only a visible fragment with the tag is removed; a hidden one stays. commit() schedules the
     * removal rather than running it at once.
     */
    private void removeDialogByTag(String tag) {
        Fragment fragment = getFragmentManager().findFragmentByTag(tag);
        if (fragment != null && fragment.isVisible()) {
            getFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * Dismisses the tracked dialog of each given class, looked up by simple name, only if it is
     * visible.
     */
    private void dismissDialogByKey(Class<? extends BaseDialogFragment>... dialogClasses) {
        for (Class<? extends BaseDialogFragment> dialogClass : dialogClasses) {
            if (dialogStack.containsKey(dialogClass.getSimpleName())) {
                final BaseDialogFragment fragment = dialogStack.get(dialogClass.getSimpleName());
                if (fragment != null && fragment.isVisible()) {
                    fragment.dismissAllowingStateLoss();
                }
            }
        }
    }

    /**
     * Iterates the concurrent map, so the loop tolerates changes made during it.
     * dismissAllowingStateLoss lets this run from network callbacks or destruction after state has
     * been saved.
     */
    private void dismissAllDialog() {
        for (Map.Entry<String, BaseDialogFragment> entry : dialogStack.entrySet()) {
            if (entry != null && entry.getValue().isVisible()) {
                entry.getValue().dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Bound to the main looper, so call() and the dialog work it triggers run on the UI thread
     * whichever thread built the handler.
     */
    public static class LoginHandler extends Handler {

        private Callable<Message> onCallback;

        public LoginHandler() {
            super(Looper.getMainLooper());
            // 启动时清空队列
            removeMessages(ACTION_AUTO_LOGIN_ACCOUNT);
        }

        public void setOnCallback(Callable<Message> onCallback) {
            this.onCallback = onCallback;
        }

        /**
         * Every message is forwarded; call() does the filtering by what.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (onCallback != null) {
                onCallback.call(msg);
            }
        }
    }
}
