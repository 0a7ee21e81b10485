/*
 * Displays the detail of one activity item. toBundle packs the item into the fragment arguments,
 * and initData reads it back and posts the login token and the item's id to the server. A
 * successful reply fills in the title and time and loads the returned content into a WebView. The
 * toolbar's back arrow only runs the callback supplied by the host, so leaving the screen is up to
 * whoever embeds the fragment.
 */
package com.ixtalor.sdk.ui.msg;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.ActiveDetail;
import com.ixtalor.sdk.data.model.ActiveList;

import java.util.HashMap;

public class ActiveDetailFragment extends BaseFragment {

    private static final String EXTRA_ACTIVE_DETAIL = "active_detail";

    private WebView content;
    private TextView title;
    private TextView time;
    private Runnable onBackCallback;

    /**
     * Stores the item as a Parcelable under a private key that initData reads back, so the
     * arguments must be built through this method.
     */
    public static Bundle toBundle(ActiveList active) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_ACTIVE_DETAIL, active);
        return bundle;
    }

    /**
     * Runs when the toolbar navigation icon is tapped; if no callback is set, the tap does
     * nothing.
     */
    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_active_detail";
    }

    @Override
    protected void initView(View view) {
        MaterialToolBar toolBar = findViewById(view, "active_detail_toolbar");
        toolBar.setTitleSize(16);
        toolBar.setTitleCentered(false);
        toolBar.setNavigationOnClickListener(v -> {
            if (onBackCallback != null) {
                onBackCallback.run();
            }
        });
        title = findViewById(view, "xt_active_det_tv_title");
        content = findViewById(view, "xt_active_det_tv_content");
        time = findViewById(view, "xt_active_det_tv_time");
        // JavaScript is enabled, and the wide viewport with overview mode scales the page to the
        // view's width. LOAD_NO_CACHE sends each load to the network instead of using cached
        // copies. Zoom and its controls are turned off, and mixed content compatibility mode lets
        // an HTTPS page load some HTTP resources.
        WebSettings webSettings = content.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        content.setHorizontalScrollBarEnabled(false);
        content.setVerticalScrollBarEnabled(false);
        content.setScrollbarFadingEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app, and the WebChromeClient lets the page use browser UI hooks such as
        // JavaScript dialogs.
        content.setWebViewClient(new WebViewClient());
        content.setWebChromeClient(new WebChromeClient());
    }

    @Override
    protected void initData() {
        // Falls back to an empty bundle when no arguments were set.
        Bundle bundle = getArguments() != null ? getArguments() :Bundle.EMPTY;
        ActiveList active = bundle.getParcelable(EXTRA_ACTIVE_DETAIL);
        String token = AccountHelper.getDefault().getToken();
        // With no token the fragment shows a login prompt and stays empty, and no request is sent.
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("token", token);
        map.put("article_id", String.valueOf(active.getId()));
        ClientRequest.with().post(HostConstants.getSysActivityDet, map, new Callback.PrepareCallback<String, ResultBody<ActiveDetail>>() {
            @Override
            public ResultBody<ActiveDetail> prepare(String response) throws Throwable {
                return ActiveDetail.format(response);
            }

            @Override
            public void onSuccess(ResultBody<ActiveDetail> result) {
                // Code 1 means success; any other code shows the server's message as a toast.
                if (result.getCode() == 1) {
                    ActiveDetail data = result.getData();
                    title.setText(data.getTitle());
                    time.setText(data.getCreateTime());
                    // The content field is passed to loadUrl, so the server has to return a URL
                    // here and not HTML markup.
                    content.loadUrl(data.getContent());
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
