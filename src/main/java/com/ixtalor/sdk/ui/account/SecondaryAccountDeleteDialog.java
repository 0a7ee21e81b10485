/*
 * Confirmation dialog that deletes a secondary account once the user types the code shown in a
 * captcha image. The account arrives as a Parcelable in the arguments built by toBundle. initData
 * draws a captcha and stores its text in verifyCode, and tapping the image replaces both. Submit
 * compares the typed text to verifyCode ignoring case, then posts token, id and user_id. A result
 * code of 1 runs the completion callback and closes the dialog; any other outcome keeps it open.
 */
package com.ixtalor.sdk.ui.account;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.BitmapCodeHelper;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.SecondaryAccount;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;

import java.util.HashMap;
import java.util.Map;

public class SecondaryAccountDeleteDialog extends BaseDialogFragment {

    /**
     * initData reads the account back under this same key, so the dialog's arguments must be the
     * bundle from toBundle.
     */
    private static final String EXTRA_SECONDARY_ACCOUNT = "secondary_account";

    private ImageView xtDialogDeleteImage;

    private EditText xtEditCode;
    private TextView tvSubmit;

    /**
     * Text of the captcha currently displayed. It stays null if no bitmap was created, and then
     * any non-empty input fails equalsIgnoreCase.
     */
    private String verifyCode;

    /**
     * Run only after a successful deletion, just before the dialog dismisses itself.
     */
    private Runnable onCompletedCallback;

    private LoadingDialogWrapper loadingDialog;

    public static Bundle toBundle(SecondaryAccount secondaryAccount) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_SECONDARY_ACCOUNT, secondaryAccount);
        return bundle;
    }

    public void setOnCompletedCallback(Runnable onCompletedCallback) {
        this.onCompletedCallback = onCompletedCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_secondary_account_delete";
    }

    @Override
    protected void initView(View view) {

        // Back presses and outside touches cannot close the dialog; only the cancel button, a
        // successful delete or a missing account do.
        setCancelable(false);
        loadingDialog = LoadingDialogWrapper.create(getActivity());

        tvSubmit = findViewById(view, "xt_tv_confirm_submit");
        xtEditCode = findViewById(view, "xt_edit_code");
        xtDialogDeleteImage = findViewById(view, "xt_dialog_delete_image");

        // Also dismisses the loading dialog, since cancel stays clickable while a delete request
        // is in flight.
        ViewHelper.setSingleClick(findViewById(view, "xt_tv_confirm_cancel"), v -> {
            loadingDialog.dismiss();
            dismiss();
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshWindowSize();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshWindowSize();
    }

    /**
     * Width is 75% of the screen in portrait and 50% otherwise, with wrapped height. For example,
     * 1080 px in portrait gives 810 and 2340 px in landscape gives 1170. Calling it from onStart
     * and onConfigurationChanged keeps it right after rotation.
     */
    private void refreshWindowSize() {
        if (getActivity().getWindow() == null) return;
        double widthMultiplier = 0.75;
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
            widthMultiplier = 0.5;
        // intValue drops any fraction of the product, so 0.75 × 1081 = 810.75 becomes 810.
        int width = BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), widthMultiplier).intValue();
        setDialogWidthAndHeight(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void initData() {
        // Bundle.EMPTY spares a null check; with no account the dialog shows a toast and closes
        // without drawing a captcha.
        Bundle bundle = getArguments() != null ? getArguments() : Bundle.EMPTY;
        SecondaryAccount secondaryAccount = bundle.getParcelable(EXTRA_SECONDARY_ACCOUNT);
        if (secondaryAccount == null) {
            ToastHelper.show("请选择要删除的小号");
            dismissAllowingStateLoss();
            return;
        }

        // Image and verifyCode are replaced together so the expected text always matches the
        // picture; any previously typed code must be re-entered.
        xtDialogDeleteImage.setOnClickListener(v -> {
            Bitmap bitmap = BitmapCodeHelper.with().createBitmap();
            xtDialogDeleteImage.setImageBitmap(bitmap);
            verifyCode = BitmapCodeHelper.with().getVerifyCode();
        });

        Bitmap bitmap = BitmapCodeHelper.with().createBitmap();
        if (bitmap != null) {
            xtDialogDeleteImage.setImageBitmap(bitmap);
            verifyCode = BitmapCodeHelper.with().getVerifyCode();
        }

        tvSubmit.setOnClickListener(v -> deleteAccount(secondaryAccount));
    }

    private void deleteAccount(SecondaryAccount secondaryAccount) {
        // Spaces are stripped and case is ignored below, so "a B c" matches "AbC".
        String code = TextHelper.getEditText(xtEditCode).replaceAll(" +", "");
        LogUtil.d("打印的删除小号的信息，验证码:" + verifyCode + "用户输入:" + code);
        if (TextHelper.isEmpty(code)) {
            ToastHelper.show("请输入验证码");
            return;
        }
        if (!code.equalsIgnoreCase(verifyCode)) {
            ToastHelper.show("验证码错误");
            return;
        }

        String token = AccountHelper.getDefault().getToken();

        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        // Both ids go as decimal strings taken from the selected account.
        map.put("id", String.valueOf(secondaryAccount.getId()));
        map.put("user_id", String.valueOf(secondaryAccount.getUserId()));

        // Shown only after the captcha check passes, so a wrong code never triggers a request.
        loadingDialog.show();
        ClientRequest.with().post(HostConstants.userPlayDel, map, new Callback.PrepareCallback<String, ResultBody<?>>() {
            @Override
            public ResultBody<?> prepare(String raw) throws Throwable {
                return ResultBody.format(raw);
            }

            @Override
            public void onSuccess(ResultBody<?> result) {
                loadingDialog.dismiss();
                if (result.getCode() == 1) {
                    ToastHelper.show("删除成功");
                    if (onCompletedCallback != null) onCompletedCallback.run();
                    dismissAllowingStateLoss();
                } else {
                    // The dialog stays open with the same captcha, so the user can retry or
                    // cancel.
                    ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                // No callback runs and the dialog stays open; only the loading dialog is
                // dismissed.
                ToastHelper.show("网络异常");
                LogUtil.e(throwable.getMessage());
                loadingDialog.dismiss();
            }
        });
    }
}
