/*
 * Runs the confirmation page for buying an in-game item. It reads GameOrderParams from the
 * launching Intent and asks the server for a prepaid order. It then loads vouchers and coupons,
 * and lets the player combine them with the app discount and account balance before paying any
 * remainder through a third-party method. The shared map payMethodMerged holds one OrderPayMerged
 * per pay code. The chain updatePayPriceVoucher, updatePayPriceCoupon, updatePayPriceDiscount,
 * updatePayPriceOrder rebuilds that map in this order, so each step sees the amounts the earlier
 * steps stored. The finished map is serialized into the pay request, and each pay result path
 * clears it and closes the page.
 */
package com.ixtalor.sdk.ui.goods;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtalor.core.base.BaseActivity;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.image.ImageManagerImpl;
import com.ixtalor.core.provider.ApplicationProvider;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.KeyValue;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.WaterMarkHelper;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.sdk.AuthResult;
import com.ixtalor.sdk.ResultCode;
import com.ixtalor.sdk.XTApiCallbacks;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.Account;
import com.ixtalor.sdk.data.model.GameOrderParams;
import com.ixtalor.sdk.data.model.GamePropOrder;
import com.ixtalor.sdk.data.model.GameRechargeUseCoupon;
import com.ixtalor.sdk.data.model.GameRechargeUseVoucher;
import com.ixtalor.sdk.data.model.OrderPayMerged;
import com.ixtalor.sdk.data.model.OrderPayUrl;
import com.ixtalor.sdk.data.model.PayMethodOptions;
import com.ixtalor.sdk.factory.PaymentFactory;
import com.ixtalor.sdk.ui.addiction.AntiAddictionAction;
import com.ixtalor.sdk.ui.addiction.IAntiAddictionAction;
import com.ixtalor.sdk.ui.auth.TokenExceedAlertDialog;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;
import com.ixtalor.sdk.ui.common.MsgAlertDialog;
import com.ixtalor.sdk.ui.goods.adapter.OrderPayCouponAdapter;
import com.ixtalor.sdk.ui.goods.adapter.OrderPayVoucherAdapter;
import com.ixtalor.sdk.ui.payment.OnPayResultCallback;
import com.ixtalor.sdk.ui.payment.PayCompletedAlertDialog;
import com.ixtalor.sdk.ui.payment.PayMethodSelectorDialog;
import com.ixtalor.sdk.ui.payment.PayResultDispatcher;
import com.ixtalor.sdk.ui.payment.ScanQRCodePayDialog;
import com.ixtalor.sdk.ui.payment.SecurityPayCodeDialog;
import com.ixtalor.sdk.ui.payment.WebPayActivity;
import com.ixtalor.sdk.ui.realname.IRealNameAuthAction;
import com.ixtalor.sdk.ui.realname.OnRealNameAuthCallback;
import com.ixtalor.sdk.ui.realname.RealNameAuthAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnRealNameAuthCallback so the real-name dialogs opened from here report back to this
 * page. Implements OnPayResultCallback so the page can register with PayResultDispatcher in
 * initData and unregister in onDestroy.
 */
public class GamePropsBuyActivity extends BaseActivity implements OnRealNameAuthCallback, OnPayResultCallback {
    /**
     * 代金券支付
     */
    private static final String KEY_VOUCHER_PAY = "balancepay";
    /**
     * 余额支付
     */
    private static final String KEY_MONEY_PAY = "moneypay";
    /**
     * 优惠券
     */
    private static final String KEY_COUPON_PAY = "couponpay";
    /**
     * 折扣支付
     */
    private static final String KEY_DISCOUNT_PAY = "discountpay";

    /**
     * Drives the real-name dialog when order creation is refused. Its callback is set to this page
     * in initData.
     */
    private final IRealNameAuthAction iRealNameAuthAction = new RealNameAuthAction();
    /**
     * Shows the anti-addiction and online-timeout dialogs on the paths that end in
     * showAntiAddictionAlertDialog or showOnlineTimeOut.
     */
    private final IAntiAddictionAction iAntiAddictionAction = new AntiAddictionAction();

    /**
     * The selection state lives in the two adapters. Price updates always read getSelected from
     * them, so the adapters, not fields on this page, decide which voucher and coupon are applied.
     */
    private final OrderPayVoucherAdapter voucherAdapter = new OrderPayVoucherAdapter();
    private final OrderPayCouponAdapter couponAdapter = new OrderPayCouponAdapter();
    /**
     * Holds one entry per pay code, and each entry carries a string amount. Putting a code that is
     * already present replaces its entry, so each method is counted once whenever the entries are
     * summed.
     */
    private final ConcurrentHashMap<String, OrderPayMerged> payMethodMerged = new ConcurrentHashMap<>();
    /**
     * One dialog instance is reused for every refusal. Each show path first dismisses it if
     * visible, so it is never added twice.
     */
    private final OrderCreateFailureDialog createFailureDialog = new OrderCreateFailureDialog();

    /**
     * Both lists are copied from the created order and handed to PayMethodSelectorDialog when a
     * remainder has to be paid by a third-party method.
     */
    private final List<PayMethodOptions.PayList> payList = new ArrayList<>();
    private final List<PayMethodOptions.PayList> payExtendList = new ArrayList<>();

    /**
     * Set from the Intent extras in initData. Supplies the cp number, names, description and
     * product price sent when the order is created.
     */
    private GameOrderParams orderInfo;
    private LoadingDialogWrapper loadingDialog;

    private RelativeLayout layoutVoucherPay;
    private RelativeLayout layoutCouponPay;
    private RelativeLayout layoutDiscountPay;
    private RelativeLayout layoutOverPay;

    private TextView tvWelfareCoin;
    private TextView tvDiscount;
    private TextView tvDiscountPrice;
    private TextView tvOverPayPrice;
    private TextView tvPayPrice;
    private TextView tvPay;

    private TextView tvVoucherNum;
    private ListView listViewVoucher;

    private TextView tvCouponNum;
    private ListView listViewCoupon;

    /**
     * 余额
     */
    private TextView tvOver;
    private ImageView ivGameIcon;

    /**
     * Kept as the string the server returns and parsed through BigDecimalHelper each time it is
     * read. The default "0.00" keeps the balance row hidden until an order is created.
     */
    private String balance = "0.00";
    /**
     * Starts as the product price and is the base for every subtraction in the price chain. It is
     * also sent as orderamount when the voucher and coupon lists are requested.
     */
    private double orderPayPrice;
    /**
     * Stays at 10.0 until setOrderInfo replaces it, so no discount row or discount entry can
     * appear before the order exists.
     */
    private double appDiscount = 10.0;
    /**
     * 订单号
     */
    private String orderNumber = "";

    /**
     * Switches the pay button between retrying order creation and paying. Only setOrderInfo sets
     * it, and nothing here resets it.
     */
    private boolean isCreateOrderCompleted = false;
    /**
     * The four flags below start false and are set only from the extended pay list. A code missing
     * from that list leaves its flag unchanged.
     */
    private boolean isBalancePayEnable = false;
    private boolean isDiscountPayEnable = false;
    private boolean isCouponPayEnable = false;
    private boolean isVoucherPayEnable = false;
    /**
     * The game's logout callback as it stood when the page opened. It is chained from the
     * replacement callback and put back in onDestroy.
     */
    private XTApiCallbacks.OnLogoutCallbacks gameLogoutCallbacks;

    /**
     * The "payment_params" key must match the one read in initData. Launchers are expected to
     * build their extras with this method.
     */
    public static Bundle toBundle(GameOrderParams params) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("payment_params", params);
        return bundle;
    }

    @Override
    protected String getLayoutResName() {
        // The layout is looked up by resource name rather than by R id, in the same way as every
        // findViewById call below.
        return "xt_activity_order_pay";
    }

    @Override
    protected void initView() {
        // The loading dialog is created before any request so getOrderPayUrl can show it.
        loadingDialog = LoadingDialogWrapper.create(this);

        MaterialToolBar toolBar = findViewById("game_order_pay_toolbar");
        toolBar.setTitle("订单确认");
        toolBar.setTitleSize(16);
        // The toolbar's back arrow only closes the page. The logout callback swap is undone later
        // in onDestroy.
        toolBar.setNavigationOnClickListener(v -> finish());

        String username = AccountHelper.getDefault().getUsername();
        // Draws the current username as a watermark behind the page content.
        WaterMarkHelper.setWaterMarkBackground(this.findViewById("xt_layout_watermark"), username);

        tvOver = this.findViewById("xt_tv_over");
        tvWelfareCoin = this.findViewById("xt_tv_welfare_coin");
        ivGameIcon = this.findViewById("xt_iv_game_icon");
        layoutVoucherPay = this.findViewById("xt_layout_voucher_pay");
        layoutCouponPay = this.findViewById("xt_layout_coupon_pay");
        layoutDiscountPay = this.findViewById("xt_layout_discount_pay");
        tvDiscount = this.findViewById("xt_tv_discount");
        tvDiscountPrice = this.findViewById("xt_tv_discount_price");
        layoutOverPay = this.findViewById("xt_layout_over_pay");
        tvOverPayPrice = this.findViewById("xt_tv_over_pay_price");
        tvPayPrice = this.findViewById("xt_tv_pay_amount");
        tvPay = this.findViewById("xt_tv_pay");

        tvVoucherNum = this.findViewById("xt_tv_voucher_num");
        this.listViewVoucher = this.findViewById("xt_list_view_voucher");
        this.listViewVoucher.setAdapter(voucherAdapter);

        tvCouponNum = this.findViewById("xt_tv_coupon_num");
        this.listViewCoupon = this.findViewById("xt_list_view_coupon");
        this.listViewCoupon.setAdapter(couponAdapter);

        // Listeners are attached last because their lambdas use the view fields assigned above.
        initListener();
    }

    private void initListener() {
        // Tapping the count text folds or unfolds the voucher list and flips its arrow icon. It
        // does not change any selection or price.
        tvVoucherNum.setOnClickListener(v -> {
            int visibility = listViewVoucher.getVisibility();
            if (visibility == View.VISIBLE) {
                listViewVoucher.setVisibility(View.GONE);
                setTextDrawableRight(getDrawable("xt_wallet_down"), tvVoucherNum);
            } else {
                listViewVoucher.setVisibility(View.VISIBLE);
                setTextDrawableRight(getDrawable("xt_wallet_up"), tvVoucherNum);
            }
        });

        // After the adapter handles the tapped index, the callback re-reads getSelected. The price
        // chain therefore runs with the adapter's current choice, which may be null, rather than
        // with the raw index.
        listViewVoucher.setOnItemClickListener((adapterView, view, i, l) -> voucherAdapter.setVoucherSelectStatus(i, () -> updatePayPriceVoucher(voucherAdapter.getSelected())));

        tvCouponNum.setOnClickListener(v -> {
            int visibility = listViewCoupon.getVisibility();
            if (visibility == View.VISIBLE) {
                listViewCoupon.setVisibility(View.GONE);
                setTextDrawableRight(getDrawable("xt_wallet_down"), tvCouponNum);
            } else {
                listViewCoupon.setVisibility(View.VISIBLE);
                setTextDrawableRight(getDrawable("xt_wallet_up"), tvCouponNum);
            }
        });

        // Works like the voucher list but enters the chain one step later, at
        // updatePayPriceCoupon, so the voucher entry stays as it is.
        listViewCoupon.setOnItemClickListener((adapterView, view, i, l) -> couponAdapter.setCouponSelectStatus(i, () -> updatePayPriceCoupon(couponAdapter.getSelected())));

        // Deselecting removes the balance entry at once. Selecting adds nothing here, because
        // updatePayPriceOrder reads isSelected and builds the KEY_MONEY_PAY entry itself.
        layoutOverPay.setOnClickListener(v -> {
            if (layoutOverPay.isSelected()) {
                layoutOverPay.setSelected(false);
                payMethodMerged.remove(KEY_MONEY_PAY);
            } else {
                layoutOverPay.setSelected(true);
            }
            updatePayPriceOrder();
        });

        // Before setOrderInfo has run, a tap retries order creation. This covers the case where
        // the first attempt was refused or failed.
        tvPay.setOnClickListener(v -> {
            if (isCreateOrderCompleted) {
                // Entries under KEY_MONEY_PAY or KEY_VOUCHER_PAY require a bound phone and a
                // security password. Coupon-only, discount-only or fully third-party payments skip
                // both checks and go on with an empty pay token.
                if (payMethodMerged.containsKey(KEY_MONEY_PAY) || payMethodMerged.containsKey(KEY_VOUCHER_PAY)) {
                    if (!AccountHelper.getDefault().hasMobile()) {
                        showConfirmDialog("还未绑定手机号，现在去绑定?");
                        return;
                    }
                    if (!AccountHelper.getDefault().hasSecurityCode()) {
                        showConfirmDialog("还未设置安全密码，现在去设置?");
                        return;
                    }
                    // The server may waive the password, in which case checkSecurityPayCode
                    // proceeds straight to showThirdPartyPay.
                    checkSecurityPayCode();
                } else {
                    showThirdPartyPay("");
                }
            } else {
                createPaidOrder();
            }
        });
    }

    /**
     * setCompoundDrawables draws only within the drawable's bounds, so the bounds are set to its
     * minimum size first. Without this the arrow and check icons would not be drawn.
     */
    private void setTextDrawableRight(Drawable drawable, TextView textView) {
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        textView.setCompoundDrawables(null, null, drawable, null);
    }

    @Override
    protected void initData() {
        // Registration here is matched by removeCallback in onDestroy.
        PayResultDispatcher.with().addCallback(this);
        // Bundle.EMPTY is used when no extras were passed, so getParcelable is never called on a
        // null bundle.
        Bundle bundle = getIntent().getExtras() != null ? getIntent().getExtras() : Bundle.EMPTY;
        orderInfo = bundle.getParcelable("payment_params");
        // Vouchers, coupons, the discount and the balance are all subtracted from this starting
        // value.
        orderPayPrice = orderInfo.getProductPrice();

        TextView tvOrderNumber = this.findViewById("xt_tv_order_number");
        tvOrderNumber.setText(String.format("订单编号:  %s", orderInfo.getCpNumber()));
        TextView tvGameName = this.findViewById("xt_tv_game_name");
        tvGameName.setText(orderInfo.getGameName());
        TextView tvPropsName = this.findViewById("xt_tv_props_name");
        tvPropsName.setText(orderInfo.getProductName());
        TextView tvOrderPrice = this.findViewById("xt_tv_price");
        tvOrderPrice.setText(String.format("￥%s", orderInfo.getProductPrice()));

        // Shows the full price until the first price-chain run replaces it.
        tvPayPrice.setText(String.format("￥%s", orderPayPrice));

        // The callback is set before createPaidOrder runs, so a refusal that opens the real-name
        // dialog already reports back here.
        iRealNameAuthAction.setCallback(this);
        // Logging out closes this purchase page, then reaches the game's own callback, which is put
        // back in onDestroy.
        gameLogoutCallbacks = XTApiManager.with(this).auth().getOnLogoutCallbacks();
        XTApiManager.with(this).auth().setOnLogoutCallbacks((flag) -> {
            finish();
            if (gameLogoutCallbacks != null) {
                gameLogoutCallbacks.onCallback(flag);
            }
        });

        // Order creation starts only after the views, orderInfo and both callbacks are in place,
        // because its responses touch all of them.
        this.createPaidOrder();
    }

    @Override
    protected void onDestroy() {
        // The order of these steps matters: the page unregisters from pay results and then
        // restores the game's logout callback.
        super.onDestroy();
        PayResultDispatcher.with().removeCallback(this);
        XTApiManager.with(this).auth().setOnLogoutCallbacks(gameLogoutCallbacks);
    }

    /**
     * When the account's id-card status is non-zero, an account without real-name auth is refused
     * locally and the failure dialog opens. With no account this check is skipped. With an empty
     * token or uid no request is sent, and the player sees nothing.
     */
    private void createPaidOrder() {
        LogUtil.e("创建预支付单");
        Account account = AccountHelper.getDefault().getAccount();
        if (account != null && account.getIdCardStatus() != 0) {
            if (!account.isRealNameAuth()) {
                LogUtil.e("玩家未实名，创建预支付单失败！");
                showOrderCreateFailureDialog();
                return;
            }
        }
        String uid = AccountHelper.getDefault().getUid();
        String token = "";
        if (account != null) {
            token = account.getToken();
        }
        if (TextHelper.isNotEmpty(token) && TextHelper.isNotEmpty(uid)) {
            Map<String, String> map = new HashMap<>();
            map.put("uid", uid);
            map.put("token", token);
            map.put("cpnumber", orderInfo.getCpNumber());
            map.put("goods_name", orderInfo.getProductName());
            map.put("goods_desc", orderInfo.getProductDesc());
            // The price goes out as the double's string form, for example 6.0 becomes "6.0".
            map.put("orderamount", String.valueOf(orderInfo.getProductPrice()));

            ClientRequest.with()
                    .post(HostConstants.createSpendOrderNews, map, new Callback.PrepareCallback<String, ResultBody<GamePropOrder>>() {
                        @Override
                        public ResultBody<GamePropOrder> prepare(String response) throws Throwable {
                            LogUtil.e("创建订单：" + response);
                            return GamePropOrder.format(response);
                        }

                        @Override
                        public void onSuccess(ResultBody<GamePropOrder> result) {
                            // Code 1 stores the order and enables payment. 301 opens the real-name
                            // failure dialog. 302 checks online time. 1001 reports an expired
                            // token. Any other code only shows the server message.
                            if (result.getCode() == 1) {
                                GamePropsBuyActivity.this.setOrderInfo(result.getData());
                            } else if (result.getCode() == 301) {
                                showOrderCreateFailureDialog();
                            } else if (result.getCode() == 302) {
                                checkPlayerOnlineTime(result.getMsg());
                            } else if (result.getCode() == 1001) {
                                TokenExceedAlertDialog.show(GamePropsBuyActivity.this);
                            } else {
                                ToastHelper.show(result.getMsg());
                            }
                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            ToastHelper.show("网络异常");
                            LogUtil.e(ex.getMessage());
                        }
                    });
        }
    }

    /**
     * The auth listener is attached after showDialog. Each tap on it checks the stored auth state
     * again before choosing a path.
     */
    private void showOrderCreateFailureDialog() {
        if (createFailureDialog.isVisible()) {
            createFailureDialog.dismissAllowingStateLoss();
        }
        createFailureDialog.showDialog(getFragmentManager());
        // A player without stored real-name data gets the input dialog as a visitor with the
        // timeout type set. A player who already has it only needs the server to confirm it,
        // through getUserPi.
        createFailureDialog.setAuthListener(v -> {
            if (!AccountHelper.getDefault().isRealNameAuth()) {
                iRealNameAuthAction.setVisitors(true).setOnlineTimeOut(false).setTimeOutType(true).showRealNameAuthDialog(this, false);
            } else {
                getUserPi();
            }
        });
    }

    /**
     * The passed values are not used. Dismissing the failure dialog and retrying createPaidOrder
     * lets the server judge the new state.
     */
    @Override
    public void onRealNameAuthCompleted(int authState, String pi, String realName, String idCard) {
        if (createFailureDialog.isVisible()) {
            createFailureDialog.dismissAllowingStateLoss();
        }
        LogUtil.e("实名认证完成");
        this.createPaidOrder();
    }

    @Override
    public void showAntiAddictionAlertDialog() {
        if (createFailureDialog.isVisible()) {
            createFailureDialog.dismissAllowingStateLoss();
        }
        String idCard = AccountHelper.getDefault().getIdCard();
        iAntiAddictionAction.showAntiAddictionAlertDialog(!idCard.isEmpty(), true);
    }

    @Override
    public void onRealNameAuthCancel(boolean type) {
        if (createFailureDialog.isVisible()) {
            createFailureDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Sends the stored name, id card and token. Code 1 saves the returned pi with them and reports
     * success, which retries the order. Any other code or a network error reports failure and
     * reopens the failure dialog. With no account or token, nothing happens.
     */
    private void getUserPi() {
        Account account = AccountHelper.getDefault().getAccount();
        if (account != null && TextHelper.isNotEmpty(account.getToken())) {
            String realName = account.getRealName();
            String idCard = account.getIdCard();
            HashMap<String, String> map = new HashMap<>();
            map.put("idcard", idCard);
            map.put("realname", realName);
            map.put("token", account.getToken());
            ClientRequest.with()
                    .post(HostConstants.getUserPi, map, new Callback.PrepareCallback<String, ResultBody<Pair<Integer, String>>>() {
                        @Override
                        public ResultBody<Pair<Integer, String>> prepare(String response) throws Throwable {
                            JSONObject jsonObject = new JSONObject(response);
                            int code = jsonObject.optInt("code");
                            String msg = jsonObject.optString("msg");
                            // Without a data object the result carries only code and message. The
                            // pi is read from the data pair only when the code is 1.
                            if (jsonObject.has("data") && jsonObject.optJSONObject("data") != null) {
                                JSONObject dataJson = jsonObject.optJSONObject("data");
                                int realStatus = dataJson.optInt("real_status");
                                String pi = dataJson.optString("pi");
                                return ResultBody.create(Pair.create(realStatus, pi), code, msg);
                            }
                            return ResultBody.create(code, msg);
                        }

                        @Override
                        public void onSuccess(ResultBody<Pair<Integer, String>> result) {
                            if (result.getCode() == 1) {
                                String pi = result.getData().second;
                                // Name and id card are written back together with the pi, so the
                                // local account matches what the server confirmed.
                                AccountHelper.getDefault().modifyAccount(
                                        new KeyValue("real_name", realName),
                                        new KeyValue("id_card", idCard),
                                        new KeyValue("pi", pi)
                                );
                                // 实名认证完成
                                realNameAuthCompleted(account);
                            } else {
                                // 实名认证失败
                                realNameAuthFailure();
                            }
                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            realNameAuthFailure();
                        }
                    });
        }
    }

    /**
     * Reports success to the game's authentication callback, if one is set, using the play token
     * rather than the account token. It then recreates the order so the purchase continues.
     */
    private void realNameAuthCompleted(Account account) {
        AuthResult authResult = new AuthResult();
        authResult.setCode(ResultCode.REAL_NAME_AUTH_SUCCESS);
        authResult.setUid(AccountHelper.getDefault().getUid());
        authResult.setNickname(account.getNickname());
        authResult.setToken(AccountHelper.getDefault().getUserPlayToken());
        authResult.setIdCard(account.getIdCard());
        authResult.setRealName(account.getRealName());
        // 实名认证完成回调
        XTApiCallbacks.OnAuthenticationCallbacks callbacks = XTApiManager.with(this).auth().getOnAuthenticationCallbacks();
        if (callbacks != null) {
            callbacks.onCallback(authResult);
        }
        this.createPaidOrder();
    }

    /**
     * The game receives a failure code with no user data, and the player returns to the failure
     * dialog to try again.
     */
    private void realNameAuthFailure() {
        AuthResult authResult = new AuthResult();
        authResult.setCode(ResultCode.REAL_NAME_AUTH_AUTH_FAILURE);
        // 实名认证失败回调
        XTApiCallbacks.OnAuthenticationCallbacks callbacks = XTApiManager.with(this).auth().getOnAuthenticationCallbacks();
        if (callbacks != null) {
            callbacks.onCallback(authResult);
        }
        showOrderCreateFailureDialog();
    }

    /**
     * Marks the order complete first, so the pay button pays from now on. It then stores the
     * server's order number, icon, discount, balance and pay lists before turning pay methods on.
     */
    private void setOrderInfo(GamePropOrder data) {
        LogUtil.e("预支付单创建完成，设置订单数据");
        isCreateOrderCompleted = true;
        orderNumber = data.getOrderNumber();
        ImageManagerImpl.with().bind(ivGameIcon, data.getGameIcon(), ApplicationProvider.getImageDefaultOption());
        // The server value goes through BigDecimalHelper.format, so a value such as "8.5" becomes
        // 8.5 on the ten-point scale.
        appDiscount = BigDecimalHelper.format(data.getAppDiscount().getValue()).doubleValue();
        String welfare = data.getWelfare();
        balance = data.getBalance();
        tvOver.setText(balance);
        tvWelfareCoin.setText(welfare);

        // Clearing before adding keeps a repeated order creation from duplicating methods in the
        // selector.
        payList.clear();
        payList.addAll(data.getPayList());
        payExtendList.clear();
        payExtendList.addAll(data.getPayListExtend());
        // Only the extended list decides which reductions are enabled. The plain list is used only
        // for the third-party selector.
        this.refreshPayMethodEnableStatus(data.getPayListExtend());
    }

    /**
     * 刷新支付方式是否启用
     */
    private void refreshPayMethodEnableStatus(List<PayMethodOptions.PayList> data) {
        // Codes outside the four keys are ignored here. Later codes override earlier ones if a
        // code appears twice.
        for (PayMethodOptions.PayList extend : data) {
            // Every enabled/disabled flag comes from the extended pay list. KEY_VOUCHER_PAY
            // controls the voucher flag and KEY_MONEY_PAY controls the balance flag, matching the
            // constant comments above.
            switch (extend.getPayCode()) {
                case KEY_MONEY_PAY:
                    isBalancePayEnable = extend.isPayStatus();
                    break;
                case KEY_DISCOUNT_PAY:
                    isDiscountPayEnable = extend.isPayStatus();
                    break;
                case KEY_COUPON_PAY:
                    isCouponPayEnable = extend.isPayStatus();
                    break;
                case KEY_VOUCHER_PAY:
                    isVoucherPayEnable = extend.isPayStatus();
                    break;
            }
        }
        // The voucher row is hidden when voucher payment is off, even though it may still hold
        // data from an earlier call.
        layoutVoucherPay.setVisibility(isVoucherPayEnable ? View.VISIBLE : View.GONE);
        // The coupon list is requested from inside the voucher callbacks, or here when voucher
        // payment is disabled.
        if (isVoucherPayEnable) {
            // 获取代金券列表
            getVoucherList();
        } else if (isCouponPayEnable) {
            getCouponList();
        }
        layoutCouponPay.setVisibility(isCouponPayEnable ? View.VISIBLE : View.GONE);
        // The row appears only for an enabled discount other than 10.0. With 8.5 the label shows
        // "折扣(8.5折)".
        if (isDiscountPayEnable && appDiscount != 10.0) {
            layoutDiscountPay.setVisibility(View.VISIBLE);
            tvDiscount.setText(String.format("折扣(%s折)", appDiscount));
        } else {
            layoutDiscountPay.setVisibility(View.GONE);
        }

        // The row is shown and preselected only when balance payment is enabled and the parsed
        // balance is above zero. A balance of "0.00" hides it and leaves it unselected.
        boolean isOverPayVisibility = isBalancePayEnable && BigDecimalHelper.format(balance).doubleValue() > 0;
        layoutOverPay.setVisibility(isOverPayVisibility ? View.VISIBLE : View.GONE);
        // Because the selected state is on, the first updatePayPriceOrder run includes the balance
        // without any tap from the player.
        layoutOverPay.setSelected(isOverPayVisibility);
        // With neither list to load, discount and balance are computed here, once the balance row
        // is selected.
        if (!isVoucherPayEnable && !isCouponPayEnable) {
            updatePayPriceDiscount();
        }
    }

    /**
     * 获取代金券
     */
    private void getVoucherList() {
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isNotEmpty(token)) {
            Map<String, String> map = new HashMap<>();
            map.put("token", token);
            map.put("page", "1");
            map.put("orderamount", String.valueOf(orderPayPrice));
            ClientRequest.with()
                    .post(HostConstants.getVouchersList, map, new Callback.PrepareCallback<String, ResultBody<Pair<Integer, List<GameRechargeUseVoucher>>>>() {
                        @Override
                        public ResultBody<Pair<Integer, List<GameRechargeUseVoucher>>> prepare(String response) throws Throwable {
                            LogUtil.i("代金券：" + response);
                            return GameRechargeUseVoucher.format(response);
                        }

                        @Override
                        public void onSuccess(ResultBody<Pair<Integer, List<GameRechargeUseVoucher>>> result) {
                            // The coupon request goes out before the voucher result is applied.
                            // Its own callback later reruns the chain with the coupon selection.
                            if (isCouponPayEnable) {
                                getCouponList();
                            }
                            if (result.getCode() == 1) {
                                // The count comes from the server and is shown even when the
                                // returned list is empty.
                                int voucherCount = result.getData().first;
                                tvVoucherNum.setText(String.format("共%s张可用", voucherCount));
                                List<GameRechargeUseVoucher> voucherList = result.getData().second;
                                if (voucherList != null && !voucherList.isEmpty()) {
                                    listViewVoucher.setVisibility(View.VISIBLE);
                                    setTextDrawableRight(getDrawable("xt_wallet_up"), tvVoucherNum);
                                    // The first voucher is preselected, so the player sees a
                                    // reduced price without choosing one.
                                    if (voucherList.size() > 0) {
                                        voucherList.get(0).setSelected(true);
                                    }
                                    voucherAdapter.setData(voucherList);
                                } else {
                                    listViewVoucher.setVisibility(View.GONE);
                                    setTextDrawableRight(getDrawable("xt_wallet_down"), tvVoucherNum);
                                }
                            } else {
                                // A non-1 code leaves the adapter as it was. The recompute below
                                // then uses whatever the adapter still holds as selected.
                                tvVoucherNum.setText("共0张可用");
                                listViewVoucher.setVisibility(View.GONE);
                            }
                            // The price is recomputed even when no voucher is usable. A null
                            // selection removes any earlier KEY_VOUCHER_PAY entry.
                            updatePayPriceVoucher(voucherAdapter.getSelected());
                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            LogUtil.e("代金券：" + ex.getMessage());
                            tvVoucherNum.setText("共0张可用");
                            // Clearing the adapter makes getSelected report no voucher, so the
                            // recompute removes the KEY_VOUCHER_PAY entry.
                            voucherAdapter.clear();
                            listViewVoucher.setVisibility(View.GONE);
                            updatePayPriceVoucher(voucherAdapter.getSelected());

                            if (isCouponPayEnable) {
                                getCouponList();
                            }
                        }
                    });
        }
    }

    /**
     * 获取优惠券
     */
    private void getCouponList() {
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isNotEmpty(token)) {
            Map<String, String> map = new HashMap<>();
            map.put("token", token);
            map.put("page", "1");
            map.put("orderamount", String.valueOf(orderPayPrice));
            ClientRequest.with()
                    .post(HostConstants.getCouponList, map, new Callback.PrepareCallback<String, ResultBody<Pair<Integer, List<GameRechargeUseCoupon>>>>() {
                        @Override
                        public ResultBody<Pair<Integer, List<GameRechargeUseCoupon>>> prepare(String response) throws Throwable {
                            return GameRechargeUseCoupon.format(response);
                        }

                        @Override
                        public void onSuccess(ResultBody<Pair<Integer, List<GameRechargeUseCoupon>>> result) {
                            if (result.getCode() == 1) {
                                int couponCount = result.getData().first;
                                tvCouponNum.setText(String.format("共%s张可用", couponCount));
                                List<GameRechargeUseCoupon> couponList = result.getData().second;
                                if (couponList != null && !couponList.isEmpty()) {
                                    listViewCoupon.setVisibility(View.VISIBLE);
                                    setTextDrawableRight(getDrawable("xt_wallet_up"), tvCouponNum);
                                    if (couponList.size() > 0) {
                                        // The first coupon is preselected in the same way as the
                                        // first voucher.
                                        couponList.get(0).setSelected(true);
                                    }
                                    couponAdapter.setData(couponList);
                                } else {
                                    listViewCoupon.setVisibility(View.GONE);
                                    setTextDrawableRight(getDrawable("xt_wallet_down"), tvCouponNum);
                                }

                                // A selected coupon worth at least the product price makes any
                                // voucher unnecessary. With price 30 and coupon 30, the voucher
                                // selection is reset and its entry removed before the coupon is
                                // applied.
                                GameRechargeUseCoupon selected = couponAdapter.getSelected();
                                if (selected != null && BigDecimalHelper.format(selected.getAmount()).doubleValue() >= orderInfo.getProductPrice()) {
                                    voucherAdapter.resetSelectStatus();
                                    updatePayPriceVoucher(null);
                                }
                            } else {
                                // Unlike the voucher path, the list's visibility and adapter
                                // contents are left as they were.
                                tvCouponNum.setText("共0张可用");
                            }
                            // Runs on every successful response, so the coupon entry is added or
                            // removed to match the adapter's current choice.
                            updatePayPriceCoupon(couponAdapter.getSelected());
                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            LogUtil.e("优惠券：" + ex.getMessage());
                            tvCouponNum.setText("共0张可用");
                            couponAdapter.clear();
                            listViewCoupon.setVisibility(View.GONE);
                            updatePayPriceCoupon(couponAdapter.getSelected());
                        }
                    });
        }
    }

    /**
     * 检测玩家是否在线超时
     */
    private void checkPlayerOnlineTime(String msg) {
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isNotEmpty(token)) {
            HashMap<String, String> map = new HashMap<>();
            map.put("token", token);
            ClientRequest.with()
                    .post(HostConstants.getUserIndulgeNew, map, new Callback.PrepareCallback<String, ResultBody<Integer>>() {
                        @Override
                        public ResultBody<Integer> prepare(String response) throws Throwable {
                            JSONObject jsonObject = new JSONObject(response);
                            int code = jsonObject.optInt("code");
                            String msg = jsonObject.optString("msg");
                            if (jsonObject.has("data") && jsonObject.optJSONObject("data") != null) {
                                // The inner code is kept as the data value and is distinct from
                                // the outer response code.
                                JSONObject dataJson = jsonObject.optJSONObject("data");
                                int statusCode = dataJson.optInt("code");
                                return ResultBody.create(statusCode, code, msg);
                            }
                            return ResultBody.create(code, msg);
                        }

                        @Override
                        public void onSuccess(ResultBody<Integer> result) {
                            if (result.getCode() == 1 && result.getData() != 0) {
                                showOnlineTimeOut();
                            } else {
                                ToastHelper.show(msg);
                            }
                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            ToastHelper.show("网络异常");
                            LogUtil.e(ex.getMessage());
                        }
                    });
        }
    }

    /**
     * 显示在线超时
     */
    private void showOnlineTimeOut() {
        iAntiAddictionAction.setVisitors(false).setOnlineTimeOut(false).setTimeOutType(false).showRealPlayerOnlineTimeOutDialog();
        this.finish();
    }

    /**
     * 更新代金券选择金额
     */
    private void updatePayPriceVoucher(GameRechargeUseVoucher data) {
        payMethodMerged.remove(KEY_MONEY_PAY);
        payMethodMerged.remove(KEY_DISCOUNT_PAY);

        if (isVoucherPayEnable && data != null) {
            // The voucher counts with its surplus balance, and its id is sent as a string next to
            // the amount.
            payMethodMerged.put(KEY_VOUCHER_PAY, OrderPayMerged.create(KEY_VOUCHER_PAY, data.getSurplusBalance(), String.valueOf(data.getId())));
        } else {
            payMethodMerged.remove(KEY_VOUCHER_PAY);
        }

        // Always continues with the adapter's current coupon, so a voucher change also refreshes
        // the coupon, discount and balance entries.
        updatePayPriceCoupon(couponAdapter.getSelected());
    }

    /**
     * 更新优惠券选择金额
     */
    private void updatePayPriceCoupon(GameRechargeUseCoupon data) {
        // Clears the same two dependent entries as the voucher step, because this method is also
        // entered directly from the coupon list.
        payMethodMerged.remove(KEY_MONEY_PAY);
        payMethodMerged.remove(KEY_DISCOUNT_PAY);

        if (isCouponPayEnable && data != null) {
            // The coupon counts with its face amount. No cap is applied here, so the sums below
            // can reach or pass the price.
            payMethodMerged.put(KEY_COUPON_PAY, OrderPayMerged.create(KEY_COUPON_PAY, data.getAmount(), String.valueOf(data.getId())));
        } else {
            payMethodMerged.remove(KEY_COUPON_PAY);
        }
        updatePayPriceDiscount();
    }

    /**
     * 更新折扣优惠金额
     */
    private void updatePayPriceDiscount() {
        // appDiscount is on a ten-point scale, where 10.0 means no discount. Only values strictly
        // between 0 and 10 produce a discount entry; anything else removes it and shows zero.
        if (isDiscountPayEnable && appDiscount > 0 && appDiscount < 10.0) {
            double discountPayTotal = 0.0;
            for (Map.Entry<String, OrderPayMerged> entry : payMethodMerged.entrySet()) {
                OrderPayMerged value = entry.getValue();
                discountPayTotal = BigDecimalHelper.add(discountPayTotal, BigDecimalHelper.format(value.getPayAmount()));
            }

            OrderPayMerged discountPayData = new OrderPayMerged();
            discountPayData.setPayCode(KEY_DISCOUNT_PAY);

            // When vouchers and coupons already cover the price, a zero discount entry is still
            // stored, so the map always has an entry for an enabled discount.
            if (discountPayTotal >= orderPayPrice) {
                tvDiscountPrice.setText("-￥0.0");
                discountPayData.setPayAmount("0.0");
            } else {
                // The discount applies only to what vouchers and coupons leave unpaid. Example:
                // price 100, voucher 20 and coupon 10 leave 70. With appDiscount 8.0 the factor
                // is 0.8, the payer owes 56, and the stored discount amount is 70 - 56 = 14.
                double payPrice = BigDecimalHelper.subtract(orderPayPrice, discountPayTotal);
                double discount = BigDecimalHelper.multiply(appDiscount, 0.1);
                double price = BigDecimalHelper.multiply(payPrice, discount);

                double discountPrice = BigDecimalHelper.subtract(payPrice, price);
                discountPayData.setPayAmount(String.valueOf(discountPrice));
                tvDiscountPrice.setText(String.format("-￥%s", discountPrice));
            }
            // Replaces any earlier discount entry. The balance step that follows counts this
            // amount as already paid.
            payMethodMerged.put(KEY_DISCOUNT_PAY, discountPayData);
        } else {
            payMethodMerged.remove(KEY_DISCOUNT_PAY);
            tvDiscountPrice.setText("-￥0.0");
        }
        // Always ends in the balance step, which also writes the final amount the player owes.
        updatePayPriceOrder();
    }

    /**
     * 更新支付金额和余额支付金额
     */
    private void updatePayPriceOrder() {
        double totalMerged = 0.0;
        // When this runs from the balance-row tap, the map may still hold every entry from the
        // last chain run, and those all count toward the total.
        for (Map.Entry<String, OrderPayMerged> entry : payMethodMerged.entrySet()) {
            OrderPayMerged value = entry.getValue();
            totalMerged = BigDecimalHelper.add(totalMerged, BigDecimalHelper.format(value.getPayAmount()));
        }

        double balanceDouble = BigDecimalHelper.format(balance).doubleValue();
        // All three conditions must hold. Deselecting the row or having no balance both fall to
        // the branch that removes the entry.
        if (isBalancePayEnable && balanceDouble > 0 && layoutOverPay.isSelected()) {
            OrderPayMerged moneyPayData = new OrderPayMerged();
            moneyPayData.setPayCode(KEY_MONEY_PAY);
            // When earlier entries cover the price, the balance entry is kept at zero, so its code
            // still goes out with the pay request.
            if (totalMerged >= orderPayPrice) {
                moneyPayData.setPayAmount("0.0");
                tvOverPayPrice.setText("-￥0.0");
                tvPayPrice.setText("￥0.0");
            } else {
                double payPrice = BigDecimalHelper.subtract(orderPayPrice, totalMerged);
                if (balanceDouble >= payPrice) {
                    moneyPayData.setPayAmount(String.valueOf(payPrice));
                    tvOverPayPrice.setText(String.format("-￥%s", payPrice));
                    tvPayPrice.setText("￥0.0");
                } else {
                    // When the balance cannot cover the rest, all of it is used and the difference
                    // is shown as owed.
                    moneyPayData.setPayAmount("" + balanceDouble);
                    tvOverPayPrice.setText(String.format("-￥%s", balanceDouble));
                    tvPayPrice.setText(String.format("￥%s", BigDecimalHelper.subtract(payPrice, balanceDouble)));
                }
            }
            // The check icon marks the balance as in use. The normal icon below marks it as
            // unused.
            setTextDrawableRight(getDrawable("xt_wallet_pay_type_check"), tvOverPayPrice);
            payMethodMerged.put(KEY_MONEY_PAY, moneyPayData);
        } else {
            payMethodMerged.remove(KEY_MONEY_PAY);
            tvOverPayPrice.setText("-￥0.0");
            setTextDrawableRight(getDrawable("xt_wallet_pay_type_normal"), tvOverPayPrice);
            if (totalMerged >= orderPayPrice) {
                tvPayPrice.setText("￥0.0");
            } else {
                // The amount owed is the price minus every reduction. A total at or above the
                // price shows zero instead of a negative amount.
                tvPayPrice.setText(String.format("￥%s", BigDecimalHelper.subtract(orderPayPrice, totalMerged)));
            }
        }
    }

    /**
     * 检测安全支付密码
     */
    private void checkSecurityPayCode() {
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isNotEmpty(token)) {
            Map<String, String> map = new HashMap<>();
            map.put("token", token);
            ClientRequest.with()
                    .post(HostConstants.checkFreePassword, map, new Callback.PrepareCallback<String, ResultBody<Boolean>>() {
                        @Override
                        public ResultBody<Boolean> prepare(String response) throws Throwable {
                            JSONObject jsonObject = new JSONObject(response);
                            int code = jsonObject.optInt("code");
                            String msg = jsonObject.optString("msg");
                            if (jsonObject.has("data") && jsonObject.optJSONObject("data") != null) {
                                JSONObject dataJson = jsonObject.optJSONObject("data");
                                boolean status = dataJson.optBoolean("status");
                                return ResultBody.create(status, code, msg);
                            }
                            return ResultBody.create(code, msg);
                        }

                        @Override
                        public void onSuccess(ResultBody<Boolean> result) {
                            if (result.getCode() == 1) {
                                if (result.getData()) {
                                    showThirdPartyPay("");
                                } else {
                                    showSecurityPayCodeDialog();
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            ToastHelper.show("网络异常");
                            LogUtil.e(ex.getMessage());
                        }
                    });
        }
    }

    /**
     * Confirming opens the SDK menu, where the missing phone or password can be set up, and closes
     * this page. The player then has to start the purchase again.
     */
    private void showConfirmDialog(String message) {
        new MsgAlertDialog.Builder().setTitle("提示").setMessage(message).setOnConfirmListener(v -> {
                    XTApiManager.with(this).menu().show();
                    GamePropsBuyActivity.this.finish();
                }).show(getFragmentManager());
    }

    /**
     * The value the dialog passes to its callback becomes the pay token sent with the order.
     */
    private void showSecurityPayCodeDialog() {
        SecurityPayCodeDialog dialog = new SecurityPayCodeDialog();
        dialog.showDialog(getFragmentManager(), SecurityPayCodeDialog.class.getSimpleName());
        dialog.setOnCallback(this::showThirdPartyPay);
    }

    /**
     * Earlier third-party entries are removed first, so the total covers only the SDK-side
     * reductions. If anything is still owed, the player picks a method. Otherwise the order is
     * submitted at once, with no client app.
     */
    private void showThirdPartyPay(String payToken) {
        payMethodMerged.remove(PaymentFactory.PAYMENT_METHOD_ALIPAY);
        payMethodMerged.remove(PaymentFactory.PAYMENT_METHOD_WECHAT);

        double totalMerged = 0.0;
        for (Map.Entry<String, OrderPayMerged> entry : payMethodMerged.entrySet()) {
            OrderPayMerged value = entry.getValue();
            totalMerged = BigDecimalHelper.add(totalMerged, BigDecimalHelper.format(value.getPayAmount()));
        }

        // With price 100 and reductions totalling 100, the difference is 0, and no selector opens.
        boolean isCreatePayUrl = BigDecimalHelper.subtract(orderPayPrice, totalMerged) > 0;
        if (isCreatePayUrl) {
            // The total is captured when the selector opens, so the third-party amount cannot
            // include the entry that the callback adds.
            double discountedAmount = totalMerged;
            PayMethodOptions options = new PayMethodOptions(payList, payExtendList);
            Bundle bundle = PayMethodSelectorDialog.toBundle(options);
            String tag = PayMethodSelectorDialog.class.getSimpleName();
            PayMethodSelectorDialog dialog = new PayMethodSelectorDialog();
            dialog.showDialog(getFragmentManager(), tag, bundle);
            dialog.setOnCallback(result -> {
                // By this point at most one of the two codes can be present. Each check removes
                // the other code, so only the method chosen next remains beside the new entry.
                if (payMethodMerged.containsKey(PaymentFactory.PAYMENT_METHOD_ALIPAY)) {
                    payMethodMerged.remove(PaymentFactory.PAYMENT_METHOD_WECHAT);
                }
                if (payMethodMerged.containsKey(PaymentFactory.PAYMENT_METHOD_WECHAT)) {
                    payMethodMerged.remove(PaymentFactory.PAYMENT_METHOD_ALIPAY);
                }
                String payCode = result.getPayCode();
                // The chosen method pays the rest. With price 100 and reductions of 74, its entry
                // is 26.
                double payAmount = BigDecimalHelper.subtract(orderPayPrice, discountedAmount);
                payMethodMerged.put(payCode, OrderPayMerged.create(payCode, String.valueOf(payAmount)));

                // Decides between the app flow and the QR flow before the request goes out,
                // because the server needs is_client.
                boolean hasAliPayOrWeChatPay = checkHasAliPayOrWeChatPay(result);
                getOrderPayUrl(payToken, hasAliPayOrWeChatPay);
            });
        } else {
            getOrderPayUrl(payToken, false);
        }
    }

    /**
     * Returns true only for an enabled method whose app is installed. Any enabled code other than
     * PAYMENT_METHOD_WECHAT is checked against the Alipay install state, and a disabled method
     * always gives false.
     */
    public boolean checkHasAliPayOrWeChatPay(PayMethodOptions.PayList data) {
        PaymentFactory payment = XTApiManager.with(GamePropsBuyActivity.this).pay();
        boolean isWeChatPay = data.getPayCode().equals(PaymentFactory.PAYMENT_METHOD_WECHAT);
        if (isWeChatPay && data.isPayStatus()) {
            return payment.isWeChatInstalled();
        } else if (!isWeChatPay && data.isPayStatus()) {
            return payment.isAliPayInstalled();
        }
        return false;
    }

    /**
     * is_client is "0" when the matching app is installed and "1" when it is not, and startPay
     * then shows a QR code. payList is the whole map, serialized by OrderPayMerged.toConverter.
     */
    private void getOrderPayUrl(String payToken, boolean hasAliPayOrWeChatPay) {
        Map<String, String> map = new HashMap<>();
        map.put("order_type", "spend");
        map.put("pay_token", payToken);
        map.put("ordernumber", orderNumber);
        map.put("is_client", hasAliPayOrWeChatPay ? "0" : "1");
        map.put("token", AccountHelper.getDefault().getToken());
        map.put("payList", OrderPayMerged.toConverter(payMethodMerged));

        // Both response callbacks dismiss the dialog. Its order relative to the other steps
        // differs between the two callbacks.
        loadingDialog.show();
        ClientRequest.with()
                .post(HostConstants.payOrderNew, map, new Callback.PrepareCallback<String, ResultBody<List<OrderPayUrl>>>() {
                    @Override
                    public ResultBody<List<OrderPayUrl>> prepare(String response) throws Throwable {
                        LogUtil.e("支付：" + response);
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        // Each array item becomes a name and result pair. When data is missing or
                        // is not an array, the body carries only code and message.
                        if (jsonObject.has("data") && jsonObject.optJSONArray("data") != null) {
                            List<OrderPayUrl> data = new ArrayList<>();
                            JSONArray jsonArray = jsonObject.optJSONArray("data");
                            for (int i = 0; i < (jsonArray != null ? jsonArray.length() : 0); i++) {
                                String name = jsonArray.optJSONObject(i).optString("name");
                                String value = jsonArray.optJSONObject(i).optString("result");
                                data.add(OrderPayUrl.create(name, value));
                            }
                            return ResultBody.create(data, code, msg);
                        }
                        return ResultBody.create(code, msg);
                    }

                    @Override
                    public void onSuccess(ResultBody<List<OrderPayUrl>> result) {
                        GamePropsBuyActivity.this.loadingDialog.dismiss();
                        if (result.getCode() == 1) {
                            GamePropsBuyActivity.this.startPay(result.getData(), hasAliPayOrWeChatPay);
                        } else {
                            // A refused payment reports failure and closes the page, so the player
                            // must reopen it to try again.
                            setPayResultCallback(PaymentFactory.PAYMENT_FAILURE);
                            ToastHelper.show(result.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        setPayResultCallback(PaymentFactory.PAYMENT_FAILURE);
                        ToastHelper.show("网络异常");
                        GamePropsBuyActivity.this.loadingDialog.dismiss();
                    }
                });
    }

    /**
     * Keeps only entries that have a result and belong to a supported third-party method. With
     * none left, the SDK-side methods are taken to have settled the order, and success is
     * reported.
     */
    private void startPay(List<OrderPayUrl> result, boolean hasAliPayOrWeChatPay) {
        List<OrderPayUrl> thirdPartyPayList = new ArrayList<>();
        for (OrderPayUrl v : result) {
            if (TextHelper.isNotEmpty(v.getResult()) && (v.hasAliPay() || v.hasWeChatPay())) {
                thirdPartyPayList.add(v);
            }
        }

        if (thirdPartyPayList.isEmpty()) {
            setPayResultCallback(PaymentFactory.PAYMENT_SUCCESS);
            return;
        }

        if (!hasAliPayOrWeChatPay) {
            // The QR dialog is treated as the WeChat kind if any kept entry is a WeChat one.
            boolean isWeChatPay = isWeChatPayMethod(thirdPartyPayList);
            ScanQRCodePayDialog scanQRCodePayDialog = ScanQRCodePayDialog.show(this, isWeChatPay, orderNumber, thirdPartyPayList);
            scanQRCodePayDialog.setOnPayResultCallback(status -> {
                // EXCEED means the QR code expired. It shows a timeout message and does not report
                // a result, so the page stays open, without the unpaid third-party entry.
                if (status != ScanQRCodePayDialog.Result.EXCEED) {
                    showPayCompletedDialog(status == ScanQRCodePayDialog.Result.COMPLETED);
                } else {
                    payMethodMerged.remove(PaymentFactory.PAYMENT_METHOD_ALIPAY);
                    payMethodMerged.remove(PaymentFactory.PAYMENT_METHOD_WECHAT);
                    showPayTimeoutDialog();
                }
            });
        } else {
            // In the app flow the page stays open and registered with PayResultDispatcher. Its
            // onPayResult then clears the map and finishes.
            Intent intent = new Intent(this, WebPayActivity.class);
            intent.putExtras(WebPayActivity.toBundle(thirdPartyPayList));
            startActivity(intent);
        }
    }

    /**
     * Applies the same non-empty result rule as startPay, so only an entry that could produce a
     * code counts.
     */
    private boolean isWeChatPayMethod(List<OrderPayUrl> data) {
        for (OrderPayUrl v : data) {
            if (TextHelper.isNotEmpty(v.getResult()) && v.hasWeChatPay()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The result the game receives comes from the player's answer in the dialog, not directly from
     * the QR status.
     */
    private void showPayCompletedDialog(boolean isSuccess) {
        PayCompletedAlertDialog dialog = PayCompletedAlertDialog.show(getFragmentManager(), isSuccess);
        dialog.setOnCompletedCallback(result ->
                setPayResultCallback(result ? PaymentFactory.PAYMENT_SUCCESS : PaymentFactory.PAYMENT_FAILURE));
    }

    /**
     * There is no cancel button, so the only choice is to dismiss the dialog, after which the
     * player taps pay again.
     */
    private void showPayTimeoutDialog() {
        new MsgAlertDialog.Builder().setTitle("提示").setMessage("二维码已失效，请重新支付！").setCancelButtonEnable(false).show(getFragmentManager());
    }

    /**
     * The code is not read. Any dispatched result clears the selected methods and closes the page.
     */
    @Override
    public void onPayResult(int code) {
        payMethodMerged.clear();
        GamePropsBuyActivity.this.finish();
    }

    /**
     * Publishes the code through the dispatcher, then clears the map and finishes this page
     * directly.
     */
    private void setPayResultCallback(int code) {
        PayResultDispatcher.with().setResult(code);
        payMethodMerged.clear();
        GamePropsBuyActivity.this.finish();
    }
}
