/*
 * Starts an in-app purchase and passes its result code back to the caller. goods stores the order
 * and the result callback. It then checks for an auth token, a secondary account with a play
 * token, and channel data, and opens GamePropsBuyActivity with the order packed into its extras.
 * The constructor registers the instance with PayResultDispatcher, which later calls onPayResult;
 * that method forwards the code to the callback saved by the latest goods call. Two helpers report
 * whether given payment app packages are installed.
 */
package com.ixtalor.sdk.factory;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.sdk.OrderInfo;
import com.ixtalor.sdk.XTApiCallbacks;
import com.ixtalor.sdk.data.channel.ChannelHelper;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.GameOrderParams;
import com.ixtalor.sdk.data.model.SecondaryAccountLoginResult;
import com.ixtalor.sdk.ui.goods.GamePropsBuyActivity;
import com.ixtalor.sdk.ui.payment.OnPayResultCallback;
import com.ixtalor.sdk.ui.payment.PayResultDispatcher;

/**
 * desc : 支付工厂
 */
public class PaymentFactory extends XTApiAbstract implements OnPayResultCallback {
    /** 支付宝支付方式 */
    public static String PAYMENT_METHOD_ALIPAY = "alipay";
    /** 微信支付方式 */
    public static String PAYMENT_METHOD_WECHAT = "wxpay";
    /** 支付回调 */
    private XTApiCallbacks.OnPaymentResultCallbacks onPaymentResultCallbacks;
    /** 订单信息 */
    private OrderInfo orderInfo;

    /** 支付参数 */
    public static final String EXTRA_PAYMENT_PARAMS = "payment_params";
    /** 支付成功 */
    public static final int PAYMENT_SUCCESS = 1;
    /** 支付失败 */
    public static final int PAYMENT_FAILURE = 0;

    public PaymentFactory(Activity activity) {
        super(activity);
        // Registration happens at construction, so a result can arrive before goods has stored a
        // callback; onPayResult then drops that code.
        PayResultDispatcher.with().addCallback(this);
    }

    /**
     * 调起充值
     * @param orderInfo 订单信息
     */
    public void goods(OrderInfo orderInfo, XTApiCallbacks.OnPaymentResultCallbacks onPaymentResultCallbacks) {
        // Both fields are set before the checks, so getOrderInfo returns this order and results
        // reach this callback even when the purchase screen never opens.
        this.orderInfo = orderInfo;
        this.onPaymentResultCallbacks = onPaymentResultCallbacks;
        final SecondaryAccountLoginResult login = AccountHelper.getDefault().getSecondaryAccount();
        if (AccountHelper.getDefault().isAuthToken()
                && login != null
                && !TextHelper.isEmpty(login.getUserPlayToken())) {
            if (!ChannelHelper.with().hasChannelContent()) {
                ToastHelper.show("渠道信息异常");
                return;
            }
            // This instance serves as the Context for both the Intent and the start call.
            Intent intent = new Intent(this, GamePropsBuyActivity.class);
            intent.putExtras(GamePropsBuyActivity.toBundle(GameOrderParams.build(orderInfo)));
            startActivity(intent);
        } else {
            ToastHelper.show("请先登录");

        }
    }

    /**
     * 获取订单信息
     * @return OrderInfo
     */
    public OrderInfo getOrderInfo() {
        return orderInfo;
    }

    /**
     * 描述：是否安装了微信
     */
    public boolean isWeChatInstalled() {
        try {
            PackageManager pm = getPackageManager();
            // getPackageInfo throws when the package is absent, and the catch turns that into
            // false.
            PackageInfo info = pm.getPackageInfo("com.tencent.mm", 0);
            return info != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 描述：是否安装了支付宝
     */
    public boolean isAliPayInstalled() {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo info = pm.getPackageInfo("com.eg.android.AlipayGphone", 0);
            return info != null;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onPayResult(int code) {
        if (onPaymentResultCallbacks != null) {
            onPaymentResultCallbacks.onCallback(code);
        }
    }
}
