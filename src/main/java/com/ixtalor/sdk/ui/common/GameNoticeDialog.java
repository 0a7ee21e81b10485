/*
 * Fills the title and message from the fragment arguments and loads the link into an embedded
 * WebView with JavaScript on. The close button dismisses the dialog.
 */
package com.ixtalor.sdk.ui.common;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.util.TextHelper;

/**
 * 游戏公告：登录后显示公告标题、内容，并在网页中打开公告链接
 */
public class GameNoticeDialog extends BaseDialogFragment {

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_game_notice";
    }

    @Override
    protected void initView(View view) {
        // With Bundle.EMPTY as a fallback, a dialog shown without arguments still builds, and
        // every getString below returns null.
        Bundle arguments = getArguments() != null ? getArguments() : Bundle.EMPTY;
        TextView titleView = findViewById(view, "game_notice_title");
        TextView messageView = findViewById(view, "game_notice_message");
        titleView.setText(arguments.getString("title"));
        String message = arguments.getString("message");
        messageView.setText(message);
        // A null or empty message hides its view with GONE, so it takes no space in the layout.
        messageView.setVisibility(TextHelper.isNotEmpty(message) ? View.VISIBLE : View.GONE);

        WebView webView = findViewById(view, "game_notice_web_view");
        webView.getSettings().setJavaScriptEnabled(true);
        // Setting a plain WebViewClient keeps the link and its further page loads inside this
        // WebView instead of handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(arguments.getString("link"));

        findViewById(view, "game_notice_close").setOnClickListener(v -> dismissAllowingStateLoss());
    }
}
