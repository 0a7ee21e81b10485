/*
 * Shows one question's title, creation time and content, the content being loaded into a WebView.
 * The parent list passes the selected question as arguments built by toBundle; initData reads it
 * back, posts its id with the login token, and on a code 1 reply fills the text views and loads
 * the returned content string as a URL. The toolbar's navigation button runs the back callback set
 * by the parent, which is how the parent hides this screen.
 */
package com.ixtalor.sdk.ui.customer;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.QuestionDetail;
import com.ixtalor.sdk.data.model.QuestionList;

import java.util.HashMap;
import java.util.Map;

/**
 * 问题详情
 */
public class QuestionDetailFragment extends BaseFragment {

    /**
     * Key shared by toBundle and initData for the parcelled question.
     */
    private static final String EXTRA_QUESTION_DETAIL = "question_detail";

    private TextView tvTitle;
    private TextView tvTime;
    private WebView webContent;

    /**
     * Set by the parent after it commits this fragment; while null, navigation taps do nothing.
     */
    private Runnable onBackCallback;

    /**
     * initData reads the item back with the same key, so both sides must use
     * EXTRA_QUESTION_DETAIL.
     */
    public static Bundle toBundle(QuestionList item) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_QUESTION_DETAIL, item);
        return bundle;
    }

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_question_detail";
    }

    @Override
    protected void initView(View parent) {
        MaterialToolBar toolBar = findViewById(parent, "question_detail_toolbar");
        toolBar.setTitleSize(16);
        toolBar.setTitle("问题详情");
        toolBar.setTitleCentered(false);
        toolBar.setNavigationOnClickListener(v -> {
            if (onBackCallback != null) {
                onBackCallback.run();
            }
        });

        tvTitle = findViewById(parent, "xt_question_info_title");
        tvTime = findViewById(parent, "xt_question_info_time");
        webContent = findViewById(parent, "xt_question_info_tv_content");

        WebSettings settings = webContent.getSettings();
        settings.setJavaScriptEnabled(true);
        // Wide viewport with overview mode scales the page to fit the view's width; zoom and its
        // controls are turned off below, keeping a fixed scale.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAppCacheEnabled(true);
        // LOAD_NO_CACHE makes each load come from the network rather than from any cached copy.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // Compatibility mode lets a secure page load some insecure subresources, such as images,
        // under the WebView's own rules.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        webContent.setHorizontalScrollBarEnabled(false);
        webContent.setVerticalScrollBarEnabled(false);
        webContent.setScrollbarFadingEnabled(true);
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing it to another app.
        webContent.setWebViewClient(new WebViewClient());
        webContent.setWebChromeClient(new WebChromeClient());
    }

    @Override
    protected void initData() {
        // Falls back to an empty bundle so getParcelable can still be called when no arguments
        // were set.
        Bundle bundle = getArguments() != null ? getArguments() : Bundle.EMPTY;
        QuestionList item = bundle.getParcelable(EXTRA_QUESTION_DETAIL);

        Map<String, String> param = new HashMap<>();
        param.put("token", AccountHelper.getDefault().getToken());
        param.put("question_id", String.valueOf(item.getId()));
        ClientRequest.with().post(HostConstants.getQuestionContent, param,
                new Callback.PrepareCallback<String, ResultBody<QuestionDetail>>() {
                    @Override
                    public ResultBody<QuestionDetail> prepare(String response) throws Throwable {
                        return QuestionDetail.format(response);
                    }

                    @Override
                    public void onSuccess(ResultBody<QuestionDetail> result) {
                        if (result.getCode() == 1) {
                            QuestionDetail data = result.getData();
                            tvTitle.setText(data.getTitle());
                            tvTime.setText(data.getCreateTime());
                            // loadUrl treats the content as an address, so the field is expected
                            // to hold a page address; empty content leaves the WebView blank.
                            if (TextHelper.isNotEmpty(data.getContent())) {
                                webContent.loadUrl(data.getContent());
                            }
                        } else {
                            // Non-1 codes show the server's message and leave the title, time and
                            // content as laid out.
                            ToastHelper.show(result.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        ToastHelper.show("网络异常");
                    }
                }
        );
    }
}
