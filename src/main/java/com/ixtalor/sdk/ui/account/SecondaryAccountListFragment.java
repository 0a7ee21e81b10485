/*
 * Shows the signed-in user's secondary accounts in a list loaded from the server with the stored
 * token, and routes the adapter's set-default, modify and delete callbacks to server calls or
 * child screens. Adding and modifying open SecondaryAccountModifyFragment inside a hidden
 * FrameLayout overlay; after a success the list is reloaded and the overlay hidden again. Deleting
 * goes through a confirmation alert and then SecondaryAccountDeleteDialog, which reloads the list
 * when it completes. Switching confirms through SecondaryAccountSwitcherDialog, then tears down
 * the current session's SDK UI and reports a logout to the host. Each action checks for a token
 * first, and the network calls show the loading dialog and dismiss it on both success and error;
 * initData relies on initView having created the loading dialog and overlay.
 */
package com.ixtalor.sdk.ui.account;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.floating.FloatingWindowImpl;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.PreferencesHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.sdk.ResultCode;
import com.ixtalor.sdk.XTApiCallbacks;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.SecondaryAccount;
import com.ixtalor.sdk.ui.account.adapter.SecondaryAccountManagerAdapter;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;
import com.ixtalor.sdk.ui.common.MsgAlertDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 小号列表
 */
public class SecondaryAccountListFragment extends BaseFragment {

    /**
     * Holds the rows and the current selection; the switch button reads its selection, and
     * initData wires its per-row callbacks back into this fragment.
     */
    private final SecondaryAccountManagerAdapter adapter = new SecondaryAccountManagerAdapter();
    /**
     * Supplied by the host screen; when it is null, the toolbar's navigation button does nothing.
     */
    private Runnable onBackCallback;

    private LoadingDialogWrapper loadingDialog;
    /**
     * Overlay host for the child add or modify fragment: VISIBLE while that fragment is open, GONE
     * after back or success.
     */
    private FrameLayout containerView;

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_secondary_account_list";
    }

    @Override
    protected void initView(View view) {
        loadingDialog = LoadingDialogWrapper.create(getActivity());

        MaterialToolBar toolBar = findViewById(view, "secondary_account_list_toolbar");
        toolBar.setTitleSize(16);
        toolBar.setTitleCentered(false);
        toolBar.setNavigationOnClickListener(v -> {
            if (onBackCallback != null) {
                onBackCallback.run();
            }
        });

        containerView = findViewById(view, "secondary_account_container");

        ListView listView = findViewById(view, "secondary_account_list_view");
        listView.setAdapter(adapter);

        // Add opens the form with no account, so it runs in add mode; the switcher works on
        // whichever row the adapter has selected.
        ViewHelper.setSingleClick(findViewById(view, "secondary_account_list_add"), v -> addSecondaryAccount());
        ViewHelper.setSingleClick(findViewById(view, "secondary_account_list_switcher"), v -> switcherSecondaryAccount());
    }

    @Override
    protected void initData() {
        // The request is asynchronous, so the adapter callbacks below are wired before any
        // response can fill the list.
        getSecondaryAccountList();

        adapter.setOnSetDefaultAccountCallback(this::setDefaultAccount);
        adapter.setOnModifyAccountCallback(this::modifySecondaryAccount);
        adapter.setOnDeleteAccountCallback(this::deleteSecondaryAccount);
    }

    /**
     * Posts the account id and flag to the transfer endpoint; only when the server answers code 1
     * is the adapter told to update its default marker.
     */
    private void setDefaultAccount(SecondaryAccount account) {
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        if (account == null) {
            ToastHelper.show("请选择要设置的小号");
            return;
        }
        loadingDialog.show();
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        map.put("id", String.valueOf(account.getId()));
        // is_all carries the isDefault value exactly as the adapter handed it over, and the same
        // value goes back to the adapter on success, so the adapter decides the requested state.
        map.put("is_all", String.valueOf(account.getIsDefault()));
        ClientRequest.with().post(HostConstants.userPlayTransfer, map, new Callback.PrepareCallback<String, ResultBody<?>>() {
            @Override
            public ResultBody<?> prepare(String rawResult) throws Throwable {
                return ResultBody.format(rawResult);
            }

            @Override
            public void onSuccess(ResultBody<?> result) {
                loadingDialog.dismiss();
                // Only code 1 counts as success; any other code shows the server's message and
                // leaves the adapter unchanged.
                if (result.getCode() == 1) {
                    adapter.setDefaultSecondaryAccount(account, account.getIsDefault());
                } else {
                    ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastHelper.show("网络异常");
                LogUtil.e(ex.getMessage());
                loadingDialog.dismiss();
            }
        });
    }

    private void modifySecondaryAccount(SecondaryAccount account) {
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        if (account == null) {
            ToastHelper.show("请选择要修改的小号");
            return;
        }
        // Clearing first ensures an overlay opened earlier does not leave views behind before the
        // new fragment replaces the container's content.
        containerView.removeAllViews();
        containerView.setVisibility(View.VISIBLE);
        SecondaryAccountModifyFragment fragment = new SecondaryAccountModifyFragment();
        fragment.setArguments(SecondaryAccountModifyFragment.toBundle(account));
        getChildFragmentManager()
                .beginTransaction()
                .replace(containerView.getId(), fragment)
                .commit();

        // The callbacks are set after commit, which is fine because they are read only when the
        // user taps inside the child fragment.
        fragment.setOnBackCallback(() -> {
            containerView.removeAllViews();
            containerView.setVisibility(View.GONE);
        });
        // On success the list is reloaded first, so the renamed nickname shows once the overlay is
        // hidden.
        fragment.setOnModifyAccountCallback(() -> {
            getSecondaryAccountList();
            containerView.removeAllViews();
            containerView.setVisibility(View.GONE);
        });
    }

    /**
     * Deletion is two-step: this alert only asks for confirmation, and the actual delete flow
     * lives in SecondaryAccountDeleteDialog.
     */
    private void deleteSecondaryAccount(SecondaryAccount account) {
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        if (account == null) {
            ToastHelper.show("请选择要删除的小号");
            return;
        }
        new MsgAlertDialog.Builder()
                .setTitle("删除小号提示")
                .setMessage("小号一旦删除不可恢复,是否删除当前小号?")
                .setOnConfirmListener(v -> showSecondaryAccountDeleteDialog(account))
                .show(getChildFragmentManager());
    }

    private void showSecondaryAccountDeleteDialog(SecondaryAccount account) {
        Bundle bundle = SecondaryAccountDeleteDialog.toBundle(account);
        SecondaryAccountDeleteDialog dialog = new SecondaryAccountDeleteDialog();
        dialog.showDialog(getChildFragmentManager(), SecondaryAccountDeleteDialog.class.getSimpleName(), bundle);
        // Completion reloads the list so the deleted row disappears.
        dialog.setOnCompletedCallback(this::getSecondaryAccountList);
    }

    /**
     * Same overlay flow as modify, but with no arguments, which makes the child fragment treat the
     * account as null and register a new one.
     */
    private void addSecondaryAccount() {
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        containerView.removeAllViews();
        containerView.setVisibility(View.VISIBLE);
        SecondaryAccountModifyFragment fragment = new SecondaryAccountModifyFragment();
        getChildFragmentManager()
                .beginTransaction()
                .replace(containerView.getId(), fragment)
                .commit();

        fragment.setOnBackCallback(() -> {
            containerView.removeAllViews();
            containerView.setVisibility(View.GONE);
        });
        fragment.setOnAddAccountCallback(() -> {
            getSecondaryAccountList();
            containerView.removeAllViews();
            containerView.setVisibility(View.GONE);
        });
    }

    private void switcherSecondaryAccount() {
        SecondaryAccount account = adapter.getSelectedAccount();
        if (account == null) {
            ToastHelper.show("请选择要切换的小号");
            return;
        }
        // A status of 0 marks an unusable account and is rejected here, before any dialog opens.
        if (account.getStatus() == 0) {
            ToastHelper.show("当前小号不可用");
            return;
        }
        Bundle bundle = SecondaryAccountSwitcherDialog.toBundle(account);
        SecondaryAccountSwitcherDialog dialog = new SecondaryAccountSwitcherDialog();
        dialog.showDialog(getChildFragmentManager(), SecondaryAccountSwitcherDialog.class.getSimpleName(), bundle);

        // Runs only after the user confirms in the dialog, which passes back the account it was
        // given.
        dialog.setOnSwitcherAccountCallback(result -> {
            if (TextHelper.isNotEmpty(result.getUid())) {
                // The uid is stored only when it is non-empty; otherwise any earlier stored value
                // stays.
                PreferencesHelper.getDefault().put("secondary_account_uid", result.getUid());
            }
            // The current secondary account's local data is cleared before the host is told about
            // the logout.
            AccountHelper.getDefault().clearSecondaryAccount();

            // Anti-addiction timing, the floating window and the menu belong to the old session,
            // so they are shut down before the logout callback.
            XTApiManager.with(getActivity()).auth().getAntiAddictionWorker().closeAntiAddictionTask();
            FloatingWindowImpl.with().dismiss();
            XTApiManager.with(getActivity()).menu().dismiss();

            // The host learns of the switch as a normal LOGOUT_SUCCESS; without a registered
            // callback it is not notified.
            XTApiCallbacks.OnLogoutCallbacks callbacks = XTApiManager.with(getActivity()).auth().getOnLogoutCallbacks();
            if (callbacks != null) {
                callbacks.onCallback(ResultCode.LOGOUT_SUCCESS);
            }
            // With auto-login enabled, the auth dialog reopens at once so the user can sign in to
            // the chosen account.
            if (XTApiManager.getOptions().isSwitchAccountAutoLogin()) {
                XTApiManager.with(getActivity()).auth().showAuthDialog();
            }
        });
    }

    /**
     * Shared reload used on start and after add, modify and delete; with no token it only toasts
     * and leaves the list as it was.
     */
    private void getSecondaryAccountList() {
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        loadingDialog.show();
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        ClientRequest.with().post(HostConstants.getSubList, map, new Callback.PrepareCallback<String, ResultBody<Pair<List<SecondaryAccount>, Integer>>>() {
            @Override
            public ResultBody<Pair<List<SecondaryAccount>, Integer>> prepare(String rawResult) throws Throwable {
                LogUtil.i("小号列表：" + rawResult);
                return SecondaryAccount.format(rawResult);
            }

            @Override
            public void onSuccess(ResultBody<Pair<List<SecondaryAccount>, Integer>> result) {
                loadingDialog.dismiss();
                if (result.getCode() == 1) {
                    // Only the list half of the pair is used; the Integer in second is not read
                    // here.
                    List<SecondaryAccount> accountList = result.getData().first;
                    adapter.setDataChanged(SecondaryAccount.formatAccountList(accountList));
                } else {
                    ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastHelper.show("网络异常");
                LogUtil.e(ex.getMessage());
                loadingDialog.dismiss();
            }
        });
    }
}
