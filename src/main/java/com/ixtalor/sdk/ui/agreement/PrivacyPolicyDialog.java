/*
 * Shows the privacy policy page in a web view inside a dialog, with a loading indicator while
 * pages load, and reports the user's acceptance through a confirm listener. View setup configures
 * the web view, the data step starts the load and wires the page and click callbacks, and each
 * resume or configuration change resizes both the window and the container around the web view.
 */
package com.ixtalor.sdk.ui.agreement;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.http.SslError;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;

/**
 * 隐私政策对话框
 */
public class PrivacyPolicyDialog extends BaseDialogFragment {
    public static final String AGREEMENT = "http://sdk.example/index/agreement"; //用户协议
    private WebView webView;
    private FrameLayout webContainer;
    private TextView confirmView;
    private TextView titleView;
    private LoadingDialogWrapper loadingDialog;
    private View.OnClickListener listener;

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_privacy_policy";
    }

    @Override
    protected void initView(View view) {
        // Created here so that the page callbacks wired in initData always have an indicator to
        // show or dismiss.
        loadingDialog = LoadingDialogWrapper.create(getActivity());
        titleView = findViewById(view, "xt_privacy_policy_title");
        confirmView = findViewById(view, "xt_privacy_policy_confirm");
        confirmView.setSelected(true);
        webView = findViewById(view, "xt_privacy_policy");
        webContainer = findViewById(view, "xt_privacy_policy_container");
        WebSettings settings = webView.getSettings();
        // Compatibility mode lets the page load some plain-HTTP content while being served over
        // HTTPS.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setJavaScriptEnabled(true);
    }

    @Override
    protected void initData() {
        webView.loadUrl(AGREEMENT);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Any progress update hides the indicator, so it usually closes well before
                // onPageFinished.
                loadingDialog.dismiss();
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling stops the load on any certificate error, so the page does not appear.
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadingDialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingDialog.dismiss();
            }
        });
        confirmView.setOnClickListener(v -> {
            // Without a listener the button does nothing and the dialog stays open; with one, the
            // listener runs before the dismissal.
            if (listener != null) {
                listener.onClick(v);
                dismissAllowingStateLoss();
            }
        });
    }

    public void setOnConfirmListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshWindowSize(newConfig);
    }

    private void refreshWindowSize(Configuration configuration) {
        // Returns early before the container is bound, so resume or rotation before setup does
        // nothing.
        if (getActivity().getWindow() == null || webContainer == null) {
            return;
        }
        double widthScale;
        // The width scale comes from the current resources, while the branch below uses the
        // configuration passed in.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            widthScale = 0.75;
        } else {
            widthScale = 0.5;
        }
        // For example, a 2400-wide landscape screen gives 2400 × 0.5 = 1200.
        int width = BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), widthScale).intValue();
        int height = BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenHeight(), 0.75).intValue();
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait the container is made square, its height equal to the dialog width.
            webContainer.getLayoutParams().height = width;
            setDialogWidthAndHeight(width, height);
        } else {
            Window window = getDialog().getWindow();
            Display display = window.getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = width;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics metrics = window.getWindowManager().getCurrentWindowMetrics();
                WindowInsets windowInsets = metrics.getWindowInsets();
                Insets insets = windowInsets.getInsetsIgnoringVisibility(
                        WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
                int insetsHeight = insets.top + insets.bottom;
                Rect rect = metrics.getBounds();
                params.height = rect.height() - insetsHeight - 200;
            } else {
                params.height = display.getHeight() - 200;
            }
            // In landscape the container fills the full computed window height, such as 832 for
            // bounds 1080 with 48 of insets.
            webContainer.getLayoutParams().height = params.height;
            window.setAttributes(params);
        }
    }
}
