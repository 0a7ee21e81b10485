/*
 * Hosts the mobile, account and quick login fragments in one non-cancelable dialog and shows one
 * at a time. The shown fragment is picked by the matching tab or by the auth mode stored in
 * preferences. The dialog is the result callback for all three fragments and for an app-auth
 * broadcast receiver it registers in initData and unregisters in onDestroyView. A success either
 * opens a set-password step first or passes the account token to the secondary-account callback. A
 * failure runs onAuthFailureCallback and shows the message. Its width is recomputed in onStart and
 * on every configuration change.
 */
package com.ixtalor.sdk.ui.auth;

import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.PreferencesHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.Account;
import com.ixtalor.sdk.ui.auth.callback.OnAuthResultCallback;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * <pre>
 *     desc   : 登录注册
 * </pre>
 */
public class AuthSwitcherDialog extends BaseDialogFragment implements OnAuthResultCallback, AuthBroadcastReceiver.OnAppAuthLoginCallback {

    /**
     * AccountLoginFragment writes an AuthType name under this key, and initData reads it back to
     * choose the first fragment shown.
     */
    public static final String KEY_AUTH_MODE = "auth_mode";

    private FrameLayout containerView;
    /**
     * Tabs are stored in the order initView adds them: mobile, account, quick.
     */
    private final List<TextView> itemTabList = new ArrayList<>();

    /**
     * Each fragment is created once per dialog. All of them are added in initData and only shown
     * or hidden afterwards, so input typed on one tab is kept when switching away and back.
     */
    private final MobileLoginFragment mobileLoginFragment = MobileLoginFragment.getDefault();
    private final AccountLoginFragment accountLoginFragment = AccountLoginFragment.getDefault();
    private final QuickLoginFragment quickLoginFragment = QuickLoginFragment.getDefault();
    /**
     * Holds the receiver registered in initData so onDestroyView can unregister that same
     * instance.
     */
    private final AtomicReference<AuthBroadcastReceiver> authReceiver = new AtomicReference<>();
    /**
     * Receives the account token once login, and any required set-password step, has finished.
     */
    private Callback.Callable<String> onStartSecondaryAccountCallback;
    private Runnable onAuthFailureCallback;
    private LoadingDialogWrapper loadingDialog;

    public void setOnAuthFailureCallback(Runnable onAuthFailureCallback) {
        this.onAuthFailureCallback = onAuthFailureCallback;
    }

    public void setOnStartGetSecondaryAccountListCallback(Callback.Callable<String> onStartSecondaryAccountCallback) {
        this.onStartSecondaryAccountCallback = onStartSecondaryAccountCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_auth_switcher";
    }

    @Override
    protected String dialogStyle() {
        return "AppTheme.ThemeOverlay.Transparent.AlertDialog";
    }

    @Override
    protected void initView(View rootView) {
        loadingDialog = LoadingDialogWrapper.create(getActivity());
        containerView = findViewById(rootView, "xt_auth_container");
        // Clearing first keeps the list at three tabs, matching the indexes setSwitcherFragment
        // compares.
        itemTabList.clear();
        TextView xtMobileLogin = findViewById(rootView, "xt_mobile_login");
        itemTabList.add(xtMobileLogin);
        xtMobileLogin.setOnClickListener(v ->
                setSwitcherFragment(AuthType.MOBILE));
        TextView xtAccountLogin = findViewById(rootView, "xt_account_login");
        itemTabList.add(xtAccountLogin);
        xtAccountLogin.setOnClickListener(v ->
                setSwitcherFragment(AuthType.ACCOUNT));
        TextView xtQuickRegister = findViewById(rootView, "xt_quick_register");
        itemTabList.add(xtQuickRegister);
        xtQuickRegister.setOnClickListener(v ->
                setSwitcherFragment(AuthType.QUICK));
    }

    @Override
    protected void initData() {
        setCancelable(false);
        // The dialog itself receives the app-auth results, which arrive in onAuthCompleted and
        // onAuthFailure.
        AuthBroadcastReceiver authReceiver = AuthBroadcastReceiver.register(getActivity(), this);
        this.authReceiver.set(authReceiver);
        mobileLoginFragment.setOnAuthResultCallback(this);
        accountLoginFragment.setOnAuthResultCallback(this);
        quickLoginFragment.setOnAuthResultCallback(this);
        // 手机登录
        getChildFragmentManager().beginTransaction().add(containerView.getId(), mobileLoginFragment)
                // 账号登录
                .add(containerView.getId(), accountLoginFragment)
                // 快速登录
                .add(containerView.getId(), quickLoginFragment)
                .commit();
        // 根据上次登录模式显示登录界面
        String authType = PreferencesHelper.getDefault().getString(KEY_AUTH_MODE, AuthType.MOBILE.name());
        // Falls back to MOBILE when nothing is stored; a stored string that is not an AuthType
        // constant name makes valueOf throw IllegalArgumentException.
        setSwitcherFragment(AuthType.valueOf(authType));
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshWindowSize();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        containerView.removeAllViews();
        // 注销接收器
        if (authReceiver.get() != null) {
            // Matches the registration in initData.
            getActivity().unregisterReceiver(authReceiver.get());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshWindowSize();
    }

    /**
     * 根据横竖屏设置弹窗大小
     */
    private void refreshWindowSize() {
        if (getActivity().getWindow() == null) {
            return;
        }
        double screenScale;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The dialog takes 3/4 of the screen width in portrait and 1/2 in landscape.
            screenScale = 3d / 4;
        } else {
            // 横屏
            screenScale = 1d / 2;
        }
        // For example, a 1080 px screen in portrait gives 810 px, and a 2340 px screen in
        // landscape gives 1170 px; intValue drops any fraction.
        int screenWidth = BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), screenScale).intValue();
        setDialogWidthAndHeight(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * 设置显示Fragment
     */
    private void setSwitcherFragment(AuthType authType) {
        for (int i = 0; i < itemTabList.size(); i++) {
            TextView tab = itemTabList.get(i);
            // A tab counts as selected when its index equals the type's ordinal, so the add order
            // in initView must follow AuthType's declared order. The selected tab gets 14sp text
            // and the others 12sp.
            boolean selected = i == authType.ordinal();
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, selected ? 14 : 12);
            tab.setSelected(selected);
        }
        switch (authType) {
            case MOBILE:
                // 手机登录
                getChildFragmentManager()
                        .beginTransaction()
                        .show(mobileLoginFragment)
                        .hide(accountLoginFragment)
                        .hide(quickLoginFragment)
                        .commit();
                break;
            case ACCOUNT:
                // 账号登录
                getChildFragmentManager()
                        .beginTransaction()
                        .hide(mobileLoginFragment)
                        .show(accountLoginFragment)
                        .hide(quickLoginFragment)
                        .commit();
                break;
            case QUICK:
                // 快速注册
                getChildFragmentManager()
                        .beginTransaction()
                        .hide(mobileLoginFragment)
                        .hide(accountLoginFragment)
                        .show(quickLoginFragment)
                        .commit();
                break;
            // Types without a fragment here change no fragment visibility.
            default:
                break;
        }
    }

    @Override
    public void onAuthCompleted(Account account) {
        // Broadcast logins are forwarded as APP_AUTH, so they never take the set-password branch
        // in onAuthSuccess.
        onAuthSuccess(account, AuthType.APP_AUTH);
    }

    @Override
    public void onAuthSuccess(Account account, AuthType authType) {
        // Only a mobile login whose account has isPassword equal to 1 opens the set-password
        // dialog; the token is then passed on only after that password is set.
        if (account.getIsPassword() == 1 && authType == AuthType.MOBILE) {
            //弹出设置密码弹窗
            showSettingPasswordDialog();
            return;
        }
        if (onStartSecondaryAccountCallback != null) {
            onStartSecondaryAccountCallback.call(account.getToken());
        }
    }

    @Override
    public void onAuthFailure(int code, String msg) {
        // The failure callback runs before the toast, for every failure source: the three
        // fragments and the receiver.
        if (onAuthFailureCallback != null) {
            onAuthFailureCallback.run();
        }
        ToastHelper.show(msg);
    }

    /**
     * 显示设置密码Dialog
     */
    private void showSettingPasswordDialog() {
        SettingPasswordDialog settingPasswordDialog = new SettingPasswordDialog();
        String tag = SettingPasswordDialog.class.getSimpleName();
        settingPasswordDialog.showDialog(getChildFragmentManager(), tag);
        settingPasswordDialog
                .setCallback((fragment, password) -> settingLoginPassword(password));
    }

    /**
     * 执行设置登录密码
     * {
     * "token":"<token>",
     * "password":"<password>"
     * }
     */
    private void settingLoginPassword(String password) {
        // Checks that the password is not empty, then its format, before any request is made.
        if (TextHelper.isEmpty(password)) {
            ToastHelper.show("请输入密码");
            return;
        }
        if (!TextHelper.verifyPassword(password)) {
            ToastHelper.show(getString("xt_string_pwd_format_tips"));
            return;
        }
        // The token is read from the account stored by the preceding login's save, and it is the
        // same value passed onward after success.
        String token = AccountHelper.getDefault().getToken();
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("token", token);
        hashMap.put("password", password);
        loadingDialog.show();
        ClientRequest.with().post(HostConstants.setPassword, hashMap, new Callback.PrepareCallback<String, ResultBody<String>>() {

            @Override
            public ResultBody<String> prepare(String result) throws Throwable {
                return ResultBody.format(result);
            }

            @Override
            public void onSuccess(ResultBody<String> resultBody) {
                loadingDialog.dismiss();
                // When code is 1 but no callback is set, the server message is shown as a toast
                // instead.
                if (resultBody.getCode() != 1 || onStartSecondaryAccountCallback == null) {
                    ToastHelper.show(resultBody.getMsg());
                    return;
                }
                // 设置完成后继续下一步
                onStartSecondaryAccountCallback.call(token);
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                // A failed request shows a network-error toast, logs the message and leaves the
                // set-password dialog to the user.
                ToastHelper.show("网络异常");
                LogUtil.e(throwable.getMessage());
                loadingDialog.dismiss();
            }
        });
    }

}
