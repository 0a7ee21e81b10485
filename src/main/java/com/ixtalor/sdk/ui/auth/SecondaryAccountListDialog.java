/*
 * Lists the user's secondary accounts and lets them log in with one, add another or switch
 * account, reporting each choice to an OnSecondaryAccountListCallback before closing. Arguments
 * from toBundle carry the list and a first-play flag. initData fills the adapter and, when the
 * flag is 0, schedules the tips popup. The adapter sends default-account changes to
 * setDefaultAccount, which posts them and updates the adapter only on a code of 1. Tapping the
 * tips label or the popup's close button posts a login-layer status update with the stored token,
 * and popWnd, the one popup, is closed with the view.
 */
package com.ixtalor.sdk.ui.auth;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.SecondaryAccount;
import com.ixtalor.sdk.ui.auth.adapter.SecondaryAccountAdapter;
import com.ixtalor.sdk.ui.auth.callback.OnSecondaryAccountListCallback;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecondaryAccountListDialog extends BaseDialogFragment {
    private static final String EXTRA_FIRST_USER_PLAY = "first_user_play";
    private static final String EXTRA_SECONDARY_ACCOUNT_LIST = "secondary_account_list";
    private TextView tvTips, tvSubmit, addSubAccount;
    private LoadingDialogWrapper loadingDialog;
    /**
     * Created with the fragment, so the ListView set up in initView and the data loaded in
     * initData share one instance.
     */
    private final SecondaryAccountAdapter adapter = new SecondaryAccountAdapter();
    /**
     * May be null, and every use checks for that. It is not kept in the arguments, so a recreated
     * dialog has none, and its buttons then only close it.
     */
    private OnSecondaryAccountListCallback callback;
    /**
     * The tips popup currently shown, or null before the first one.
     */
    private PopupWindow popWnd;

    /**
     * The list is copied into an ArrayList because Bundle needs that type; firstUserPlay equal to
     * 0 makes the tips popup show on open.
     */
    public static Bundle toBundle(List<SecondaryAccount> accounts, int firstUserPlay) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_FIRST_USER_PLAY, firstUserPlay);
        bundle.putParcelableArrayList(EXTRA_SECONDARY_ACCOUNT_LIST, new ArrayList<>(accounts));
        return bundle;
    }

    public void setCallback(OnSecondaryAccountListCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_secondary_account_list";
    }

    @Override
    protected void initView(View view) {
        // Outside touches and the back key are ignored, so only the cancel, submit and add buttons
        // close the dialog.
        setCancelable(false);
        this.loadingDialog = LoadingDialogWrapper.create(getActivity());
        addSubAccount = findViewById(view, "xt_tv_add_account");

        ListView listView = findViewById(view, "xt_list_view");
        listView.setAdapter(adapter);
        tvSubmit = findViewById(view, "xt_tv_submit");

        // Cancel reports onSwitcherAccount and then closes.
        findViewById(view, "xt_tv_cancel").setOnClickListener(v -> {
            if (null != callback)
                callback.onSwitcherAccount();
            dismissAllowingStateLoss();
        });
        tvTips = findViewById(view, "xt_tv_tips");
        // Shows the popup anew and posts the status update on every tap.
        tvTips.setOnClickListener(v -> {
            showPopWind(v);
            setSecondaryAccountStatus();
        });
    }

    @Override
    protected void initData() {
        Bundle bundle = Bundle.EMPTY;
        if (getArguments() != null) {
            bundle = getArguments();
        }
        // A missing flag reads as 0, so the tips appear by default, even when no arguments were
        // set. If getView() is still null, no popup is scheduled.
        showTipsWindow(getView(), bundle.getInt(EXTRA_FIRST_USER_PLAY, 0) == 0);

        // Null when the arguments lack the list, and it is passed on to formatAccountList as it
        // is.
        List<SecondaryAccount> accounts = bundle.getParcelableArrayList(EXTRA_SECONDARY_ACCOUNT_LIST);
        adapter.setDataChanged(SecondaryAccount.formatAccountList(accounts));
        // The adapter calls back here when the user changes an account's default setting.
        adapter.setOnSetDefaultAccountCallback(account -> setDefaultAccount(account));

        tvSubmit.setOnClickListener(v -> {
            // Submit needs a selection from the adapter and passes on only that account's uid.
            if (adapter.getSelectedAccount() == null) {
                ToastHelper.show("请选择要登录的小号");
                return;
            }
            SecondaryAccount account = adapter.getSelectedAccount();
            if (null != callback)
                callback.onLoginSecondaryAccount(account.getUid());
            dismissAllowingStateLoss();
        });

        // Reports onAddSecondaryAccount and closes, leaving the next step to the callback.
        addSubAccount.setOnClickListener(v -> {
            if (null != callback)
                callback.onAddSecondaryAccount();
            dismissAllowingStateLoss();
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshWindowSize();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshWindowSize();
    }

    @Override
    public void onDestroyView() {
        // The tips popup closes with the dialog.
        if (popWnd != null) {
            popWnd.dismiss();
        }
        super.onDestroyView();
    }

    private void refreshWindowSize() {
        if (getActivity().getWindow() == null) {
            return;
        }
        // Same sizing rule as the other auth dialogs: in portrait a 1080 px screen gives 810 px,
        // and the height wraps its content.
        double scale = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 0.75 : 0.5;
        int width = BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), scale).intValue();
        setDialogWidthAndHeight(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void showTipsWindow(View view, boolean isShowTips) {
        if (view == null || !isShowTips)
            return;
        // The 300 ms delay lets the layout run first, because showPopWind sizes the popup from the
        // anchor parent's width, which is 0 until that parent is laid out.
        view.postDelayed(() -> showPopWind(tvTips), 300);
    }

    /**
     * Inflates the tips layout by resource name and anchors it below v. The anchor's parent must
     * be a LinearLayout, or the cast below throws.
     */
    private void showPopWind(View v) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        int res = ResHelper.getLayout(getActivity(), "xt_popwind_small_tips");
        View view = inflater.inflate(res, null);
        ImageView ivClose = findViewById(view, "xt_iv_close");
        LinearLayout anchorParent = (LinearLayout) v.getParent();
        // Each call closes the one still showing and makes a new PopupWindow, so popWnd holds the
        // only one and the close button dismisses it.
        if (popWnd != null) {
            popWnd.dismiss();
        }
        popWnd = new PopupWindow(getActivity());
        popWnd.setContentView(view);
        popWnd.setOutsideTouchable(false);

        // The popup takes 65% of the parent's width, so a 600 px parent gives 390.
        int popupWidth = (int) (anchorParent.getWidth() * 0.65);
        popWnd.setWidth(popupWidth);
        popWnd.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popWnd.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Offsets are in pixels: 240 to the left and 25 up from the drop-down position.
        popWnd.showAsDropDown(v, -240, -25);

        // Closing the popup also posts the status update, just as tapping the tips label does.
        ivClose.setOnClickListener(v1 -> {
            setSecondaryAccountStatus();
            if (popWnd != null) {
                popWnd.dismiss();
            }
        });
    }

    /**
     * Sends the update without waiting; the result is only logged, and nothing is sent when no
     * token is stored.
     */
    private void setSecondaryAccountStatus() {
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        ClientRequest.with().post(HostConstants.loginLayer, map, new Callback.PrepareCallback<String, ResultBody<String>>() {
            @Override
            public ResultBody<String> prepare(String rawResult) throws Throwable {
                return ResultBody.format(rawResult);
            }

            @Override
            public void onSuccess(ResultBody<String> result) {
                if (result.getCode() == 1) {
                    LogUtil.e("LoginLayer update success!");
                } else {
                    LogUtil.e("LoginLayer update failure!" + result.getMsg());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.e(ex.getMessage());
            }
        });
    }

    /**
     * Shows the loading dialog first; both outcomes hide it.
     */
    private void setDefaultAccount(SecondaryAccount account) {
        loadingDialog.show();
        String token = AccountHelper.getDefault().getToken();
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        map.put("id", String.valueOf(account.getId()));
        // Sends the account's current getIsDefault value as is_all, and on success the adapter is
        // given the same value.
        map.put("is_all", String.valueOf(account.getIsDefault()));
        ClientRequest.with().post(HostConstants.userPlayTransfer, map, new Callback.PrepareCallback<String, ResultBody<String>>() {
            @Override
            public ResultBody<String> prepare(String rawResult) throws Throwable {
                return ResultBody.format(rawResult);
            }

            @Override
            public void onSuccess(ResultBody<String> result) {
                loadingDialog.dismiss();
                // Only code 1 changes the adapter; any other code leaves the list as it was and
                // shows the server's message.
                if (result.getCode() == 1) {
                    adapter.setDefaultSecondaryAccount(account, account.getIsDefault());
                } else {
                    ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastHelper.show("网络异常");
                loadingDialog.dismiss();
            }
        });
    }
}
