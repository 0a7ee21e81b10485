/*
 * Shows the update prompt. Confirm opens the href from the arguments with an ACTION_VIEW intent
 * and then closes, and cancel only closes.
 */
package com.ixtalor.sdk.ui.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.ixtalor.core.base.BaseDialogFragment;

/**
 * 发现新版本：立即更新时在浏览器中打开下载链接
 */
public class UpdateDialog extends BaseDialogFragment {

    private static final String EXTRA_HREF = "href";

    public static Bundle toBundle(String href) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_HREF, href);
        return bundle;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_update";
    }

    @Override
    protected void initView(View view) {
        // href is read once when the view is built, and the confirm listener keeps that value.
        String href = getArguments() != null ? getArguments().getString(EXTRA_HREF) : null;
        findViewById(view, "update_cancel").setOnClickListener(v -> dismissAllowingStateLoss());
        findViewById(view, "update_confirm").setOnClickListener(v -> {
            // ACTION_VIEW lets the system choose an app that handles the URI, such as a browser
            // for an http link.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(href)));
            dismissAllowingStateLoss();
        });
    }
}
