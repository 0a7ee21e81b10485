/*
 * Collects a nickname for a new secondary account in a non-cancelable dialog sized to part of the
 * screen width. Spaces are blocked on input and stripped again before counting and validation. A
 * name of 3 to 12 characters goes to the String callback before the dialog closes. Cancel and the
 * switch-account link both run the same Runnable and close the dialog without returning a name.
 */
package com.ixtalor.sdk.ui.auth;

import android.content.res.Configuration;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;

public class CreateSecondaryAccountDialog extends BaseDialogFragment {

    private TextView tvSwitchAccount;
    private EditText etNickname;
    private TextView tvCount;
    private TextView tvCancel;
    private TextView tvSubmit;

    private Runnable onSwitchAccountCallback;
    /**
     * Receives the space-free nickname on a valid submit; if null, the name is dropped and the
     * dialog still closes.
     */
    private Callback.Callable<String> onCallback;

    public void setOnSwitchAccountCallback(Runnable onSwitchAccountCallback) {
        this.onSwitchAccountCallback = onSwitchAccountCallback;
    }

    public void setOnCallback(Callback.Callable<String> onCallback) {
        this.onCallback = onCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_add_sub_account";
    }

    @Override
    protected void initView(View view) {
        setCancelable(false);
        tvSwitchAccount = findViewById(view, "xt_tv_switch_account");
        etNickname = findViewById(view, "xt_et_nickname");
        tvCount = findViewById(view, "xt_tv_count");
        tvCancel = findViewById(view, "xt_tv_cancel");
        tvSubmit = findViewById(view, "xt_tv_submit");
        setEditTextInhibitInputSpace(etNickname);
    }

    @Override
    protected void initData() {
        tvCancel.setOnClickListener(v -> {
            if (onSwitchAccountCallback != null) {
                onSwitchAccountCallback.run();
            }
            dismissAllowingStateLoss();
        });
        tvSwitchAccount.setOnClickListener(v -> {
            if (onSwitchAccountCallback != null) {
                onSwitchAccountCallback.run();
            }
            dismissAllowingStateLoss();
        });
        ViewHelper.setOnAfterTextChangedListener(etNickname, result -> {
            // The counter reflects the text with spaces removed, so "ab c" shows 3/12.
            String nickname = TextHelper.getEditText(etNickname).replaceAll(" +", "");
            tvCount.setText(String.format("%s/12", nickname.length()));
        });

        tvSubmit.setOnClickListener(v -> {
            String nickname = TextHelper.getEditText(etNickname).replaceAll(" +", "");
            // An empty name gets its own message before the range check; both checks return early
            // and keep the dialog open.
            if (TextHelper.isEmpty(nickname)) {
                ToastHelper.show("请输入昵称");
                return;
            }
            // A pasted "a b" strips to "ab", 2 characters, and is rejected here.
            if (nickname.length() < 3 || nickname.length() > 12) {
                ToastHelper.show("请输入3-12位的名字");
                return;
            }
            if (onCallback != null) {
                onCallback.call(nickname);
            }
            dismissAllowingStateLoss();
        });
    }

    /**
     * The space filter matches only when the inserted text is exactly one space, returning an
     * empty string to drop it and null to accept the input; pasted text containing spaces passes
     * and is stripped later with replaceAll. setFilters replaces any filters from the layout, and
     * the LengthFilter caps the field at 12 characters, spaces included.
     */
    public static void setEditTextInhibitInputSpace(EditText editText) {
        //禁止输入空格(检测空格)
        InputFilter noSpaceFilter = (source, start, end, dest, dstart, dend) -> source.equals(" ") ? "" : null;
        editText.setFilters(new InputFilter[]{noSpaceFilter, new InputFilter.LengthFilter(12)});
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshWindowSize();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshWindowSize();
    }

    /**
     * Width is 75% of the screen in portrait and 50% otherwise, so a 1080-pixel-wide portrait
     * screen gives 810, and height wraps the content. Nothing changes when the activity has no
     * window.
     */
    private void refreshWindowSize() {
        if (getActivity().getWindow() == null) {
            return;
        }
        double multiplier;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            multiplier = 0.75D;
        } else {
            multiplier = 0.50D;
        }
        int width = BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), multiplier).intValue();
        setDialogWidthAndHeight(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
