/*
 * Shows a non-cancelable dialog with a QR code for a WeChat or Alipay order payment URL, then
 * tracks whether the order has been paid. initData picks the first entry with a non-empty URL,
 * renders it as a 200x200 bitmap and posts two delayed messages to orderPayResultHandler: a 3 s
 * poll and a 180 s timeout. Each poll queries queryOrderPayResult and re-posts itself until the
 * order reads as paid. The close button, the poll and the timeout all run the same server query
 * but react differently, reporting COMPLETED, FAILURE or EXCEED through onPayResultCallback.
 * onDestroyView cancels any pending messages.
 */
package com.ixtalor.sdk.ui.payment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.provider.ApplicationProvider;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.zxing.QRCodeHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.OrderPayUrl;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫码支付对话框
 */
public class ScanQRCodePayDialog extends BaseDialogFragment {

    /**
     * 携带的数据
     */
    private static final String EXTRA_PAY_TYPE = "pay_type";
    private static final String EXTRA_ORDER_NO = "order_no";
    private static final String EXTRA_PAY_URL = "pay_url";

    /**
     * Returns null and shows nothing when the activity is null or the URL list is null or empty;
     * the list is copied into an ArrayList because Bundle stores parcelable lists only as
     * ArrayList.
     */
    public static ScanQRCodePayDialog show(Activity activity, boolean isWeChatPay, String orderNo, List<OrderPayUrl> orderPayUrl) {
        if (null == activity || null == orderPayUrl || orderPayUrl.isEmpty()) {
            return null;
        }
        final Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_PAY_TYPE, isWeChatPay);
        bundle.putString(EXTRA_ORDER_NO, orderNo);
        bundle.putParcelableArrayList(EXTRA_PAY_URL, new ArrayList<>(orderPayUrl));
        // 对话框
        final String tag = ScanQRCodePayDialog.class.getSimpleName();
        final ScanQRCodePayDialog dialog = new ScanQRCodePayDialog();
        return dialog.showDialog(activity.getFragmentManager(), tag, bundle);
    }

    /**
     * 支付结果任务对应的消息码
     * <p>
     * 延时每3s检查一次
     */
    public static final int ACTION_TASK_WHAT = 1000;
    public static final int ACTION_TASK_DELAY_MILLIS = 3000;

    /**
     * 支付结果超过时间对应的消息码
     * <p>
     * 180s后表示支付耗时超时
     */
    public static final int ACTION_TIMEOUT_WHAT = 1001;
    /**
     * 3 * 60 * 1000 = 180000 ms; unlike the 3 s poll, this message is posted once in initData and
     * is never re-posted.
     */
    public static final int ACTION_TIMEOUT_DELAY_MILLIS = 3 * 60 * 1000;

    /**
     * 支付操作类型的结果
     */
    public enum Result {

        /**
         * 支付完成 支付失败 支付超时
         */
        COMPLETED, FAILURE, EXCEED

    }

    private String orderNo;
    /**
     * One handler carries both message codes, so removeMessages(ACTION_TASK_WHAT) cancels only the
     * poll and leaves the timeout pending.
     */
    private final ScanQRCodePayHandler orderPayResultHandler = new ScanQRCodePayHandler();

    private LoadingDialogWrapper loadingDialog;

    /**
     * 支付结果回调
     */
    private Callback.Callable<Result> onPayResultCallback;

    public void setOnPayResultCallback(Callback.Callable<Result> onPayResultCallback) {
        this.onPayResultCallback = onPayResultCallback;
    }

    private ImageView payMethodLogoView;
    private TextView payMethodTitleView;
    private ImageView qrCodeView;
    private TextView payMethodTipView;

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_scan_qr_code_pay";
    }

    @Override
    protected void initView(View rootView) {
        loadingDialog = LoadingDialogWrapper.create(getActivity());

        payMethodLogoView = findViewById(rootView, "scan_qr_code_pay_method_logo");
        payMethodTitleView = findViewById(rootView, "scan_qr_code_pay_method_title");
        qrCodeView = findViewById(rootView, "scan_qr_code");
        payMethodTipView = findViewById(rootView, "scan_qr_code_tips");
        // The close button runs a user-triggered status check rather than closing directly: if the
        // order is not yet paid, FAILURE is reported and then the dialog dismisses.
        findViewById(rootView, "scan_qr_code_close").setOnClickListener(view -> getOrderPayResult(false));
    }

    @Override
    protected void initData() {
        // Back presses and outside touches cannot close the dialog, so it ends only through a
        // result query or the close button.
        setCancelable(false);

        // With missing arguments, the empty bundle gives an empty order number, a false pay type
        // and a null URL list, and the null list then leads to the FAILURE path below.
        Bundle bundle = getArguments() != null ? getArguments() : Bundle.EMPTY;
        orderNo = bundle.getString(EXTRA_ORDER_NO, "");

        boolean isWeChatPay = bundle.getBoolean(EXTRA_PAY_TYPE);
        List<OrderPayUrl> payUrls = bundle.getParcelableArrayList(EXTRA_PAY_URL);

        OrderPayUrl orderPayUrl = getOrderPayUrl(payUrls);
        // On this path, and on the bitmap failure below, FAILURE is reported but neither the poll
        // nor the timeout is posted.
        if (orderPayUrl == null) {
            LogUtil.e("二维码支付时获取到的对应支付地址为空!");
            if (null != onPayResultCallback) {
                onPayResultCallback.call(Result.FAILURE);
            }
            return;
        }

        payMethodTitleView.setText(isWeChatPay ? "微信支付" : "支付宝支付");
        payMethodLogoView.setImageDrawable(getDrawable(isWeChatPay ? "xt_icon_wechat" : "xt_icon_alipay"));
        payMethodTipView.setText(String.format("未检测到%s，请扫码完成支付", isWeChatPay ? "微信客户端" : "支付宝客户端"));

        String payUrl = orderPayUrl.getResult();

        // 利用线程池中的线程来执行生成二维码
        Bitmap qrCodeBitmap = ApplicationProvider.getDefaultPoolExecutor()
                .execute(() -> QRCodeHelper.createQRCodeBitmap(payUrl, 200, 200, "1"));
        if (qrCodeBitmap == null) {
            LogUtil.e("扫码支付二维码生成失败!");
            if (null != onPayResultCallback) {
                onPayResultCallback.call(Result.FAILURE);
            }
            return;
        }

        qrCodeView.setImageBitmap(qrCodeBitmap);

        // 执行轮询检查
        orderPayResultHandler.sendEmptyMessageDelayed(ACTION_TASK_WHAT, ACTION_TASK_DELAY_MILLIS);
        orderPayResultHandler.setOnTaskCallback(() -> getOrderPayResult(true));

        // 计算支付倒计时
        orderPayResultHandler.sendEmptyMessageDelayed(ACTION_TIMEOUT_WHAT, ACTION_TIMEOUT_DELAY_MILLIS);
        orderPayResultHandler.setTimeoutCallback(this::getOrderPayTimeout);
    }

    /**
     * 从支付地址集合中提取有效的二维码支付地址数据
     *
     * @param payUrls 获取到的支付地址
     * @return {@link OrderPayUrl}
     */
    private OrderPayUrl getOrderPayUrl(List<OrderPayUrl> payUrls) {
        // Returns the first entry whose result string is non-empty, so with [empty, "url-a",
        // "url-b"] it picks "url-a"; it returns null for a null or empty list or when every result
        // is empty.
        if (null == payUrls || payUrls.isEmpty()) {
            return null;
        }

        for (OrderPayUrl payUrl : payUrls) {
            if (TextHelper.isNotEmpty(payUrl.getResult())) {
                return payUrl;
            }
        }
        return null;
    }

    /**
     * 执行获取订单二维码支付结果逻辑
     * <p>
     * 如果没有获取到支付结果则 3s 后延时检查一次
     */
    private void getOrderPayResult(boolean isExecuteTask) {
        // isExecuteTask is true for a timed poll and false for the close button; only the
        // user-triggered check shows and hides the loading dialog.
        if (!isExecuteTask) {
            loadingDialog.show();
        }

        // Drops any pending poll so a manual check and a timed poll never overlap.
        orderPayResultHandler.removeMessages(ACTION_TASK_WHAT);

        Map<String, String> params = new HashMap<>();
        params.put("token", AccountHelper.getDefault().getToken());
        params.put("ordernumber", orderNo);
        ClientRequest.with().post(HostConstants.queryOrderPayResult, params, new Callback.PrepareCallback<String, ResultBody<Integer>>() {
            @Override
            public ResultBody<Integer> prepare(String response) throws Throwable {
                LogUtil.i("查询订单支付结果：" + response);
                return formatResult(response);
            }

            @Override
            public void onSuccess(ResultBody<Integer> result) {
                if (!isExecuteTask) {
                    loadingDialog.dismiss();
                }

                // "Paid" requires both a response code of 1 and a status of 1 as parsed by
                // formatResult.
                if (result.getCode() == 1 && result.getData() == 1) {
                    if (null != onPayResultCallback) {
                        onPayResultCallback.call(Result.COMPLETED);
                    }

                    dismissAllowingStateLoss();
                } else {
                    // An unpaid timed poll schedules the next poll 3 s later, while an unpaid
                    // check from the close button ends the dialog with FAILURE.
                    if (isExecuteTask) {
                        orderPayResultHandler.sendEmptyMessageDelayed(ACTION_TASK_WHAT, ACTION_TASK_DELAY_MILLIS);
                    } else {
                        if (null != onPayResultCallback) {
                            onPayResultCallback.call(Result.FAILURE);
                        }

                        dismissAllowingStateLoss();
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.e(ex.getMessage());
                if (!isExecuteTask) {
                    loadingDialog.dismiss();
                }

                // A failed request is handled like an unpaid response: a poll retries in 3 s, and
                // a check from the close button reports FAILURE and dismisses.
                if (isExecuteTask) {
                    orderPayResultHandler.sendEmptyMessageDelayed(ACTION_TASK_WHAT, ACTION_TASK_DELAY_MILLIS);
                } else {
                    if (null != onPayResultCallback) {
                        onPayResultCallback.call(Result.FAILURE);
                    }

                    dismissAllowingStateLoss();
                }
            }
        });
    }

    /**
     * 执行获取订单二维码支付结果超过了预定3分钟时间段内的逻辑
     */
    private void getOrderPayTimeout() {
        // Cancels the pending poll so this final query decides the outcome alone: a paid order
        // still reports COMPLETED, and anything else, including a request error, reports EXCEED.
        orderPayResultHandler.removeMessages(ACTION_TASK_WHAT);

        Map<String, String> params = new HashMap<>();
        params.put("token", AccountHelper.getDefault().getToken());
        params.put("ordernumber", orderNo);
        ClientRequest.with().post(HostConstants.queryOrderPayResult, params, new Callback.PrepareCallback<String, ResultBody<Integer>>() {
            @Override
            public ResultBody<Integer> prepare(String response) throws Throwable {
                LogUtil.i("查询订单支付结果：" + response);
                return formatResult(response);
            }

            @Override
            public void onSuccess(ResultBody<Integer> result) {
                if (result.getCode() == 1 && result.getData() == 1) {
                    if (null != onPayResultCallback) {
                        onPayResultCallback.call(Result.COMPLETED);
                    }

                    dismissAllowingStateLoss();
                } else {
                    if (null != onPayResultCallback) {
                        onPayResultCallback.call(Result.EXCEED);
                    }

                    dismissAllowingStateLoss();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (null != onPayResultCallback) {
                    onPayResultCallback.call(Result.EXCEED);
                }
                dismissAllowingStateLoss();
            }
        });
    }

    /**
     * 格式化数据结果
     *
     * @param response 响应结果
     * @return {@link ResultBody}
     * @throws JSONException 解析异常
     */
    private ResultBody<Integer> formatResult(String response) throws JSONException {
        // Example: {"code":1,"msg":"ok","data":{"status":1}} yields data 1 and code 1. If "data"
        // exists but is not an object or has no "status", data is 0. If there is no "data" key at
        // all, the two-argument create is used.
        JSONObject jsonObject = new JSONObject(response);
        int code = jsonObject.optInt("code");
        String msg = jsonObject.optString("msg");
        if (jsonObject.has("data")) {
            //状态 0 == 未支付 1 == 已支付
            JSONObject dataJsonObject = jsonObject.optJSONObject("data") != null ? jsonObject.optJSONObject("data") : new JSONObject();
            int resData = dataJsonObject != null && dataJsonObject.has("status") ? dataJsonObject.optInt("status") : 0;
            return ResultBody.create(resData, code, msg);
        } else {
            return ResultBody.create(code, msg);
        }
    }

    @Override
    public void onDestroyView() {
        // Removes both pending messages so neither a poll nor the timeout runs after the dialog's
        // view is gone.
        orderPayResultHandler.removeMessages(ACTION_TASK_WHAT);
        orderPayResultHandler.removeMessages(ACTION_TIMEOUT_WHAT);
        super.onDestroyView();
    }

}
