/*
 * Shows the detail of one announcement. toBundle packs a NoticeList item into the arguments
 * Bundle, and initView binds the title, time and WebView and configures the WebView. initData
 * reads the item back and, only when a login token is stored, posts the token and the item's id to
 * the detail endpoint. On a successful reply it fills the title and time and loads the content
 * into the WebView. The response callbacks write to the views bound in initView, so those views
 * must be bound before a reply arrives.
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
import com.ixtalor.sdk.data.model.NoticeDetail;
import com.ixtalor.sdk.data.model.NoticeList;

import java.util.HashMap;

/**
 * @Description: 官方公告详情
 */
public class NoticeDetailFragment extends BaseFragment {
    /**
     * Key shared by toBundle and initData; both must use the same string or initData reads no
     * item.
     */
    private static final String EXTRA_NOTICE_DETAIL = "notice_detail";

    /**
     * Returns the arguments in the shape initData expects from getArguments(): a single Parcelable
     * NoticeList under EXTRA_NOTICE_DETAIL.
     */
    public static Bundle toBundle(NoticeList notice) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_NOTICE_DETAIL, notice);
        return bundle;
    }

    private TextView title;
    private WebView content;
    private TextView time;
    /**
     * Run when the toolbar navigation icon is tapped; while it is null the tap does nothing.
     */
    private Runnable onBackCallback;

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    @Override
    protected String getLayoutResName() {
        // The layout, like every view id below, is looked up by resource name rather than by a
        // generated R constant.
        return "xt_fragment_notice_detail";
    }

    @Override
    protected void initView(View view) {
        MaterialToolBar toolBar = findViewById(view, "notice_detail_toolbar");
        toolBar.setTitleSize(16f);
        toolBar.setTitleCentered(false);
        // Back handling is left to the host through onBackCallback instead of popping anything
        // here.
        toolBar.setNavigationOnClickListener(v -> {
            if (onBackCallback != null) {
                onBackCallback.run();
            }
        });

        title = findViewById(view, "xt_notice_det_tv_title");
        content = findViewById(view, "xt_notice_det_tv_content");
        time = findViewById(view, "xt_notice_det_tv_time");

        // Wide viewport together with overview mode makes the loaded page zoom out to fit the
        // WebView's width.
        WebSettings webSettings = content.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAppCacheEnabled(true);
        /*缓存*/
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        /*缩放*/
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        /*混合加载，如果https中包含http，按兼容模式加载（允许图片等被动内容，拦截脚本等主动内容）*/
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Scrollbars are hidden in both directions.
        content.setHorizontalScrollBarEnabled(false);
        content.setVerticalScrollBarEnabled(false);
        content.setScrollbarFadingEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        content.setWebViewClient(new WebViewClient());
        content.setWebChromeClient(new WebChromeClient());
    }

    @Override
    protected void initData() {
        // Falls back to Bundle.EMPTY so the lookup below runs even when no arguments were set.
        Bundle bundle = getArguments() != null ? getArguments() : Bundle.EMPTY;
        NoticeList notice = bundle.getParcelable(EXTRA_NOTICE_DETAIL);
        String token = AccountHelper.getDefault().getToken();

        // Without a token no request is sent, and the title, time and content stay empty.
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("token", token);
        // The id is turned into a string because the request map holds only String values.
        map.put("article_id", String.valueOf(notice.getId()));
        ClientRequest.with().post(HostConstants.getMessageDet, map, new Callback.PrepareCallback<String, ResultBody<NoticeDetail>>() {
            @Override
            public ResultBody<NoticeDetail> prepare(String response) throws Throwable {
                // Parses the raw response text into a ResultBody wrapping a NoticeDetail.
                return NoticeDetail.format(response);
            }

            @Override
            public void onSuccess(ResultBody<NoticeDetail> result) {
                // Code 1 counts as success; any other code shows the server's message instead.
                if (result.getCode() == 1) {
                    NoticeDetail data = result.getData();
                    title.setText(data.getTitle());
                    time.setText(data.getCreateTime());
                    if (TextHelper.isNotEmpty(data.getContent())) {
                        // The content field is passed to loadUrl, so it is loaded as a URL rather
                        // than rendered as an HTML string.
                        content.loadUrl(data.getContent());
                    }
                } else  {
                    ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Only a generic toast is shown to the user; the exception message goes to the
                // log.
                ToastHelper.show("网络异常");
                LogUtil.e(ex.getMessage());
            }
        });

    }
}
