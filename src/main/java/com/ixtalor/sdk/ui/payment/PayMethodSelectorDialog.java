/*
 * Bottom-sheet dialog that lets the user pick Alipay or WeChat Pay from the methods the server
 * offers, and hands the matching server entry to a callback. Options come from the arguments when
 * toBundle was used, otherwise from a token-authenticated request. Either way, setPayMethodList
 * keeps the raw entries in payMethodList and builds display rows for the adapter. On confirm, the
 * adapter's selected row is mapped back to a raw entry by mode number: 3 for Alipay, 1 for WeChat.
 * The window is resized on start and on each configuration change.
 */
package com.ixtalor.sdk.ui.payment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.PayMethod;
import com.ixtalor.sdk.data.model.PayMethodOptions;
import com.ixtalor.sdk.factory.PaymentFactory;
import com.ixtalor.sdk.ui.payment.adapter.PayMethodListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 微信支付 and 支付宝选择窗口
 */
public class PayMethodSelectorDialog extends BaseDialogFragment {

    private static final String EXTRA_PAY_METHOD_LIST = "pay_method_list";
    private final PayMethodListAdapter adapter = new PayMethodListAdapter();
    /**
     * Raw server entries, kept so that a confirmed display row can be mapped back to one of them.
     */
    private final List<PayMethodOptions.PayList> payMethodList = new ArrayList<>();
    private Callback.Callable<PayMethodOptions.PayList> onCallback;

    public static Bundle toBundle(PayMethodOptions data) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_PAY_METHOD_LIST, data);
        return bundle;
    }

    public void setOnCallback(Callback.Callable<PayMethodOptions.PayList> onCallback) {
        this.onCallback = onCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_pay_method_selector";
    }

    @Override
    protected String dialogStyle() {
        return "AppTheme.ThemeOverlay.BottomSheetDialog";
    }

    @Override
    protected void initView(View view) {

        ListView payMethodList = findViewById(view, "pay_method_list");
        // Tapping a row only marks it checked in the adapter; nothing is passed on until confirm.
        payMethodList.setOnItemClickListener((parent, view1, position, id) -> adapter.setItemCheck(position));
        payMethodList.setAdapter(adapter);
        findViewById(view, "pay_method_cancel").setOnClickListener(v -> dismiss());
        ViewHelper.setSingleClick(findViewById(view, "pay_method_confirm"), v -> {
            PayMethod selected = adapter.getSelected();
            PayMethodOptions.PayList method = findPayMethodByMethod(selected);
            // When no raw entry has the selected row's mode, a toast is shown and the dialog stays
            // open.
            if (method == null) {
                ToastHelper.show("请选择一种支付方式!");
                return;
            }
            // Without a callback, the confirm tap does nothing further and the dialog stays open.
            if (onCallback != null) {
                onCallback.call(method);
                dismissAllowingStateLoss();
            }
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

    /**
     * 设置窗口大小
     * <p>
     * 根据横屏屏幕大小，横屏时窗口会变小
     */
    private void refreshWindowSize() {
        // Skips sizing while the host activity has no window.
        if (getActivity().getWindow() == null)
            return;
        setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Full width in portrait, half width otherwise: a screen width of 2400 gives a 1200-wide
        // dialog in landscape.
        double proportion = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 1 : 0.5;
        int width = BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), proportion).intValue();
        setDialogWidthAndHeight(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void initData() {

        setGravity(Gravity.BOTTOM);
        Bundle arguments = getArguments() != null ? getArguments() : Bundle.EMPTY;
        PayMethodOptions methodList = arguments.getParcelable(EXTRA_PAY_METHOD_LIST);
        // Options passed in the arguments skip the network request entirely.
        if (methodList != null)
            setPayMethodList(methodList);
        else
            getPayMethodList();
    }

    /**
     * 请求获取充值方式列表
     */
    private void getPayMethodList() {

        String token = AccountHelper.getDefault().getToken();
        // With no token, nothing is requested and no message is shown, so the list stays empty.
        if (TextHelper.isNotEmpty(token)) {
            Map<String, String> map = new HashMap<>();
            map.put("token", token);
            ClientRequest.with().post(HostConstants.getPayList, map, new Callback.PrepareCallback<String, ResultBody<PayMethodOptions>>() {
                @Override
                public ResultBody<PayMethodOptions> prepare(String rawResult) throws Throwable {
                    return PayMethodOptions.format(rawResult);
                }

                @Override
                public void onSuccess(ResultBody<PayMethodOptions> result) {
                    if (result.getCode() == 1) {
                        // Code 1 fills the list; any other code shows the server message and
                        // leaves the list as it was.
                        setPayMethodList(result.getData());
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
     * 设置充值方式
     *
     * @param data 数据
     */
    private void setPayMethodList(PayMethodOptions data) {

        if (!payMethodList.isEmpty())
            payMethodList.clear();
        // A null options object and a null inner list both leave payMethodList empty, so the
        // adapter gets no rows.
        payMethodList.addAll(data != null && data.getPayList() != null ? data.getPayList() : Collections.emptyList());
        List<PayMethod> currentList = new ArrayList<>();
        // Only Alipay and WeChat entries whose isPayStatus is true become rows. Other codes and
        // disabled entries are left out of the display but stay in payMethodList. The WeChat row
        // starts checked.
        for (PayMethodOptions.PayList item : payMethodList) {
            // 支付宝支付方式
            if (item.getPayCode().equals(PaymentFactory.PAYMENT_METHOD_ALIPAY) && item.isPayStatus())
                currentList.add(PayMethod.newBuilder(3)
                        .setIcon(ResHelper.getDrawable(getActivity(), "xt_icon_alipay"))
                        .setTitle("支付宝支付")
                        .build());
            else if (item.getPayCode().equals(PaymentFactory.PAYMENT_METHOD_WECHAT) && item.isPayStatus())
                currentList.add(PayMethod.newBuilder(1)
                        .setIcon(ResHelper.getDrawable(getActivity(), "xt_icon_wechat"))
                        .setTitle("微信支付")
                        .setChecked(true)
                        .build());
        }
        // Reversing flips the server order: entries [Alipay, WeChat] are displayed as WeChat, then
        // Alipay.
        Collections.reverse(currentList);
        adapter.setDataChanged(currentList);
    }

    /**
     * 根据指定支付方式返回服务器接口的支付方式
     *
     * @return 支付方式
     */
    private PayMethodOptions.PayList findPayMethodByMethod(PayMethod method) {

        // Returns the first raw entry whose pay code fits the row's mode, or null when none does;
        // isPayStatus is not consulted here.
        for (PayMethodOptions.PayList item : payMethodList) {
            if (item.getPayCode().equals(PaymentFactory.PAYMENT_METHOD_ALIPAY) && method.getMode() == 3)
                return item;
            else if (item.getPayCode().equals(PaymentFactory.PAYMENT_METHOD_WECHAT) && method.getMode() == 1)
                return item;
        }
        return null;
    }
}
