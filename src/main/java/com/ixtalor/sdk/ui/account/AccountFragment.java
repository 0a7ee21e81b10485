/*
 * Shows the signed-in account's profile and settings screen, fills it from the locally stored
 * account, and then refreshes it from the server. initView binds the views and wires clicks.
 * initData first draws the cached account, then sends three token-bearing requests: profile,
 * counts of tickets, balance and gifts, and the upload configuration for the object-storage
 * service. A change of avatar runs picker, then storage upload, then the upload callback, then
 * uploadAvatarToService, and the new image appears only after the server accepts the URI. Most
 * rows open a child fragment inside containerView, and that fragment's back callback hides the
 * container again.
 */
package com.ixtalor.sdk.ui.account;

import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.image.ImageManagerImpl;
import com.ixtalor.core.oss.ClientOssService;
import com.ixtalor.core.oss.OSSConfig;
import com.ixtalor.core.oss.OnUploadCallback;
import com.ixtalor.core.provider.ApplicationProvider;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.PreferencesHelper;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.widget.CircleImageView;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.Account;
import com.ixtalor.sdk.data.model.TripleBody;
import com.ixtalor.sdk.ui.auth.TokenExceedAlertDialog;
import com.ixtalor.sdk.ui.common.MsgAlertDialog;
import com.ixtalor.sdk.ui.gift.GiftCenterFragment;
import com.ixtalor.sdk.ui.order.OrderListFragment;
import com.ixtalor.sdk.ui.ticket.TicketListFragment;
import com.ixtalor.sdk.ui.wallet.WalletFragment;

import java.io.File;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AccountFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Overlay host for every sub page opened from onClick: it is VISIBLE while a child fragment is
     * shown and set to GONE by that fragment's back callback.
     */
    private FrameLayout containerView;

    private ImageView change_sub_account;
    private CircleImageView headIcon;

    private TextView nickname, username, sub_account;

    private LinearLayout xt_ll_ticket_over, xt_ll_wallet_over, xt_ll_gift_over;

    private TextView tvTicketCount, tvOverage, tvGiftCount;

    private RelativeLayout xt_ll_order_over;

    private RelativeLayout rlUpdatePassword;

    private RelativeLayout rlBindingPhone;

    private TextView tvIsBindPhone;

    private RelativeLayout rlTrumpetManage;

    private RelativeLayout rlVerified;

    private TextView tvVerifiedFlag;

    private RelativeLayout rlSetLevel2Password;

    private TextView tvIsSetLevel2Password;

    /**
     * Per-account auto-login toggle, persisted in PreferencesHelper under the account id as a
     * string key.
     */
    private Switch swAutoLogin;

    private TextView tvVersionCode;

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_account";
    }

    @Override
    protected void initView(View view) {
        // Views are looked up by resource name rather than by generated id, so each string must
        // match an id in the xt_fragment_account layout.
        containerView = findViewById(view, "account_container");

        username = findViewById(view, "xt_tv_username");
        sub_account = findViewById(view, "xt_tv_sub_account");
        change_sub_account = findViewById(view, "xt_iv_change_sub_account");
        change_sub_account.setOnClickListener(this);
        headIcon = findViewById(view, "xt_iv_head_icon");
        headIcon.setOnClickListener(this);
        nickname = findViewById(view, "xt_tv_nick_name");
        nickname.setOnClickListener(this);

        xt_ll_ticket_over = findViewById(view, "xt_ll_ticket_over");
        xt_ll_ticket_over.setOnClickListener(this);
        tvTicketCount = findViewById(view, "xt_tv_ticket_count");

        xt_ll_wallet_over = findViewById(view, "xt_ll_wallet_over");
        xt_ll_wallet_over.setOnClickListener(this);
        tvOverage = findViewById(view, "xt_tv_overage");

        xt_ll_gift_over = findViewById(view, "xt_ll_gift_over");
        xt_ll_gift_over.setOnClickListener(this);
        tvGiftCount = findViewById(view, "xt_tv_gift_count");

        xt_ll_order_over = findViewById(view, "xt_ll_order_over");
        xt_ll_order_over.setOnClickListener(this);

        rlUpdatePassword = findViewById(view, "xt_rl_update_password");
        rlUpdatePassword.setOnClickListener(this);

        rlBindingPhone = findViewById(view, "xt_rl_binding_phone");
        rlBindingPhone.setOnClickListener(this);
        tvIsBindPhone = findViewById(view, "tv_bind_flag");

        rlTrumpetManage = findViewById(view, "xt_rl_trumpet_manage");
        rlTrumpetManage.setOnClickListener(this);

        rlVerified = findViewById(view, "xt_rl_verified");
        rlVerified.setOnClickListener(this);
        tvVerifiedFlag = findViewById(view, "tv_verified_flag");

        rlSetLevel2Password = findViewById(view, "xt_rl_set_level2_password");
        rlSetLevel2Password.setOnClickListener(this);
        tvIsSetLevel2Password = findViewById(view, "tv_set_level2_password_flag");

        swAutoLogin = findViewById(view, "xt_sw_auto_login");
        // Every toggle writes the boolean under the current account's id; id 42, for example,
        // stores under key "42", the same key setAccountInfo reads back.
        swAutoLogin.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Reads the account at toggle time rather than capturing it, so the key follows
            // whichever account is stored when the switch changes.
            Account account = AccountHelper.getDefault().getAccount();
            int id = account.getId();
            // setAccountInfo calls setChecked, which also fires this listener, so drawing the
            // account writes the displayed value straight back to the same key.
            PreferencesHelper.getDefault().put(String.valueOf(id), isChecked);
        });

        // 获取显示版本号的控件
        tvVersionCode = findViewById(view, "xt_account_tv_version_code");
    }

    @Override
    protected void initData() {
        // 设置版本号
        tvVersionCode.setText("2.1.1");

        Account account = AccountHelper.getDefault().getAccount();
        // With no account or an empty token, no server request is made and the account views keep
        // their layout defaults; the upload callback below is still registered.
        if ((account != null) && (TextHelper.isNotEmpty(account.getToken()))) {
            // Draws the cached copy first so the screen is filled at once; getAccountInfo
            // overwrites it when the server answers.
            setAccountInfo(account);//展示主账号信息

            // The same single-entry map, holding only the token, is handed to both requests.
            HashMap<String, String> params = new HashMap<>();
            params.put("token", account.getToken());
            getAccountInfo(params);//请求服务器获取最新的用户信息
            getDiscountTotalCount(params);//请求服务器获取卡券、余额、礼包数量

            getOssConfig(account.getToken());
        }
        // Registered on the shared storage service on every initData, replacing any earlier
        // callback, so upload results reach this fragment's headIcon.
        setOssUploadCallback();
    }

    /**
     * @description 请求服务器获取信息
     */
    private void getAccountInfo(HashMap<String, String> params) {
        // Parsing runs in prepare via Account.format; onSuccess then branches on the result code.
        ClientRequest.with()
            .post(HostConstants.getUserInfo, params,
                new Callback.PrepareCallback<String, ResultBody<Account>>() {
                    @Override
                    public ResultBody<Account> prepare(String response) throws Throwable {
                        return Account.format(response);
                    }

                    @Override
                    public void onSuccess(ResultBody<Account> result) {
                        // Code 1 redraws every profile view with the server's data; code 1001
                        // opens the token dialog; any other code shows the server message as a
                        // toast.
                        if (result.getCode() == 1) {
                            setAccountInfo(result.getData());
                        } else if (result.getCode() == 1001) {
                            TokenExceedAlertDialog.show(getActivity());
                        } else {
                            ToastHelper.show(result.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        // Network or parse failures are only logged, so the cached values drawn in
                        // initData stay on screen.
                        LogUtil.e(ex.getMessage());
                    }
                });
    }

    /**
     * Refreshes every account-derived view from one Account and is called with both the cached and
     * the server copies; the sub-account label comes from AccountHelper, not from data.
     */
    private void setAccountInfo(Account data) {
        // 设置昵称
        nickname.setText(data.getNickname());

        // 设置用户名
        String userName = data.getUsername();
        username.setText(userName);
        //用户名 长按复制
        username.setOnLongClickListener(v -> {
            TextHelper.plainText(userName, () -> ToastHelper.show("成功复制账号"));
            // Returning false reports the long click as not consumed.
            return false;
        });

        // 设置子账号
        sub_account.setText(AccountHelper.getDefault().getSecondaryAccountNickname());

        // 设置头像
        String portrait = data.getPortrait();
        // An empty or missing portrait URL falls back to the bundled logo drawable instead of
        // leaving the previous image in place.
        if (TextHelper.isNotEmpty(portrait)) {
            ImageManagerImpl.with()
                .bind(headIcon, portrait, ApplicationProvider.getImageDefaultOption());
        }else {
            LogUtil.e("用户未设置头像使用默认头像");
            headIcon.setImageResource(getDrawableId("xt_icon_sdk_logo"));
        }

        setBindMobileResult(data);// 设置绑定手机号结果

        setSecurityCodeResult(data);// 设置二级密码结果

        setRealNameAuthResult(data);//设置实名认证结果

        // Defaults to true, so an account with no stored choice shows auto-login on.
        boolean autoLogin = PreferencesHelper.getDefault().getBoolean(String.valueOf(data.getId()), true);
        swAutoLogin.setChecked(autoLogin);// 设置自动登录
    }

    /**
     * @description 请求服务器获取卡券、余额、礼包数量
     */
    private void getDiscountTotalCount(HashMap<String, String> params) {
        // The response is parsed by hand into a triple of ticket count, balance and gift count, in
        // that order.
        ClientRequest.with()
            .post(HostConstants.getTotal, params,
                new Callback.PrepareCallback<String, ResultBody<TripleBody<Integer, Double, Integer>>>() {
                    @Override
                    public ResultBody<TripleBody<Integer, Double, Integer>> prepare(String response) throws Throwable {
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        // When data is missing or is not a JSON object, only the code and message
                        // are returned, with no triple.
                        if (!jsonObject.has("data") || (jsonObject.optJSONObject("data") == null)) {
                            return ResultBody.create(code, msg);
                        }
                        JSONObject dataJson = jsonObject.optJSONObject("data");
                        // optString yields an empty string for a missing key, and the value is
                        // then passed through BigDecimalHelper.format like any other.
                        String cardtotal = dataJson != null ? dataJson.optString("cardtotal") : "0";
                        String money = dataJson != null ? dataJson.optString("money") : "0";
                        String gifttotal = dataJson != null ? dataJson.optString("gifttotal") : "0";
                        // Ticket and gift totals are narrowed to int and the balance to double;
                        // for example cardtotal "120", money "35.678" and gifttotal "3" give (120,
                        // 35.678, 3).
                        return ResultBody.create(TripleBody.create(BigDecimalHelper.format(cardtotal).intValue(), BigDecimalHelper.format
                            (money).doubleValue(), BigDecimalHelper.format(gifttotal).intValue()), code, msg);
                    }

                    @Override
                    public void onSuccess(ResultBody<TripleBody<Integer, Double, Integer>> result) {

                        // Only code 1 updates the counters, and other codes leave them unchanged
                        // without a toast.
                        if (result.getCode() == 1) {
                            int ticket = result.getData().first;
                            int gift = result.getData().third;

                            // The balance is formatted with scale 2 and RoundingMode.DOWN, so with
                            // the example above the extra digits are truncated, not rounded up.
                            tvOverage.setText(BigDecimalHelper.formatAmount(result.getData().second, 2, true, RoundingMode.DOWN));
                            // Counts above 99 are capped for display: 99 shows "99", while 100 or
                            // the example 120 shows "99+"; the gift counter follows the same rule.
                            tvTicketCount.setText(ticket > 99 ? "99+" : String.valueOf(ticket));
                            tvGiftCount.setText(gift > 99 ? "99+" : String.valueOf(gift));
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        LogUtil.e(ex.getMessage());
                    }
                });
    }

    /**
     * @description 获取OSS Config配置
     */
    private void getOssConfig(String token) {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        ClientRequest.with()
            .post(HostConstants.getOssUploadConfig, params, new Callback.PrepareCallback<String, ResultBody<OSSConfig>>() {
                @Override
                public ResultBody<OSSConfig> prepare(String response) throws Throwable {
                    return OSSConfig.format(response);
                }

                @Override
                public void onSuccess(ResultBody<OSSConfig> result) {
                    // Only a code of 1 replaces the service's config; other codes only show the
                    // server message.
                    if (result.getCode() == 1) {
                        ClientOssService.getService().setConfig(result.getData());
                    } else {
                        ToastHelper.show(result.getMsg());
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // A failed request shows a network-error toast and installs no config.
                    ToastHelper.show("网络异常");
                }
            });
    }

    /**
     * @description 图片上传回调
     */
    private void setOssUploadCallback() {
        ClientOssService.getService().setOnUploadCallback(new OnUploadCallback() {
            @Override
            protected void onSuccess(List<Pair<File, String>> result, List<Pair<File, String>> failure) {
                // Only the successful pairs are turned into URIs; the failure list is not
                // inspected.
                List<String> data = ClientOssService.getService().getFileUris(result);
                // An empty URI list or an empty first URI counts as a failed avatar change, and
                // the server is not called.
                if (data.isEmpty() || TextHelper.isEmpty(data.get(0))) {
                    ToastHelper.show("修改头像失败");
                    return;
                }

                // Only the first URI is used, matching the single picture passed in from the
                // picker.
                uploadAvatarToService(data.get(0));
            }

            @Override
            protected void onFailure(String msg) {
                ToastHelper.show("修改头像失败");
                LogUtil.e(msg);
            }
        });
    }

    /**
     * Tells the server the new portrait URI; the token is read from AccountHelper at call time
     * rather than passed in.
     */
    private void uploadAvatarToService(String uri) {
        HashMap<String, String> params = new HashMap<>();
        params.put("portrait", uri);
        params.put("token", AccountHelper.getDefault().getToken());
        ClientRequest.with()
            .post(HostConstants.uploadPortrait, params, new Callback.PrepareCallback<String, ResultBody<?>>() {
                @Override
                public ResultBody<?> prepare(String response) throws Throwable {
                    return ResultBody.format(response);
                }

                @Override
                public void onSuccess(ResultBody<?> result) {
                    // headIcon is rebound to the uploaded URI only after the server accepts it, so
                    // a rejected update leaves the old avatar showing.
                    if (result.getCode() == 1) {
                        LogUtil.e("头像回传服务器成功");
                        ImageManagerImpl.with()
                            .bind(headIcon, uri, ApplicationProvider.getImageDefaultOption());
                    } else {
                        ToastHelper.show(result.getMsg());
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // On a network error the file is already in storage but the profile is not
                    // updated, and the user sees the failure toast.
                    ToastHelper.show("修改头像失败");
                }
            });
    }

    @Override
    public void onClick(View v) {
        // Views are matched by comparing ids against each bound field in turn; the first match
        // wins, and an unmatched view does nothing.
        if (v.getId() == change_sub_account.getId()) {//切换主账号
            // Logout runs only when the dialog is confirmed; cancelling leaves the session
            // untouched.
            new MsgAlertDialog.Builder()
                .setTitle("切换账号")
                .setMessage("是否退出当前账号")
                .setOnConfirmListener(v1 -> XTApiManager.with(getActivity()).auth().logout())
                .show(getFragmentManager());
        } else if (v.getId() == nickname.getId()) {//修改昵称
            ModifyNickNameDialog dialog = new ModifyNickNameDialog();
            dialog.showDialog(getChildFragmentManager(), ModifyNickNameDialog.class.getSimpleName());
            // The new nickname is written to the label from the dialog's result; no profile
            // request is sent from here.
            dialog.setOnCompletedCallback(result -> nickname.setText(result));
        } else if (v.getId() == headIcon.getId()) {//修改头像
            XTApiManager.with(getActivity())
                .pictureSelector()
                .show(getActivity(), result -> {
                    // The picked files go to the shared storage service; the result returns
                    // through the callback from setOssUploadCallback, not here.
                    ClientOssService.getService().asyncTask(result);
                });
        } else if (v.getId() == xt_ll_ticket_over.getId()) {
            // Every sub page follows the same order: clear the container, make it visible, replace
            // the child fragment, then register a back callback that clears and hides it.
            containerView.removeAllViews();
            containerView.setVisibility(View.VISIBLE);
            TicketListFragment fragment = new TicketListFragment();
            // commit() is asynchronous, so the fragment is attached later; the back callback is
            // set on the instance before that happens.
            getChildFragmentManager()
                .beginTransaction()
                .replace(containerView.getId(), fragment)
                .commit();
            fragment.setOnBackCallback(() -> {
                containerView.removeAllViews();
                containerView.setVisibility(View.GONE);
            });
        } else if (v.getId() == xt_ll_wallet_over.getId()) {
            containerView.removeAllViews();
            containerView.setVisibility(View.VISIBLE);
            WalletFragment fragment = new WalletFragment();
            getChildFragmentManager()
                .beginTransaction()
                .replace(containerView.getId(), fragment)
                .commit();
            fragment.setOnBackCallback(() -> {
                containerView.removeAllViews();
                containerView.setVisibility(View.GONE);
            });
        } else if (v.getId() == xt_ll_gift_over.getId()) {
            containerView.removeAllViews();
            containerView.setVisibility(View.VISIBLE);
            GiftCenterFragment fragment = new GiftCenterFragment();
            getChildFragmentManager()
                .beginTransaction()
                .replace(containerView.getId(), fragment)
                .commit();
            fragment.setOnBackCallback(() -> {
                containerView.removeAllViews();
                containerView.setVisibility(View.GONE);
            });
        } else if (v.getId() == xt_ll_order_over.getId()) {
            containerView.removeAllViews();
            containerView.setVisibility(View.VISIBLE);
            OrderListFragment fragment = new OrderListFragment();
            getChildFragmentManager()
                .beginTransaction()
                .replace(containerView.getId(), fragment)
                .commit();
            fragment.setOnBackCallback(() -> {
                containerView.removeAllViews();
                containerView.setVisibility(View.GONE);
            });
        } else if (v.getId() == rlUpdatePassword.getId()) {
            containerView.removeAllViews();
            containerView.setVisibility(View.VISIBLE);
            ModifyPasswordFragment fragment = new ModifyPasswordFragment();
            getChildFragmentManager()
                .beginTransaction()
                .replace(containerView.getId(), fragment)
                .commit();
            fragment.setOnBackCallback(() -> {
                containerView.removeAllViews();
                containerView.setVisibility(View.GONE);
            });
        } else if (v.getId() == rlBindingPhone.getId()) {
            containerView.removeAllViews();
            containerView.setVisibility(View.VISIBLE);
            BindMobileFragment fragment = new BindMobileFragment();
            getChildFragmentManager()
                .beginTransaction()
                .replace(containerView.getId(),
                    fragment)
                .commit();
            fragment.setOnBackCallback(() -> {
                containerView.removeAllViews();
                containerView.setVisibility(View.GONE);
                // After binding, the row is redrawn from the locally stored account, so it depends
                // on the child page having updated AccountHelper.
                setBindMobileResult(AccountHelper.getDefault().getAccount());
            });
        } else if (v.getId() == rlTrumpetManage.getId()) {
            containerView.removeAllViews();
            containerView.setVisibility(View.VISIBLE);
            SecondaryAccountListFragment fragment = new SecondaryAccountListFragment();
            getChildFragmentManager()
                .beginTransaction()
                .replace(containerView.getId(), fragment)
                .commit();
            fragment.setOnBackCallback(() -> {
                containerView.removeAllViews();
                containerView.setVisibility(View.GONE);
                // Refreshes the sub-account label on return, since the list page may have changed
                // the selected secondary account.
                sub_account.setText(AccountHelper.getDefault().getSecondaryAccountNickname());
            });
        } else if (v.getId() == rlVerified.getId()) {
            containerView.removeAllViews();
            containerView.setVisibility(View.VISIBLE);
            RealNameAuthFragment fragment = new RealNameAuthFragment();
            getChildFragmentManager()
                .beginTransaction()
                .replace(containerView.getId(), fragment)
                .commit();
            fragment.setOnBackCallback(() -> {
                containerView.removeAllViews();
                containerView.setVisibility(View.GONE);
                // Redraws the verification row from the stored account on return, as the
                // bind-phone row does.
                setRealNameAuthResult(AccountHelper.getDefault().getAccount());
            });
        } else if (v.getId() == rlSetLevel2Password.getId()) {
            // 检查是否绑定手机号
            boolean hasMobile = AccountHelper.getDefault().hasMobile();
            // Setting the second-level password requires a bound mobile; without one a toast is
            // shown and no sub page opens.
            if (!hasMobile) {
                ToastHelper.show("请先绑定手机号");
                return;
            }
            containerView.removeAllViews();
            containerView.setVisibility(View.VISIBLE);
            SettingSecurityCodeFragment fragment = new SettingSecurityCodeFragment();
            getChildFragmentManager()
                .beginTransaction()
                .replace(containerView.getId(), fragment)
                .commit();
            // A plain back only hides the container; the password row is redrawn only through the
            // change callback below.
            fragment.setOnBackCallback(() -> {
                containerView.removeAllViews();
                containerView.setVisibility(View.GONE);
            });
            // When the security code changes, the container is hidden and the row is redrawn from
            // the stored account.
            fragment.setOnSecurityCodeChangedCallback(() -> {
                containerView.removeAllViews();
                containerView.setVisibility(View.GONE);

                Account account = AccountHelper.getDefault().getAccount();
                setSecurityCodeResult(account);
            });
        }
    }

    /**
     * @description 设置绑定手机号结果
     */
    private void setBindMobileResult(Account account) {
        // A null account counts as not bound; a bound account gets the normal colour and an
        // unbound one the theme colour.
        boolean isBindMobile = (account != null) && account.hasMobile();
        tvIsBindPhone.setText(isBindMobile ? "已绑定" : "未绑定");
        tvIsBindPhone.setTextColor(
            ResHelper.getColor(getActivity(), isBindMobile ? "xt_color_login_normal"
                : "xt_color_theme"));
    }

    /**
     * @description 设置实名认证结果
     */
    private void setRealNameAuthResult(Account account) {
        //设置实名认证结果
        boolean isRealNameAuth =
            (account != null) && account.isRealNameAuth();
        tvVerifiedFlag.setText(isRealNameAuth ? "已填写" : "去填写");
        tvVerifiedFlag.setTextColor(
            ResHelper.getColor(getActivity(), isRealNameAuth ? "xt_color_login_normal"
                : "xt_color_theme"));
    }

    /**
     * @description 设置二级密码结果
     */
    private void setSecurityCodeResult(Account account) {
        // A null account counts as having no security code, matching the other two status rows.
        boolean isSetSecurityCode = account != null && account.hasSecurityCode();
        tvIsSetLevel2Password.setText(isSetSecurityCode ? "已设置" : "未设置");
        tvIsSetLevel2Password.setTextColor(
            ResHelper.getColor(getActivity(), isSetSecurityCode ?
                "xt_color_login_normal" : "xt_color_theme"));
    }
}
