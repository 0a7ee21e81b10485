/*
 * Form for applying for a game rebate. The game comes from the fragment arguments packed by
 * toBundle. The user picks a secondary account from a server list and a recharge start date, and
 * each pick re-queries the recharged amount once both are set. Submission checks the fields
 * against the state in currentSelectedAccount, gameStartRechargeDate and gameRechargeAmount, then
 * posts. On success, the completion dialog's OK runs onBackCallback. An account must be chosen
 * before the date picker opens.
 */
package com.ixtalor.sdk.ui.rebate;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.DateHelper;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.GameActivityList;
import com.ixtalor.sdk.data.model.SecondaryAccount;
import com.ixtalor.sdk.ui.common.AccountSelectorDialog;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;
import com.ixtalor.sdk.ui.common.TimeSelectorDialog;

import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RebateApplyFragment extends BaseFragment {

    private static final String EXTRA_REBATE_APPLY = "rebate_apply";
    /**
     * Runs from both the toolbar navigation and the completion dialog's OK; it may be null.
     */
    private Runnable onBackCallback;
    private LoadingDialogWrapper loadingDialog;

    private TextView gameNameView;
    private TextView gameAccountView;
    private TextView rechargeAmountView;
    private EditText gameServiceEditView;
    private EditText gameRoleNameEditView;
    private EditText gameRoleIdEditView;
    private TextView rechargeStartTimeView;
    private EditText propsEditView;
    private TextView propsCountView;
    private EditText noteEditView;
    private TextView descriptionView;

    /**
     * Read from arguments in initData; it stays null when no game was passed.
     */
    private GameActivityList gameBody;
    private SecondaryAccount currentSelectedAccount;
    /**
     * Stays null until a recharge amount query succeeds. It is set to 0 when the server returns a
     * non-1 code or the query fails on the network, so an amount of another account or date is
     * never submitted.
     */
    private Number gameRechargeAmount;
    /**
     * Holds seconds since the epoch; 0 means no date has been picked yet, and both the amount
     * query and submit treat it so.
     */
    private long gameStartRechargeDate = 0;

    /**
     * Pairs with initData, which reads the same key back.
     */
    public static Bundle toBundle(GameActivityList data) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_REBATE_APPLY, data);
        return bundle;
    }

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_rebate_apply";
    }

    @Override
    protected void initView(View view) {
        view.setBackgroundColor(Color.WHITE);
        loadingDialog = LoadingDialogWrapper.create(getActivity());

        MaterialToolBar toolBar = findViewById(view, "rebate_apply_toolbar");
        toolBar.setTitle("返利申请");
        toolBar.setTitleSize(16);
        toolBar.setNavigationOnClickListener(v -> setOnBackStack());

        gameNameView = findViewById(view, "rebate_apply_game_name_edit");
        gameAccountView = findViewById(view, "rebate_apply_game_account_selector");
        gameServiceEditView = findViewById(view, "rebate_apply_game_service_edit");
        gameRoleNameEditView = findViewById(view, "rebate_apply_game_role_name_edit");
        gameRoleIdEditView = findViewById(view, "rebate_apply_game_role_id_edit");
        rechargeStartTimeView = findViewById(view, "rebate_apply_recharge_start_time");
        rechargeAmountView = findViewById(view, "rebate_apply_recharge_amount_edit");
        propsEditView = findViewById(view, "rebate_apply_props_edit");
        propsCountView = findViewById(view, "rebate_apply_props_edit_count");
        noteEditView = findViewById(view, "rebate_apply_note_edit");
        descriptionView = findViewById(view, "rebate_apply_description");

        ViewHelper.setSingleClick(gameAccountView, v -> {
            getCurrentGameAccountList();
        });
        ViewHelper.setSingleClick(rechargeStartTimeView, v -> {
            showTimeSelectorDialog();
        });
        ViewHelper.setOnAfterTextChangedListener(propsEditView, result -> {
            // Shows the current length against 200, e.g. 37 characters gives "37/200".
            propsCountView.setText(String.format("%s/200", result.length()));
        });
        ViewHelper.setSingleClick(findViewById(view, "rebate_apply_submit"), v -> {
            submitRebateApply();
        });
    }

    @Override
    protected void initData() {
        descriptionView.setText(getRebateApplyDescription());
        // The Bundle.EMPTY fallback makes missing arguments yield a null game instead of calling
        // getParcelable on null.
        GameActivityList data = (getArguments() != null ? getArguments() : Bundle.EMPTY).getParcelable(EXTRA_REBATE_APPLY);
        gameBody = data;
        if (data == null) return;
        gameNameView.setText(data.getGameName());
    }

    /**
     * Joins the string array with newlines between items and none at the end, e.g. ["a","b","c"]
     * gives "a\nb\nc". The builder capacity is only a size hint.
     */
    public String getRebateApplyDescription() {
        String[] descriptions = ResHelper.getStringArray(getActivity(), "xt_rebate_apply_description");
        StringBuilder builder = new StringBuilder(descriptions.length);
        for (int i = 0; i < descriptions.length; i++) {
            builder.append(descriptions[i]);
            if (i != descriptions.length - 1) {
                builder.append("\n");
            }
        }
        return builder.toString();
    }

    /**
     * Fetches the secondary accounts for this game. The loading dialog opened here is dismissed in
     * both onSuccess and onError.
     */
    private void getCurrentGameAccountList() {
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)){
            ToastHelper.show("请先登录!");
            return;
        }
        String gameId = String.valueOf(gameBody.getGameId());
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("game_id", gameId);
        loadingDialog.show();
        ClientRequest.with().post(HostConstants.getSubList, params, new Callback.PrepareCallback<String, ResultBody<Pair<List<SecondaryAccount>, Integer>>>() {
            @Override
            public ResultBody<Pair<List<SecondaryAccount>, Integer>> prepare(String result) throws Throwable {
                return SecondaryAccount.format(result);
            }

            @Override
            public void onSuccess(ResultBody<Pair<List<SecondaryAccount>, Integer>> result) {
                loadingDialog.dismiss();
                LogUtil.e(result.getMsg());
                if (result.getCode() == 1) {
                    // Only the list half of the pair is used; the Integer is ignored.
                    showGameAccountListDialog(result.getData().first);
                } else {
                    ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastHelper.show("网络异常");
                loadingDialog.dismiss();
                LogUtil.e(ex.getMessage());
            }
        });
    }

    private void showGameAccountListDialog(List<SecondaryAccount> data) {
        String tag = AccountSelectorDialog.class.getSimpleName();
        Bundle bundle = AccountSelectorDialog.toBundle(data);
        AccountSelectorDialog dialog = new AccountSelectorDialog();
        dialog.showDialog(getChildFragmentManager(), tag, bundle);
        dialog.setOnCallback(result -> {
            // A null selection only toasts, so any earlier account and its amount stay in place.
            if (result == null) {
                ToastHelper.show("请选择充值小号");
                return;
            }
            currentSelectedAccount = result;
            gameAccountView.setText(result.getNickname());
            // Changing the account re-queries the amount with the already picked date, if any.
            refreshGameAccountRechargeAmount();
        });
    }

    private void showTimeSelectorDialog() {
        if (currentSelectedAccount == null) {
            ToastHelper.show("请先选择小号!");
            return;
        }
        TimeSelectorDialog.getDefault(getChildFragmentManager(), "充值起始时间").setOnCompletedCallbacks(date -> {
            Date pickedDate = DateHelper.findDateByTimestamp(date);
            // A null date becomes 0, which leaves gameStartRechargeDate unset in effect, so no
            // query runs and submit rejects the form.
            long currentTime = pickedDate != null ? pickedDate.getTime() : 0;
            String currentTimeText = DateHelper.formatDate(currentTime, "yyyy-MM-dd");
            rechargeStartTimeView.setText(currentTimeText);
            // Milliseconds become whole seconds for the server, e.g. 86400000 becomes 86400.
            gameStartRechargeDate = currentTime / 1000L;
            refreshGameAccountRechargeAmount();
        });
    }

    private void refreshGameAccountRechargeAmount() {
        String uid = currentSelectedAccount != null ? currentSelectedAccount.getUid() : "";
        // Without both a uid and a date, nothing is sent and gameRechargeAmount keeps its previous
        // value.
        if (TextHelper.isNotEmpty(uid) && gameStartRechargeDate > 0) {
            Map<String, String> params = new HashMap<>();
            params.put("uid", uid);
            params.put("id", String.valueOf(gameBody.getId()));
            params.put("token", AccountHelper.getDefault().getToken());
            params.put("game_id", String.valueOf(gameBody.getGameId()));
            params.put("starttime", String.valueOf(gameStartRechargeDate));
            ClientRequest.with().post(HostConstants.getGameAccountRechargeAmount, params, new Callback.PrepareCallback<String, ResultBody<String>>() {
                @Override
                public ResultBody<String> prepare(String result) throws Throwable {
                    JSONObject object = new JSONObject(result);
                    int code = object.optInt("code");
                    String msg = object.optString("msg");
                    // money is read as a string. A response without a data object yields a body
                    // with no data.
                    if (!object.has("data") || object.optJSONObject("data") == null) {
                        return ResultBody.create(code, msg);
                    } else {
                        String money = object.optJSONObject("data").optString("money");
                        return ResultBody.create(money, code, msg);
                    }
                }

                @Override
                public void onSuccess(ResultBody<String> result) {
                    if (result.getCode() == 1) {
                        Number number = BigDecimalHelper.format(result.getData());
                        // The display asks for two places rounding down, while the unrounded
                        // number is kept for submission.
                        rechargeAmountView.setText(BigDecimalHelper.formatAmount(number, 2, RoundingMode.DOWN));
                        gameRechargeAmount = number;
                    } else {
                        // The shown text is not cleared here, so it can still show an older amount
                        // while the stored value is 0 and submit refuses.
                        gameRechargeAmount = 0;
                        ToastHelper.show(result.getMsg());
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    gameRechargeAmount = 0;
                    ToastHelper.show("网络异常!");
                    LogUtil.e(ex.getMessage());
                }
            });
        }
    }

    /**
     * The checks run in order: account, server, role name, role ID, start date, amount. The first
     * failure toasts and returns before the loading dialog opens. Props and note are optional and
     * may be sent empty.
     */
    private void submitRebateApply() {
        String token = AccountHelper.getDefault().getToken();
        String gameId = String.valueOf(gameBody.getGameId());
        if (currentSelectedAccount == null || TextHelper.isEmpty(currentSelectedAccount.getUid())) {
            ToastHelper.show("请选择充值小号");
            return;
        }
        String gameService = TextHelper.getEditText(gameServiceEditView).replaceAll(" +", "");
        if (TextHelper.isEmpty(gameService)) {
            ToastHelper.show("请正确填写充值所在区服");
            return;
        }
        String gameRoleName = TextHelper.getEditText(gameRoleNameEditView).replaceAll(" +", "");
        if (TextHelper.isEmpty(gameRoleName)) {
            ToastHelper.show("请输入游戏内角色名称");
            return;
        }
        String roleId = TextHelper.getEditText(gameRoleIdEditView).replaceAll(" +", "");
        if (TextHelper.isEmpty(roleId)) {
            ToastHelper.show("请输入游戏内角色专属ID");
            return;
        }
        String startRechargeDate;
        if (gameStartRechargeDate <= 0) {
            ToastHelper.show("请选择起始时间");
            return;
        } else {
            startRechargeDate = String.valueOf(gameStartRechargeDate);
        }
        String rechargeAmount;
        // null means no successful query yet; a zero or negative amount from the server is
        // rejected the same way.
        if (gameRechargeAmount == null || gameRechargeAmount.doubleValue() <= 0) {
            ToastHelper.show("充值金额不能为0");
            return;
        } else {
            // This uses Java's double formatting, so 100 is sent as "100.0" and 12.5 as "12.5".
            rechargeAmount = String.valueOf(gameRechargeAmount.doubleValue());
        }
        String props = TextHelper.getEditText(propsEditView).replaceAll(" +", "");
        String note = TextHelper.getEditText(noteEditView).replaceAll(" +", "");

        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("uid", currentSelectedAccount.getUid());
        params.put("game_server", gameService);
        params.put("role_id", roleId);
        params.put("role_name", gameRoleName);
        params.put("recharge_money", rechargeAmount);
        params.put("game_id", gameId);
        // bt_status is always "1". bt_id comes from gameBody.getId() while game_id comes from
        // getGameId(), two different identifiers.
        params.put("bt_status", "1");
        params.put("apply_prop", props);
        params.put("remarks", note);
        params.put("bt_id", String.valueOf(gameBody.getId()));
        params.put("starttime", startRechargeDate);
        loadingDialog.show();
        ClientRequest.with().post(HostConstants.rebateApply, params, new Callback.PrepareCallback<String, ResultBody<?>>() {
            @Override
            public ResultBody<?> prepare(String result) throws Throwable {
                // Only code and msg of the response are used.
                return ResultBody.format(result);
            }

            @Override
            public void onSuccess(ResultBody<?> result) {
                loadingDialog.dismiss();
                if (result.getCode() == 1) {
                    showApplySuccessDialog();
                } else {
                    ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                loadingDialog.dismiss();
                // Network errors here are only logged, with no toast, and the form stays filled.
                LogUtil.e(ex.getMessage());
            }
        });
    }

    private void showApplySuccessDialog() {
        RebateApplyCompletedDialog dialog = new RebateApplyCompletedDialog();
        String tag = RebateApplyCompletedDialog.class.getSimpleName();
        dialog.showDialog(getChildFragmentManager(), tag);
        // The completion dialog's OK leads back through onBackCallback.
        dialog.setOnCallback(this::setOnBackStack);
    }

    /**
     * With no callback registered, both the toolbar back button and the completion OK do nothing
     * here.
     */
    private void setOnBackStack() {
        if (onBackCallback != null) {
            onBackCallback.run();
        }
    }
}
