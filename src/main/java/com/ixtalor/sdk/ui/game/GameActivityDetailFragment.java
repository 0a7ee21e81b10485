/*
 * Shows one game activity that arrives through the fragment arguments, with a rebate button and a
 * WebView holding a page whose address is fetched from the server. The host builds the arguments
 * with toBundle and sets the back and rebate callbacks. Those callbacks are read only at tap time.
 * initView finds and configures the views, and initData then uses them: it reads the parceled
 * activity, sets up the button and starts getGameActivityDetail. That request either loads the
 * returned link into the WebView or shows the server message.
 */
package com.ixtalor.sdk.ui.game;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.model.GameActivityList;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GameActivityDetailFragment extends BaseFragment {
    private static final String EXTRA_GAME_ACTIVITY = "game_activity";
    /**
     * Stores the activity under the key that initData reads back. The model therefore has to be
     * Parcelable.
     */
    public static Bundle toBundle(GameActivityList data){
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_GAME_ACTIVITY, data);
        return args;
    }

    private TextView rebateApply;
    private WebView webView;
    private LoadingDialogWrapper loadingDialog;

    /**
     * Both callbacks stay null until the host sets them, and every use checks for null, so an
     * unset callback turns the tap into a no-op.
     */
    private Runnable onBackCallback;
    private Callback.Callable<GameActivityList> onRebateApplyCallback;

    public void setOnBackCallback(Runnable callback) {
        this.onBackCallback = callback;
    }

    public void setOnRebateApplyCallback(Callback.Callable<GameActivityList> onRebateApplyCallback) {
        this.onRebateApplyCallback = onRebateApplyCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_activity_detail";
    }

    @Override
    protected void initView(View rootView) {
        loadingDialog = LoadingDialogWrapper.create(getActivity());

        MaterialToolBar toolBar = findViewById(rootView,"game_activity_detail_toolbar");
        toolBar.setTitle("活动详情");
        toolBar.setTitleSize(16f);
        toolBar.setTitleCentered(false);
        // The fragment never removes itself. Back only runs the host callback, which is expected
        // to clear the container holding this fragment.
        toolBar.setNavigationOnClickListener(v -> {
            if (onBackCallback != null) {
                onBackCallback.run();
            }
        });

        rebateApply = findViewById(rootView,"rebate_apply");

        webView = findViewById(rootView,"game_activity_detail_web_view");
        // 配置WebView
        WebSettings settings = webView.getSettings();
        // 启用JavaScript
        settings.setJavaScriptEnabled(true);
        // Wide viewport together with overview mode scales a page that is wider than the view down
        // to fit its width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAppCacheEnabled(true);
        // 不使用缓存
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 禁止缩放
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        // 隐藏原生的缩放控件
        settings.setDisplayZoomControls(false);
        // 设置支持HTML5 本地DOM存储
        settings.setDomStorageEnabled(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        webView.setHorizontalScrollBarEnabled(false);//水平不显示小方块
        webView.setVerticalScrollBarEnabled(false); //垂直不显示小方块
        webView.setScrollbarFadingEnabled(true);

    }

    @Override
    protected void initData() {
        // Bundle.EMPTY avoids a null check when no arguments were set. getParcelable then yields
        // null and the method returns early, so no request is sent and the WebView stays blank.
        Bundle args = getArguments() != null ? getArguments() : Bundle.EMPTY;
        GameActivityList data = args.getParcelable(EXTRA_GAME_ACTIVITY);
        if (data == null) {
            return;
        }

        // pidType 1 gives false: the label reads the auto text, the button is not selected, and
        // taps are ignored. Any other value, such as 0, enables applying.
        boolean canApplyRebate = data.getPidType() != 1;

        // Only btTypeId 2 or 3 shows the button. With any other value it stays GONE, yet its
        // label, selection and click handler are still set.
        boolean isShowRebateButton = data.getBtTypeId() == 2 || data.getBtTypeId() == 3;
        // pid_type 为1时自动返利，否则可申请返利
        rebateApply.setVisibility(isShowRebateButton? View.VISIBLE : View.GONE);
        rebateApply.setSelected(canApplyRebate);
        rebateApply.setText(canApplyRebate ? "申请返利" : "自动返利");
        ViewHelper.setSingleClick(rebateApply, (v) -> {
            if (onRebateApplyCallback != null && canApplyRebate) {
                onRebateApplyCallback.call(data);
            }
        });

        getGameActivityDetail(String.valueOf(data.getId()));
    }


    private void getGameActivityDetail(String activityId) {
        Map<String, String> params = new HashMap<>();
        params.put("activity_id", activityId);

        loadingDialog.show();
        ClientRequest
                .with()
                .post(HostConstants.getActivityContent, params, new Callback.PrepareCallback<String, ResultBody<String>>() {
                    @Override
                    public ResultBody<String> prepare(String rawResult) throws Throwable {
                        // Returns the data object's href as the payload only when "data" is a JSON
                        // object. Otherwise it returns a body without data. If href is absent,
                        // optString gives "", which onSuccess treats as empty. Example:
                        // {"code":1,"data":{"href":"u"}} yields data "u".
                        JSONObject jsonObject = new JSONObject(rawResult);

                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        if (jsonObject.has("data") && (jsonObject.optJSONObject("data") != null)) {
                            JSONObject jsonData = jsonObject.optJSONObject("data");
                            String href = jsonData.optString("href");// 超链接
                            return ResultBody.create(href, code, msg);
                        } else {
                            return ResultBody.create(code, msg);
                        }
                    }

                    @Override
                    public void onSuccess(ResultBody<String> result) {
                        loadingDialog.dismiss();
                        // Only code 1 with a non-empty link loads the page. A code-1 reply without
                        // a link, or any other code, shows msg instead, and msg is "" when the
                        // server sent none.
                        if (result.getCode() == 1 && TextHelper.isNotEmpty(result.getData())) {
                            webView.loadUrl(result.getData());
                        }  else {
                            ToastHelper.show(result.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable cause, boolean isOnCallback) {
                        // The dialog is dismissed on both paths. Here a fixed text is shown and
                        // only the cause message is logged.
                        loadingDialog.dismiss();
                        ToastHelper.show("网络异常");
                        LogUtil.e(cause.getMessage());
                    }

                });
    }
}
