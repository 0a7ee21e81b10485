/*
 * Lets a logged-in user top up a wallet: they pick one of five preset amounts or type a custom
 * one, choose WeChat or Alipay, and the text in currencyAmount is sent as the recharge amount. A
 * successful recharge response supplies a pay URL, which is opened in WebPayActivity, and an order
 * number, which is kept in orderNumber. When PayResultDispatcher later calls onPayResult, that
 * stored order number is used to ask the server for the order status and update the shown balance.
 * The dispatcher registration made in initData is undone in onDestroyView, so the two must stay
 * paired.
 */
package com.ixtalor.sdk.ui.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.NumberDigitFilter;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.OrderPayUrl;
import com.ixtalor.sdk.factory.PaymentFactory;
import com.ixtalor.sdk.ui.payment.OnPayResultCallback;
import com.ixtalor.sdk.ui.payment.PayResultDispatcher;
import com.ixtalor.sdk.ui.payment.WebPayActivity;

import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WalletRechargeFragment extends BaseFragment implements OnPayResultCallback {

    /**
     * Argument key for the balance string; the value is shown unchanged in tvCurrentBalance.
     */
    public static final String EXTRA_WALLET_BALANCE = "wallet_balance";

    /**
     * Set only when a recharge request succeeds. Until then it is null, so a pay result that
     * arrives first takes the failure branch in onPayResult.
     */
    private String orderNumber;

    private TextView tvCurrentBalance;
    private TextView tvPay200;
    private TextView tvPay300;
    private TextView tvPay500;
    private TextView tvPay1000;
    private TextView tvPay2000;
    private TextView tvPayCustomize;
    private LinearLayout xtLayoutInput;
    private EditText etAmount;
    private LinearLayout xtLayoutWxPay;
    private ImageView xtCbWx;
    private LinearLayout xtLayoutZfbPay;
    private ImageView xtCbZfb;
    private TextView currencyAmount;
    private TextView tvPay;
    /**
     * Both runnables are supplied by the host and may be left unset; every call site checks for
     * null first.
     */
    private Runnable onBackCallback;
    private Runnable onPayResultCallback;

    /**
     * This default matches the WeChat checkmark selected in initView, so the two must change
     * together.
     */
    private String paymentMethod = PaymentFactory.PAYMENT_METHOD_WECHAT;

    /**
     * Builds the arguments that initData reads back under EXTRA_WALLET_BALANCE.
     */
    public static Bundle toBundle(String walletBalance) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_WALLET_BALANCE, walletBalance);
        return bundle;
    }

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    public void setOnPayResultCallback(Runnable onPayResultCallback) {
        this.onPayResultCallback = onPayResultCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_wallet_recharge";
    }

    @Override
    protected void initView(View root) {
        MaterialToolBar toolBar = findViewById(root, "wallet_recharge_toolbar");
        toolBar.setTitleSize(16);
        toolBar.setTitleCentered(false);
        toolBar.setNavigationOnClickListener(v -> {
            if (onBackCallback != null) {
                onBackCallback.run();
            }
        });

        tvCurrentBalance = findViewById(root, "xt_tv_current_balance");

        tvPay200 = findViewById(root, "xt_text_pay_200");
        tvPay200.setText(String.format("%s%s", BigDecimalHelper.getCurrencySymbol(), "200"));
        tvPay300 = findViewById(root, "xt_text_pay_300");
        tvPay300.setText(String.format("%s%s", BigDecimalHelper.getCurrencySymbol(), "300"));
        tvPay500 = findViewById(root, "xt_text_pay_500");
        tvPay500.setText(String.format("%s%s", BigDecimalHelper.getCurrencySymbol(), "500"));
        tvPay1000 = findViewById(root, "xt_text_pay_1000");
        tvPay1000.setText(String.format("%s%s", BigDecimalHelper.getCurrencySymbol(), "1000"));
        tvPay2000 = findViewById(root, "xt_text_pay_2000");
        tvPay2000.setText(String.format("%s%s", BigDecimalHelper.getCurrencySymbol(), "2000"));
        tvPayCustomize = findViewById(root, "xt_text_pay_customize");

        TextView customAmountSymbol = findViewById(root, "xt_custom_amount_symbol");
        customAmountSymbol.setText(BigDecimalHelper.getCurrencySymbol());
        xtLayoutInput = findViewById(root, "xt_layout_input");
        etAmount = findViewById(root, "xt_et_amount");
        etAmount.setFilters(new InputFilter[]{new NumberDigitFilter(0)});
        xtLayoutWxPay = findViewById(root, "xt_layout_wx_pay");
        xtCbWx = findViewById(root, "xt_cb_wx");
        xtLayoutZfbPay = findViewById(root, "xt_layout_zfb_pay");
        xtCbZfb = findViewById(root, "xt_cb_zfb");

        TextView currencySymbol = findViewById(root, "xt_currency_symbol");
        currencySymbol.setText(BigDecimalHelper.getCurrencySymbol());
        currencyAmount = findViewById(root, "xt_tv_amount");

        tvPay = findViewById(root, "xt_tv_pay");

        //默认选中1000，默认选中微信
        tvPay1000.setSelected(true);
        // This hard-coded text is also the amount that toPayment sends, so it must match the
        // preselected 1000 option.
        currencyAmount.setText("1000.00");
        xtCbWx.setSelected(true);
        xtCbZfb.setSelected(false);

        // Every preset handler clears the custom field before writing its own amount. That way the
        // preset value is the one left in currencyAmount, even if clearing the field fires the
        // text-change listener.
        tvPay200.setOnClickListener(v -> {
            setTextSelect(tvPay200);
            xtLayoutInput.setVisibility(View.GONE);
            etAmount.setText("");
            currencyAmount.setText("200.00");
        });
        tvPay300.setOnClickListener(v -> {
            setTextSelect(tvPay300);
            xtLayoutInput.setVisibility(View.GONE);
            etAmount.setText("");
            currencyAmount.setText("300.00");
        });
        tvPay500.setOnClickListener(v -> {
            setTextSelect(tvPay500);
            xtLayoutInput.setVisibility(View.GONE);
            etAmount.setText("");
            currencyAmount.setText("500.00");
        });
        tvPay1000.setOnClickListener(v -> {
            setTextSelect(tvPay1000);
            xtLayoutInput.setVisibility(View.GONE);
            etAmount.setText("");
            currencyAmount.setText("1000.00");
        });
        tvPay2000.setOnClickListener(v -> {
            setTextSelect(tvPay2000);
            xtLayoutInput.setVisibility(View.GONE);
            etAmount.setText("");
            currencyAmount.setText("2000.00");
        });
        // Shows the input box again and rebuilds the amount from any text already typed. For
        // example, "50" becomes "50.00", while empty text gives "0.00", which toPayment rejects.
        tvPayCustomize.setOnClickListener(v -> {
            setTextSelect(tvPayCustomize);
            xtLayoutInput.setVisibility(View.VISIBLE);
            String amount = etAmount.getText().toString().trim();
            if (TextHelper.isEmpty(amount)) {
                currencyAmount.setText("0.00");
            } else {
                currencyAmount.setText(amount + ".00");
            }
        });
        // The checkmarks and paymentMethod are updated together, so the value sent always matches
        // what the user sees selected.
        xtLayoutWxPay.setOnClickListener(v -> {
            xtCbWx.setSelected(true);
            xtCbZfb.setSelected(false);
            paymentMethod = PaymentFactory.PAYMENT_METHOD_WECHAT;
        });
        xtLayoutZfbPay.setOnClickListener(v -> {
            xtCbZfb.setSelected(true);
            xtCbWx.setSelected(false);
            paymentMethod = PaymentFactory.PAYMENT_METHOD_ALIPAY;
        });
        tvPay.setOnClickListener(v -> toPayment());

        // While the user types a custom amount, currencyAmount follows the input, rounded down to
        // two decimals. Empty text is replaced by "0" before parsing, so a cleared box shows zero
        // instead of passing an empty string to the parser.
        ViewHelper.setOnAfterTextChangedListener(etAmount, (text)->{
            String textAmount = (text == null || text.isEmpty())?"0":text;
            Number amount = BigDecimalHelper.format(textAmount);
            currencyAmount.setText(BigDecimalHelper.formatAmount(amount, 2,
                    RoundingMode.DOWN));
        });
    }

    @Override
    protected void initData() {
        // Registers this fragment to receive onPayResult. It must be removed in onDestroyView so
        // results stop reaching a fragment whose views are gone.
        PayResultDispatcher.with().addCallback(this);
        // Missing arguments are tolerated: Bundle.EMPTY yields null for the key, and TextView
        // shows null as empty text.
        Bundle bundle = getArguments() != null? getArguments(): Bundle.EMPTY;
        String balance = bundle.getString(EXTRA_WALLET_BALANCE);
        tvCurrentBalance.setText(balance);
    }

    @Override
    public void onDestroyView() {
        PayResultDispatcher.with().removeCallback(this);
        super.onDestroyView();
    }

    /**
     * Makes the six amount options act like radio buttons: it clears all of them, then selects the
     * one tapped.
     */
    private void setTextSelect(TextView textView) {
        tvPay200.setSelected(false);
        tvPay300.setSelected(false);
        tvPay500.setSelected(false);
        tvPay1000.setSelected(false);
        tvPay2000.setSelected(false);
        tvPayCustomize.setSelected(false);
        textView.setSelected(true);
    }

    /**
     * Checks run in order: login, a non-zero amount, then whether the chosen payment app is
     * installed. Each failure shows a toast and returns before any request is sent.
     */
    private void toPayment() {
        if (!AccountHelper.getDefault().isAuthToken()) {
            ToastHelper.show("请先登录");
            return;
        }
        String amount = currencyAmount.getText().toString();
        // Only the exact text "0.00" counts as no amount. The display string itself, such as
        // "300.00", is what goes into the request.
        if (amount.equals("0.00")) {
            ToastHelper.show("请选择充值金额");
            return;
        }
        // Only the install check for the currently selected method is applied.
        PaymentFactory payment = XTApiManager.with(getActivity()).pay();
        if (paymentMethod.equals(PaymentFactory.PAYMENT_METHOD_WECHAT) && !payment.isWeChatInstalled()) {
            ToastHelper.show("未检测到微信客户端，请安装后重试。");
            return;
        } else if (paymentMethod.equals(PaymentFactory.PAYMENT_METHOD_ALIPAY) && !payment.isAliPayInstalled()) {
            ToastHelper.show("未检测到支付宝客户端，请安装后重试。");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("token", AccountHelper.getDefault().getToken());
        map.put("paycode", paymentMethod);
        map.put("amount", amount);

        // The response is parsed in prepare, and the result is handled in onSuccess or onError.
        ClientRequest.with().post(HostConstants.rechargeParking, map,
                new Callback.PrepareCallback<String, ResultBody<Pair<OrderPayUrl, String>>>() {
                    @Override
                    public ResultBody<Pair<OrderPayUrl, String>> prepare(String resultJson) throws Throwable {
                        JSONObject json = new JSONObject(resultJson);
                        int code = json.optInt("code");
                        String msg = json.optString("msg");
                        if (json.has("data") && json.optJSONObject("data") != null) {
                            JSONObject dataJson = json.optJSONObject("data");
                            // This local holds the server's paycode and hides the paymentMethod
                            // field inside this block.
                            String paymentMethod = dataJson.optString("paycode");
                            String url = dataJson.optString("from");
                            String orderNumber = dataJson.optString("ordernumber");
                            Pair<OrderPayUrl, String> data = Pair.create(OrderPayUrl.create(paymentMethod, url), orderNumber);
                            return ResultBody.create(data, code, msg);
                        } else {
                            return ResultBody.<Pair<OrderPayUrl, String>>create(code, msg);
                        }
                    }

                    @Override
                    public void onSuccess(ResultBody<Pair<OrderPayUrl, String>> result) {
                        if (result.getCode() == 1) {
                            orderNumber = result.getData().second;
                            OrderPayUrl orderPayUrl = result.getData().first;
                            Intent intent = new Intent(getActivity(), WebPayActivity.class);
                            intent.putExtras(WebPayActivity.toBundle(Collections.singletonList(orderPayUrl)));
                            startActivity(intent);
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

    /**
     * Asks the server whether the order finished, and on success shows the new balance.
     */
    private void getOrderPaymentResult(String orderNo) {
        Map<String, String> map = new HashMap<>();
        map.put("token", AccountHelper.getDefault().getToken());
        map.put("ordernumber", orderNo);

        ClientRequest.with().post(HostConstants.getRechargeOrderStatus, map,
                new Callback.PrepareCallback<String, ResultBody<Pair<Integer, String>>>() {
                    @Override
                    public ResultBody<Pair<Integer, String>> prepare(String resultJson) throws Throwable {
                        JSONObject json = new JSONObject(resultJson);
                        int code = json.optInt("code");
                        String msg = json.optString("msg");
                        if (json.has("data") && json.optJSONObject("data") != null) {
                            JSONObject dataJson = json.optJSONObject("data");
                            int status = dataJson != null ? dataJson.optInt("status") : 0;
                            String money = dataJson != null ? dataJson.optString("money") : "";
                            return ResultBody.create(Pair.create(status, money), code, msg);
                        } else {
                            return ResultBody.<Pair<Integer, String>>create(code, msg);
                        }
                    }

                    @Override
                    public void onSuccess(ResultBody<Pair<Integer, String>> result) {
                        if (result.getCode() == 1) {
                            if (result.getData().first == 1) {
                                tvCurrentBalance.setText(result.getData().second);
                                if (onPayResultCallback != null) {
                                    onPayResultCallback.run();
                                }
                                ToastHelper.show("充值成功");
                            } else {
                                ToastHelper.show("充值失败");
                            }
                        } else {
                            ToastHelper.show(result.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        ToastHelper.show("充值失败");
                    }
                });
    }

    @Override
    public void onPayResult(int resultCode) {
        if (resultCode == PaymentFactory.PAYMENT_SUCCESS && !TextHelper.isEmpty(orderNumber)) {
            getOrderPaymentResult(orderNumber);
        } else {
            ToastHelper.show("支付失败");
        }
    }
}
