/*
 * Shows a description screen whose only behavior is a toolbar with a left-aligned title; its back
 * button runs the host-supplied onBackCallback when one has been set.
 */
package com.ixtalor.sdk.ui.wallet;

import android.view.View;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.widget.MaterialToolBar;

public class WelfareDescriptionFragment extends BaseFragment {

    /**
     * Optional; if it is left unset, the toolbar's back button does nothing.
     */
    private Runnable onBackCallback;

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_welfare_description";
    }

    @Override
    protected void initView(View root) {
        MaterialToolBar toolBar = findViewById(root, "welfare_description_toolbar");
        toolBar.setTitleSize(16);
        toolBar.setTitleCentered(false);
        toolBar.setNavigationOnClickListener(v -> {
            if (onBackCallback != null) {
                onBackCallback.run();
            }
        });
    }
}
