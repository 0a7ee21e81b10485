/*
 * Customer-service dialog with two contact rows, one for QQ and one for WeChat, filled from the
 * server's basic config. initView binds the views and makes the back key close the dialog.
 * initData posts the stored token; on a successful reply it fills the titles, values and icons and
 * attaches the row click handlers. onStart sizes the window from the screen's shorter edge.
 * Tapping the QQ row asks for confirmation and then opens QQ if it is installed; tapping the
 * WeChat row copies the WeChat value.
 */
package com.ixtalor.sdk.ui.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.image.ImageManagerImpl;
import com.ixtalor.core.provider.ApplicationProvider;
import com.ixtalor.core.util.CustomerServiceHelper;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.NetWorkCallback;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.CustomerMethodBean;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerServiceDialog extends BaseDialogFragment {

    private static final String TAG = "CustomerDialog";

    private TextView tvTitle;

    /**
     * Views of the first (QQ) and second (WeChat) contact rows, filled only in the success handler
     * of initData.
     */
    public RelativeLayout llOne;
    public ImageView icon;
    public TextView title;
    private TextView customerItemQq;
    private TextView customerItemwx;
    public RelativeLayout llTwo;
    public ImageView iconTwo;
    public TextView titleTwo;

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_customer";
    }

    @Override
    protected void initView(View view) {
        tvTitle = findViewById(view,"xt_tv_title");
        llOne = findViewById(view,"xt_ll_customer_item");
        icon = findViewById(view,"xt_customer_item_icon");
        title = findViewById(view,"xt_customer_item_title");
        llTwo = findViewById(view,"xt_ll_customer_item_two");
        iconTwo = findViewById(view,"xt_customer_item_icon_two");
        titleTwo = findViewById(view,"xt_customer_item_title_two");
        customerItemQq = findViewById(view,"xt_customer_item_qq");
        customerItemwx= findViewById(view,"xt_customer_item_wx");

        customerItemQq.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        setCancelable(true);
        // The back key closes the dialog and consumes the event; every other key is passed on.
        getDialog().setOnKeyListener((dialog, keyCode, event) -> {
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                dialog.dismiss();
                return true;
            } else {
                return false;
            }
        });
    }

    @Override
    protected void initData() {
        String token = AccountHelper.getDefault().getToken();
        // Without a stored token no request is sent, so the rows keep their layout defaults and
        // get no click handlers.
        if (TextHelper.isNotEmpty(token)) {
            Map<String, String> params = new HashMap<>();
            params.put("token", token);
            ClientRequest.with().post(HostConstants.basicConfig, params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // optInt returns 0 when code is missing, so only an explicit code of 1
                        // counts as success; any other code is dropped without notice.
                        int code = jsonObject.optInt("code");
                        if (code == 1) {
                            // The reply's data must hold the four objects sdkqq, sdkqq_icon,
                            // wechat and wechat_icon, each copied field by field into its own
                            // bean.
                            JSONObject data = jsonObject.optJSONObject("data");
                            JSONObject sdkqqObject = data.optJSONObject("sdkqq");

                            sdkqqBean = new CustomerMethodBean();
                            sdkqqBean.setName(sdkqqObject.optString("name"));
                            sdkqqBean.setTitle(sdkqqObject.optString("title"));
                            sdkqqBean.setType(sdkqqObject.optString("type"));
                            sdkqqBean.setValue(sdkqqObject.optString("value"));

                            JSONObject sdkqq_iconObject = data.optJSONObject("sdkqq_icon");

                            sdkqqiconBean = new CustomerMethodBean();
                            sdkqqiconBean.setName(sdkqq_iconObject.optString("name"));
                            sdkqqiconBean.setTitle(sdkqq_iconObject.optString("title"));
                            sdkqqiconBean.setType(sdkqq_iconObject.optString("type"));
                            sdkqqiconBean.setValue(sdkqq_iconObject.optString("value"));

                            JSONObject wechatObject = data.optJSONObject("wechat");

                            wechatBean = new CustomerMethodBean();
                            wechatBean.setName(wechatObject.optString("name"));
                            wechatBean.setTitle(wechatObject.optString("title"));
                            wechatBean.setType(wechatObject.optString("type"));
                            wechatBean.setValue(wechatObject.optString("value"));

                            JSONObject wechat_iconObject = data.optJSONObject("wechat_icon");

                            wechaticonBean = new CustomerMethodBean();
                            wechaticonBean.setName(wechat_iconObject.optString("name"));
                            wechaticonBean.setTitle(wechat_iconObject.optString("title"));
                            wechaticonBean.setType(wechat_iconObject.optString("type"));
                            wechaticonBean.setValue(wechat_iconObject.optString("value"));

                            // Row text comes from the sdkqq and wechat entries, while each row's
                            // icon uses the value field of the matching _icon entry.
                            title.setText(sdkqqBean.getTitle());
                            customerItemQq.setText(sdkqqBean.getValue());
                            titleTwo.setText(wechatBean.getTitle());
                            customerItemwx.setText(wechatBean.getValue());

                            // Only the icon beans' value is used here, passed to the image loader
                            // as the image source together with the app's default image options.
                            ImageManagerImpl.with().bind(icon, sdkqqiconBean.getValue(), ApplicationProvider.getImageDefaultOption());
                            ImageManagerImpl.with().bind(iconTwo, wechaticonBean.getValue(), ApplicationProvider.getImageDefaultOption());

                            // Handlers are attached only after a successful reply, so the rows are
                            // not clickable before then.
                            llOne.setOnClickListener(v -> {
                                toQQ(sdkqqBean.getValue());
                            });
                            llTwo.setOnClickListener(v -> {
                                toWechat(wechatBean.getValue());
                            });

                        }
                    } catch (JSONException e) {
                        // A malformed reply is logged and leaves the rows unfilled.
                        e.printStackTrace();
                        LogUtil.e("数据解析异常:" + e.getMessage());
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Network errors are only logged; the dialog stays open with its default
                    // content.
                    LogUtil.i(ex.getMessage());
                }
            });
        }
    }

    /**
     * Beans for the four config entries, assigned only in the success handler of initData and read
     * later by the click handlers.
     */
    CustomerMethodBean sdkqqBean;
    CustomerMethodBean sdkqqiconBean;
    CustomerMethodBean wechatBean;
    CustomerMethodBean wechaticonBean;
    /**
     * Logs results, failures and cancellations by task id; a basicConfig result is only logged.
     */
    NetWorkCallback mNetWorkCallback = new NetWorkCallback() {
        @Override
        public void onSuccess(String result, String taskId) {
            LogUtil.i("网络返回数据：" + result);
            if (taskId.equals("basicConfig")){

            }
        }

        @Override
        public void onFailure(String msg, String taskId) {
            LogUtil.i(taskId + "：" + msg);
        }

        @Override
        public void onCancelled(Callback.CancelledException cex, String taskId) {
            LogUtil.i(taskId + "请求取消");
        }
    };

    @Override
    public void onStart() {
        Window window = getDialog().getWindow();
        WindowManager wm = window.getWindowManager();
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        // Example: a 2340x1080 landscape screen gives a window 831 wide (1080*0.7*1.1) and 594
        // high (1080*0.55); a 1080x2340 portrait screen gives 756 by 594.
        int width = size.x;
        int height = size.y;
        if (width >= height) {//横向：宽度为屏幕高度的0.77，高度为屏幕高度的0.55
            window.getAttributes().width = (int) (size.y * 0.7F * 1.1);
            window.getAttributes().height = (int) (size.y * 0.55F);
        } else {//纵向：宽度为屏幕宽度的0.7，高度为屏幕宽度的0.55
            window.getAttributes().width = (int) (size.x * 0.7F);
            window.getAttributes().height = (int) (size.x * 0.55F);
        }
        window.setGravity(Gravity.CENTER);
        super.onStart();
    }

    /**
     * Shows a confirmation dialog. On confirm, CustomerServiceHelper opens QQ if the
     * com.tencent.mobileqq package is found; otherwise a toast asks the user to install QQ.
     */
    private void toQQ(String qq){
        new MsgAlertDialog.Builder().setTitle("联系客服").setMessage("即将打开QQ联系客服").setOnConfirmListener(v -> {
            if (checkApkExist(getActivity(),"com.tencent.mobileqq")) {
                ToastHelper.show("正在打开QQ，请稍等!");
                CustomerServiceHelper.startQQService(getActivity());
            } else {
                ToastHelper.show("未检测到QQ客户端，请安装后重试。");
            }
        }).show(getChildFragmentManager());
    }

    /**
     * An empty WeChat value shows a not-yet-available toast. Otherwise the value goes to
     * TextHelper.plainText, whose callback shows a copy-success toast.
     */
    private void toWechat(String wechat){
        if (TextHelper.isEmpty(wechat)) {
            ToastHelper.show("暂未开放");
            return;
        }
        TextHelper.plainText(wechat,() -> {
            ToastHelper.show("复制成功");
        });
    }

    /**
     * Returns true when the package manager knows the package, and false for a null or empty name
     * or when it throws NameNotFoundException. GET_UNINSTALLED_PACKAGES also matches packages that
     * were uninstalled but whose data was kept.
     */
    public boolean checkApkExist(Context context, String packageName) {
        if(packageName == null || "".equals(packageName)) {
            return false;
        }
        try {
            context.getPackageManager()
                    .getApplicationInfo(packageName,
                            PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
