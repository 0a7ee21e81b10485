/*
 * Shows payment pages in a WebView, built from the OrderPayUrl results that toBundle packs into
 * the launching intent, and reports the outcome through PayResultDispatcher. Page script calls the
 * "android" bridge: payRes stores the result code, then payResConfirm or the Back key turns it
 * into success when it is "1" or failure otherwise, and closes the screen. PaymentWebClient hands
 * alipay, weixin, mailto and tel URLs to outside apps and shows the loading dialog while a page
 * loads. The activity registers itself with the dispatcher in initData and removes itself in
 * onDestroy; onPayResult finishes it when a result is dispatched.
 */
package com.ixtalor.sdk.ui.payment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtalor.core.base.BaseActivity;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.sdk.data.model.OrderPayUrl;
import com.ixtalor.sdk.factory.PaymentFactory;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;
import com.ixtalor.sdk.ui.common.MsgAlertDialog;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WebPayActivity extends BaseActivity implements OnPayResultCallback {

    /**
     * MIME type for loadData; it declares UTF-8 so the decoded page bytes are read as UTF-8 text.
     */
    private static final String URI_MIME_TYPE = "text/html;charset=utf-8";

    private static final String UTF_8 = "UTF-8";

    private LoadingDialogWrapper loadingDialog;

    private WebView webView;

    /**
     * Result code last reported by the page through payRes, as a decimal string; it stays empty
     * until the page reports, and onKeyDown relies on that to decide whether to ask before
     * abandoning.
     */
    private String payRes = "";

    /**
     * Builds the extras that initData reads under the key "payment_params"; the list is copied
     * into an ArrayList because putParcelableArrayList takes that type.
     */
    public static Bundle toBundle(List<OrderPayUrl> params) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("payment_params", new ArrayList<>(params));
        return bundle;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_activity_web_pay";
    }

    @Override
    protected void initView() {
        loadingDialog = LoadingDialogWrapper.create(this);

        webView = findViewById("xt_pay_web_view");

        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true); // 支持js

        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Exposes JavaScriptInterface to page script as window.android, so a page can call
        // android.payRes(...) and android.payResConfirm().
        webView.addJavascriptInterface(new JavaScriptInterface(), "android");

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);

        WebView.setWebContentsDebuggingEnabled(false);

        // The client calls onStart when each page starts loading and onFinished when it finishes,
        // so the dialog is shown and dismissed once per load.
        webView.setWebViewClient(new PaymentWebClient(this, new OnProgressCallbacks() {
            @Override
            public void onStart() {
                loadingDialog.show();
            }

            @Override
            public void onFinished() {
                loadingDialog.dismiss();
            }
        }));
    }

    @Override
    protected void initData() {
        // Lets onPayResult close this screen when a result is dispatched; the matching
        // removeCallback is in onDestroy.
        PayResultDispatcher.with().addCallback(this);

        // With no extras, Bundle.EMPTY makes the lookup below return null, and the method returns
        // without loading anything.
        Bundle bundle = getIntent().getExtras() != null ? getIntent().getExtras() : Bundle.EMPTY;

        List<OrderPayUrl> result = bundle.getParcelableArrayList("payment_params");
        if (result == null) {
            return;
        }
        // Every entry is loaded into the same WebView, so each loadData call replaces the page of
        // the one before it.
        for (int i = 0; i < result.size(); i++) {
            // The result is used as page markup; for example "<form>…</form>" becomes
            // "<html><form>…</form></html>".
            String html = "<html>" + result.get(i).getResult() + "</html>";
            // Base64, so a '%' or '#' in the page is not read as part of a URL.
            webView.loadData(Base64.encodeToString(html.getBytes(Charset.forName(UTF_8)), Base64.NO_PADDING), URI_MIME_TYPE, "base64");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null check is needed because onDestroy clears the field. pauseTimers and
        // resumeTimers act on every WebView in the process, not only this one.
        if (webView != null) {
            webView.resumeTimers();
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.pauseTimers();
            webView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PayResultDispatcher.with().removeCallback(this);
        if (webView != null) {
            // Clears the cache, detaches children and destroys the WebView to release its
            // resources; the field is nulled so the guards in onResume and onPause skip it.
            webView.clearCache(true);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With no result yet, Back asks the user to confirm giving up and reports failure only on
        // confirm. With a result, it reports success or failure at once.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (TextHelper.isEmpty(payRes)) {
                new MsgAlertDialog.Builder()
                        .setTitle("提示")
                        .setMessage("确认放弃支付？")
                        .setOnConfirmListener(v -> setPayResultCallback(PaymentFactory.PAYMENT_FAILURE))
                        .show(getFragmentManager());
            } else {
                // For example, payRes "1" gives PAYMENT_SUCCESS, and "0" or "-1" gives
                // PAYMENT_FAILURE.
                setPayResultCallback(payRes.equals("1") ? PaymentFactory.PAYMENT_SUCCESS : PaymentFactory.PAYMENT_FAILURE);
            }
        }
        // Returns false for every key, Back included, so none is marked handled here.
        return false;
    }

    @Override
    public void onPayResult(int code) {
        // The code is not used; the screen only closes.
        finish();
    }

    /**
     * Both the Back key and payResConfirm end here: the code is published first, then the activity
     * finishes.
     */
    private void setPayResultCallback(int code) {
        PayResultDispatcher.with().setResult(code);
        finish();
    }

    public class JavaScriptInterface {

        @JavascriptInterface
        public void payRes(String str) {
            try {
                // Html.fromHtml turns entities back into characters before JSON parsing; for
                // example {&quot;code&quot;:1} becomes {"code":1}.
                String text = Html.fromHtml(str).toString();
                JSONObject jsonObject = new JSONObject(text);
                // optInt gives 0 when "code" is missing or not numeric, so payRes becomes "0",
                // which counts as failure.
                int code = jsonObject.optInt("code");
                String msg = jsonObject.optString("msg");
                // If parsing throws, this line is skipped and payRes keeps its earlier value.
                payRes = code + "";
                LogUtil.i("支付结果回调payRes2： " + text + "   code:" + code + "   msg:" + msg);
            } catch (Exception e) {
                LogUtil.i("支付结果回调：转码失败 ");
            }
        }

        @JavascriptInterface
        public void payResConfirm() {
            // Uses the code stored by an earlier payRes call; if none has arrived, payRes is empty
            // and the result is failure.
            setPayResultCallback(payRes.equals("1") ? PaymentFactory.PAYMENT_SUCCESS : PaymentFactory.PAYMENT_FAILURE);
        }

    }

    private static class PaymentWebClient extends WebViewClient {

        private final Context context;

        private final OnProgressCallbacks callbacks;

        public PaymentWebClient(Context context, OnProgressCallbacks callbacks) {
            this.context = context;
            this.callbacks = callbacks;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e("支付重定向", url);
            // The plain prefixes "alipay" and "weixin" also match the "://" forms tested first.
            if (url.startsWith("alipays://") || url.startsWith("alipay")) {
                return startThirdPayApplication(url, "未检测到支付宝客户端，请安装后重试。");
            }

            if (url.startsWith("weixin://") || url.startsWith("weixin")) {
                return startThirdPayApplication(url, "未检测到微信客户端，请安装后重试。");
            }

            if (url.startsWith("mailto:") || url.startsWith("tel:")) {
                return startThirdPayApplication(url, "设备未安装该支付方式应用");
            }

            // The default returns false, so the WebView loads any other URL itself.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (callbacks != null) {
                callbacks.onStart();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs the page's JSMethod function with a one-space string after every finished load.
            view.loadUrl("javascript:JSMethod(' ')");
            if (callbacks != null) {
                callbacks.onFinished();
            }
        }

        private boolean startThirdPayApplication(String url, String msg) {
            try {
                Intent intent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    intent = Intent.parseUri(url, Intent.URI_ANDROID_APP_SCHEME);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
                // BROWSABLE plus the cleared component and selector limit the launch to activities
                // that accept browser links, so a parsed URI cannot name an explicit target.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                // NEW_TASK lets startActivity work when the context passed to the constructor is
                // not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                ToastHelper.show(msg);
            }
            return true;
        }
    }

    /**
     * Start and finish hooks for each page load; initView uses them to show and hide the loading
     * dialog.
     */
    public interface OnProgressCallbacks {
        void onStart();

        void onFinished();
    }
}
