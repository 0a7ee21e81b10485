/*
 * Shows the details of one spend order and lets the user cancel it. The order number arrives in
 * the arguments Bundle built by toBundle(), and initData() reads it into orderNumber, which
 * orderCancel() later reuses. initView() must bind the views before initData()'s network callback
 * fills them: the order status picks the icon, label, colour and whether the action bar shows, and
 * each pay log with status 1 adds a payment row. Cancelling goes tvCancel click, then a confirm
 * dialog, then orderCancel(). The host gets control back through onBackCallback from the toolbar
 * or after a successful cancel.
 */
package com.ixtalor.sdk.ui.order;

import android.app.AlertDialog;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.OrderInfoBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailFragment extends BaseFragment {

    /**
     * Bundle key that both toBundle() and initData() use, so the two must stay in sync.
     */
    private static final String EXTRA_ORDER_NUMBER = "order_number";

    /**
     * Holds the cancel and continue-payment buttons; the order status decides if it is shown.
     */
    private LinearLayout llOperating;
    private TextView tvCancel, tvMakeUp, order_info_states;

    /**
     * Builds the arguments Bundle for this fragment; the caller must attach it with setArguments
     * before initData() runs, or orderNumber ends up null.
     */
    public static Bundle toBundle(String orderNumber){
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_ORDER_NUMBER, orderNumber);
        return bundle;
    }

    private TextView order_name, order_amount, order_number, order_time;
    private LinearLayout pay_type;
    private String orderNumber;
    /**
     * Optional hook the host sets to leave this screen; every call site checks it for null first,
     * so leaving it unset makes back and a successful cancel do nothing here.
     */
    private Runnable onBackCallback;

    public void setOnBackCallback(Runnable onBackCallback){
        this.onBackCallback = onBackCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_order_detail";
    }

    @Override
    protected void initView(View rootView) {
        MaterialToolBar materialToolBar = findViewById(rootView,"order_detail_toolbar");
        materialToolBar.setTitleSize(16);
        materialToolBar.setTitleCentered(false);
        // The toolbar's back arrow only runs the host callback and does not pop anything itself.
        materialToolBar.setNavigationOnClickListener(v -> {
            if(onBackCallback != null){
                onBackCallback.run();
            }
        });

        //获取控件
        llOperating = findViewById(rootView, "xt_ll_order_info_operating");
        tvCancel = findViewById(rootView,"xt_tv_order_info_cancel");
        tvMakeUp = findViewById(rootView,"xt_tv_order_info_make_up");
        order_info_states = findViewById(rootView,"xt_tv_order_info_states");
        order_name = findViewById(rootView,"xt_tv_order_name");
        order_amount = findViewById(rootView,"xt_tv_order_amount");
        order_number = findViewById(rootView,"xt_tv_order_number");
        order_time = findViewById(rootView,"xt_tv_order_time");
        pay_type = findViewById(rootView,"xt_ll_pay_type");

        //取消按钮
        tvCancel.setOnClickListener(v -> showCancelOrderDialog());
    }

    /**
     * Filled only after a successful detail response with code 1; it stays null before that.
     */
    private OrderInfoBean orderBean;

    @Override
    protected void initData() {
        //获取订单详情
        Bundle bundle = getArguments() != null ? getArguments() : Bundle.EMPTY;
        // A missing arguments Bundle falls back to Bundle.EMPTY, so orderNumber becomes null
        // instead of throwing.
        orderNumber = bundle.getString(EXTRA_ORDER_NUMBER);
        String token = AccountHelper.getDefault().getToken();
        // Without a stored login token no request is sent and the screen keeps its layout
        // defaults.
        if (TextHelper.isNotEmpty(token)){
            Map<String, String> map = new HashMap<>();
            map.put("token",token);
            map.put("ordernumber",orderNumber);
            // Posts the token and order number to the detail endpoint; onSuccess parses the reply
            // into orderBean and then binds every view in one pass.
            ClientRequest.with().post(HostConstants.getSpendOrderDetail, map, new Callback.CommonCallback<String>(){

                @Override
                public void onSuccess(String result) {
                    LogUtil.i("订单详情数据：" + result);
                    try {
                        JSONObject object = new JSONObject(result);
                        int code = object.optInt("code");
                        String msg = object.optString("msg");
                        //判断请求结果
                        if (code == 1){
                            // The reply is expected to look like
                            // {"code":1,"data":{"orderInfo":{...}}}; each field is read with opt*,
                            // so a missing key gives an empty string or 0, not an exception.
                            JSONObject data = object.optJSONObject("data");
                            JSONObject orderInfo = data.optJSONObject("orderInfo");
                            orderBean = new OrderInfoBean();
                            orderBean.setOrdernumber(orderInfo.optString("ordernumber"));
                            orderBean.setGame_name(orderInfo.optString("game_name"));
                            orderBean.setOrderamount(orderInfo.optString("orderamount"));
                            orderBean.setStatus(orderInfo.optInt("status"));
                            orderBean.setCreatetime(orderInfo.optString("createtime"));
                            orderBean.setPayamount(orderInfo.optString("payamount"));
                            orderBean.setNickname(orderInfo.optString("nickname"));

                            // The goods list is set on the bean only when the array has at least
                            // one entry, which is what lets the later get(0) assume an element.
                            JSONArray order_goods = orderInfo.optJSONArray("order_goods");
                            if (order_goods != null && order_goods.length() > 0){
                                List<OrderInfoBean.OrderGoodsBean> orderList = new ArrayList<>();
                                for (int i = 0; i < order_goods.length(); i++){
                                    OrderInfoBean.OrderGoodsBean orderGoodsBean = new OrderInfoBean.OrderGoodsBean();
                                    orderGoodsBean.setName(order_goods.optJSONObject(i).optString("name"));
                                    orderGoodsBean.setDetails(order_goods.optJSONObject(i).optString("details"));
                                    orderList.add(orderGoodsBean);
                                }
                                orderBean.setOrder_goods(orderList);
                            }

                            // Pay logs keep every entry whatever its status; filtering to status 1
                            // happens when the rows are built below.
                            JSONArray order_pay_logs = orderInfo.optJSONArray("order_pay_logs");
                            if (order_pay_logs != null && order_pay_logs.length() > 0){
                                List<OrderInfoBean.OrderPayLogsBean> payList = new ArrayList<>();
                                for (int i = 0; i < order_pay_logs.length(); i++){
                                    OrderInfoBean.OrderPayLogsBean orderPayLogsBean = new OrderInfoBean.OrderPayLogsBean();
                                    orderPayLogsBean.setPaycodename(order_pay_logs.optJSONObject(i).optString("paycodename"));
                                    orderPayLogsBean.setAmount(order_pay_logs.optJSONObject(i).optString("amount"));
                                    orderPayLogsBean.setPaynumber(order_pay_logs.optJSONObject(i).optString("paynumber"));
                                    orderPayLogsBean.setStatus(order_pay_logs.optJSONObject(i).optInt("status"));
                                    orderPayLogsBean.setCreatetime(order_pay_logs.optJSONObject(i).optString("createtime"));
                                    payList.add(orderPayLogsBean);
                                }
                                orderBean.setOrder_pay_logs(payList);
                            }

                            //判断订单状态
                            switch (orderBean.getStatus()){
                                // Status 0 is pending payment: the action bar is shown and the
                                // amount uses the theme colour.
                                case 0:
                                    Drawable drawableWait = getDrawable("xt_order_wait");
                                    drawableWait.setBounds(0,0,drawableWait.getMinimumWidth(),drawableWait.getMinimumHeight());
                                    order_info_states.setCompoundDrawables(drawableWait,null,null,null);
                                    order_info_states.setText("待支付");
                                    tvMakeUp.setText("￥" + orderBean.getPayamount() + " 继续支付");
                                    llOperating.setVisibility(View.VISIBLE);
                                    order_amount.setTextColor(ResHelper.getColor(getActivity(),"xt_color_theme"));
                                    break;
                                // Status 1 is a completed trade: the action bar is hidden and the
                                // amount uses the other colour.
                                case 1:
                                    Drawable drawableSuccess = getDrawable("xt_order_success");
                                    drawableSuccess.setBounds(0,0,drawableSuccess.getMinimumWidth(),drawableSuccess.getMinimumHeight());
                                    order_info_states.setCompoundDrawables(drawableSuccess,null,null,null);
                                    order_info_states.setText("交易成功");
                                    tvMakeUp.setText("￥" + orderBean.getPayamount() + " 继续支付");
                                    llOperating.setVisibility(View.GONE);
                                    order_amount.setTextColor(ResHelper.getColor(getActivity(),"xt_color_zi_hui"));
                                    break;
                                // Status 2 is a failed trade, which, like pending, keeps the
                                // cancel and continue-payment buttons visible.
                                case 2:
                                    Drawable drawableFail = getDrawable("xt_order_fail");
                                    drawableFail.setBounds(0,0,drawableFail.getMinimumWidth(),drawableFail.getMinimumHeight());
                                    order_info_states.setCompoundDrawables(drawableFail,null,null,null);
                                    order_info_states.setText("交易失败");
                                    tvMakeUp.setText("￥" + orderBean.getPayamount() + " 继续支付");
                                    llOperating.setVisibility(View.VISIBLE);
                                    order_amount.setTextColor(ResHelper.getColor(getActivity(),"xt_color_theme"));
                                    break;
                                // Status 4 is a closed order; any status not listed, such as 3,
                                // leaves the icon, label, buttons and colour as the layout defines
                                // them.
                                case 4:
                                    Drawable drawableCancel = getDrawable("xt_order_cancel");
                                    drawableCancel.setBounds(0,0,drawableCancel.getMinimumWidth(),drawableCancel.getMinimumHeight());
                                    order_info_states.setCompoundDrawables(drawableCancel,null,null,null);
                                    order_info_states.setText("交易关闭");
                                    tvMakeUp.setText("￥" + orderBean.getPayamount() + " 继续支付");
                                    llOperating.setVisibility(View.GONE);
                                    order_amount.setTextColor(ResHelper.getColor(getActivity(),"xt_color_zi_hui"));
                                    break;
                            }

                            // Only the first goods entry names the order; further entries are
                            // parsed but not displayed.
                            if (orderBean.getOrder_goods() != null){
                                order_name.setText("购买游戏内" + orderBean.getOrder_goods().get(0).getName() + "商品");
                            }
                            // The amount is shown with a leading minus, e.g. an orderamount of
                            // "6.00" reads "-6.00".
                            order_amount.setText("-" + orderBean.getOrderamount());
                            order_number.setText(orderBean.getOrdernumber());
                            order_time.setText(orderBean.getCreatetime());

                            if (orderBean.getOrder_pay_logs() != null && orderBean.getOrder_pay_logs().size() > 0){
                                for (int i = 0; i < orderBean.getOrder_pay_logs().size(); i++) {
                                    OrderInfoBean.OrderPayLogsBean orderLog = orderBean.getOrder_pay_logs().get(i);
                                    // Only pay logs with status 1 get a row, e.g. logs with
                                    // statuses 0, 1, 1 give two rows under pay_type.
                                    if (orderLog.getStatus() == 1){
                                        // Each row is inflated with a null parent, so addView
                                        // below gives it pay_type's default layout params.
                                        View view = LayoutInflater.from(getActivity()).inflate(ResHelper.getLayout(getActivity(),"xt_order_info_pay_type"),null);
                                        TextView order_info_pay_type = ResHelper.findViewById(view, "xt_order_info_pay_type");
                                        TextView order_info_pay_amount = ResHelper.findViewById(view,"xt_order_info_pay_amount");
                                        order_info_pay_type.setText(orderLog.getPaycodename() + "：");
                                        order_info_pay_amount.setText("￥" + orderLog.getAmount());

                                        // Rows are appended after whatever pay_type already
                                        // contains.
                                        pay_type.addView(view);
                                    }
                                }
                            }


                        }else {
                            // Any code other than 1 only shows a toast; the server's msg is not
                            // displayed here.
                            ToastHelper.show("暂无订单详情");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtil.e("订单详情数据解析异常");
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    LogUtil.e(ex.getMessage());
                }
            });
        }else{
            // Same login check as orderCancel(), so an unlogged user sees a prompt instead of a
            // request.
            ToastHelper.show("请先登录");
        }

    }

    /**
     * Relies on orderNumber that initData() set, so it only makes sense after the detail request
     * has been sent.
     */
    private void orderCancel(){
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isNotEmpty(token)){
            Map<String, String> map = new HashMap<>();
            map.put("token",token);
            map.put("ordernumber",orderNumber);
            // Sends the fixed order_type "spend", matching the spend-order detail endpoint used
            // above.
            map.put("order_type","spend");
            ClientRequest.with().post(HostConstants.operateOrder, map, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    LogUtil.i("取消订单：" + result);
                    try {
                        JSONObject object = new JSONObject(result);
                        int code = object.optInt("code");
                        String msg = object.optString("msg");
                        JSONObject data = object.optJSONObject("data");
                        // Success is judged by data.status and not by the top-level code, so a
                        // missing data object counts as status 0 and falls to the msg toast.
                        int status = data != null ? data.optInt("status") : 0;
                        //判断请求结果
                        if (status == 1){
                            ToastHelper.show("订单取消成功");
                            // After a successful cancel the host callback closes this screen; the
                            // detail views are not refreshed here.
                            if(onBackCallback != null){
                                onBackCallback.run();
                            }
                        }else {
                            ToastHelper.show(msg);
                        }
                    } catch (JSONException e){
                        // A reply that is not valid JSON is only logged, and the user sees no
                        // toast.
                        LogUtil.e(":取消订单数据解析异常");
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    LogUtil.e(ex.getMessage());
                }
            });
        }else{
            ToastHelper.show("请先登录");
        }
    }

    private AlertDialog alertDialog;
    private TextView dialogSubmit,dialogCancel;
    /**
     * Each call inflates and creates a new dialog and replaces alertDialog, so the listeners
     * always dismiss the most recent one.
     */
    private void showCancelOrderDialog() {
        View viewCancel = View.inflate(getActivity(), ResHelper.getLayout(getActivity(),"xt_dialog_order_cancel_confirm"), null);
        AlertDialog.Builder builderCancel = new AlertDialog.Builder(getActivity()).setView(viewCancel);
        // The dialog is shown before its window is sized, because getWindow() and its size
        // settings are used only after show().
        alertDialog = builderCancel.create();
        alertDialog.show();

        //获取弹窗的窗口
        Window window = alertDialog.getWindow();

        WindowManager windowManager = window.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        //下面解决不同手机比例，弹窗大小，位置
        Point point = new Point();
        display.getSize(point);
        // Landscape sizes from the shorter side, point.y; on 2340x1080 the width is
        // (int)(1080*0.7F*1.1) = 831 and the height (int)(1080*0.6F) = 648.
        if(point.x >= point.y){ //横屏
            window.getAttributes().width = (int)(point.y * 0.7F * 1.1);
            window.getAttributes().height = (int)(point.y * 0.6F);
        }else{//竖屏
            // Portrait sizes from point.x; on 1080x2340 the width is 756 and the height 648, so
            // both orientations take the height from the shorter side.
            window.getAttributes().width = (int)(point.x * 0.7F);
            window.getAttributes().height = (int)(point.x * 0.6F);
        }
        window.setGravity(Gravity.CENTER);
        dialogSubmit = ResHelper.findViewById(viewCancel,"xt_alert_dialog_tv_confirm_submit");
        dialogCancel = ResHelper.findViewById(viewCancel,"xt_alert_dialog_tv_confirm_cancel");

        // Confirm and dismiss are wired to shared listener fields that read alertDialog at click
        // time.
        dialogSubmit.setOnClickListener(onConfirmListener);
        dialogCancel.setOnClickListener(onCancelListener);
    }

    private View.OnClickListener onCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(alertDialog != null) {
                alertDialog.dismiss();
            }
        }
    };

    /**
     * Dismisses first and then sends the cancel request, whose result shows only as a toast and
     * through onBackCallback.
     */
    private View.OnClickListener onConfirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(alertDialog != null) {
                alertDialog.dismiss();
                // Runs only when a dialog exists, so a cancel request always follows a
                // confirmation.
                orderCancel();
            }
        }
    };

}
